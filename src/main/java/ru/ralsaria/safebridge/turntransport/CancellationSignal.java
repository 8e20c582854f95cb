package ru.ralsaria.safebridge.turntransport;

/**
 * Set once by whoever holds it; blocking transport steps check it and stop with
 * CancelledException.
 */
public final class CancellationSignal {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void throwIfCancelled() throws CancelledException {
        if (cancelled) {
            throw new CancelledException();
        }
    }

    public static final class CancelledException extends Exception {
        public CancelledException() {
            super("transport selection cancelled");
        }
    }
}
