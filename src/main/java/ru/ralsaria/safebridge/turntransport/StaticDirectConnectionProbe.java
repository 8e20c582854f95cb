package ru.ralsaria.safebridge.turntransport;

/**
 * Always returns the answer fixed at construction.
 */
public final class StaticDirectConnectionProbe implements DirectConnectionProbe {
    private final boolean available;

    public StaticDirectConnectionProbe(boolean available) {
        this.available = available;
    }

    @Override
    public boolean isDirectAvailable() {
        return available;
    }
}
