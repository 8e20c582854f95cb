package ru.ralsaria.safebridge.turntransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Retry delays: doubling from base to max, jitter kept inside both. */
public class ExponentialBackoffTest {
    private static Random always(long value) {
        return new Random() {
            @Override public long nextLong() { return value; }
        };
    }

    private static long[] delays(ExponentialBackoff backoff, int count) {
        long[] out = new long[count];
        for (int i = 0; i < count; i++) out[i] = backoff.nextDelayMs();
        return out;
    }

    @Test
    public void withoutJitterTheDelayDoublesUpToTheMaxAndResets() {
        ExponentialBackoff backoff = new ExponentialBackoff(1000, 8000, 0.0);
        assertEquals("[1000, 2000, 4000, 8000, 8000]", Arrays.toString(delays(backoff, 5)));
        backoff.reset();
        assertEquals(1000, backoff.nextDelayMs());
        // The base is raised to 100 ms and the max to the base.
        assertEquals("[100, 100]", Arrays.toString(delays(new ExponentialBackoff(5, 10, 0.0), 2)));
    }

    @Test
    public void jitteredDelaysStayWithinBaseAndMax() {
        long[] low = {1000, 1600, 3200, 6400, 6400, 6400};
        long[] high = {1200, 2400, 4800, 8000, 8000, 8000};
        assertEquals(Arrays.toString(low), Arrays.toString(delays(new ExponentialBackoff(1000, 8000, 0.2, always(0)), 6)));
        // A ratio above 1 counts as 1: at most double the delay, never under the base.
        long[] wideHigh = {2000, 4000, 8000, 8000};
        for (long draw : new long[] {1, -1, 7_777, Long.MAX_VALUE, Long.MIN_VALUE}) {
            long[] got = delays(new ExponentialBackoff(1000, 8000, 0.2, always(draw)), 6);
            for (int i = 0; i < got.length; i++) {
                assertTrue("draw " + draw + ": " + got[i], got[i] >= low[i] && got[i] <= high[i]);
            }
            long[] wide = delays(new ExponentialBackoff(1000, 8000, 5.0, always(draw)), 4);
            for (int i = 0; i < wide.length; i++) {
                assertTrue("ratio 5, draw " + draw + ": " + wide[i], wide[i] >= 1000 && wide[i] <= wideHigh[i]);
            }
        }
    }
}
