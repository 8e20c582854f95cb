/*
 * Produces retry delays that double on each call from a base, capped at a maximum, with optional
 * random jitter. The attempt counter is the only mutable state, and reset starts the sequence
 * over.
 */
package ru.ralsaria.safebridge.turntransport;

import java.util.Random;

public final class ExponentialBackoff {
    private final long baseDelayMs;
    private final long maxDelayMs;
    private final double jitterRatio;
    private final Random random;
    private int attempt;

    public ExponentialBackoff(long baseDelayMs, long maxDelayMs, double jitterRatio) {
        this(baseDelayMs, maxDelayMs, jitterRatio, new Random());
    }

    ExponentialBackoff(long baseDelayMs, long maxDelayMs, double jitterRatio, Random random) {
        // Clamps the inputs: the base is at least 100 ms, the maximum at least the base, and the
        // jitter ratio between 0 and 1.
        this.baseDelayMs = Math.max(100L, baseDelayMs);
        this.maxDelayMs = Math.max(this.baseDelayMs, maxDelayMs);
        this.jitterRatio = Math.max(0.0, Math.min(1.0, jitterRatio));
        this.random = random;
    }

    public long nextDelayMs() {
        long exponential = baseDelayMs;
        // Each doubling is capped at the maximum and there are at most 30 steps, so the value
        // never overflows. Example with base 1000 and max 10000: calls 1 to 5 give 1000, 2000,
        // 4000, 8000, 10000.
        for (int index = 0; index < Math.min(attempt, 30); index++) {
            exponential = Math.min(maxDelayMs, exponential * 2L);
        }
        attempt++;
        long jitter = (long) (exponential * jitterRatio);
        if (jitter <= 0) {
            return exponential;
        }
        // Jitter window clamped to the base and the maximum. With a value of 4000 and ratio 0.25,
        // the result falls in 3000..5000. floorMod keeps the offset non-negative even when
        // nextLong is negative.
        long minimum = Math.max(baseDelayMs, exponential - jitter);
        long maximum = Math.min(maxDelayMs, exponential + jitter);
        return minimum + Math.floorMod(random.nextLong(), maximum - minimum + 1L);
    }

    public void reset() {
        attempt = 0;
    }
}
