/*
 * Exercises RateLimiter through its plain token-bucket factory and its warm-up factory, plus
 * argument checks. The timing checks measure real sleeps, so their bounds are wide.
 */
package com.huawei.baize.avauger.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RateLimiterTest {
    @Test
    void warmUpLimiterStartsColdAndZeroWarmUpStillPaces() {
        // A zero warm-up still spaces permits at 5 per second, so right after one acquire no
        // permit is free.
        RateLimiter zero = RateLimiter.create(5, Duration.ZERO);
        zero.acquire();
        assertFalse(zero.tryAcquire());
        // With a one-second warm-up the second permit waits longer than the stable 200 ms gap; the
        // test requires more than 0.3 s.
        RateLimiter cold = RateLimiter.create(5, Duration.ofSeconds(1));
        cold.acquire();
        double waited = cold.acquire();
        assertTrue(waited > 0.3, "waited " + waited);
    }

    @Test
    void tokenBucketPacesAcquireTryAcquireAndSetRate() {
        RateLimiter limiter = RateLimiter.create(5); // one token per 200 ms
        // The first permit is granted at once; acquire returns the seconds it slept.
        assertEquals(0.0, limiter.acquire(), 0.05);
        assertFalse(limiter.tryAcquire());
        // A 50 ms wait is shorter than the 200 ms until the next permit, so it fails.
        assertFalse(limiter.tryAcquire(Duration.ofMillis(50)));
        // The next permit comes about 200 ms after the first; the 0.1 to 0.3 bounds allow for time
        // already spent in the earlier calls.
        double waited = limiter.acquire();
        assertTrue(waited > 0.1 && waited < 0.3, "waited " + waited);
        assertTrue(limiter.tryAcquire(1, 1, TimeUnit.SECONDS));

        // At 1000 per second, 50 permits need about 50 ms, so the two-second bound fails only if
        // the new rate did not take effect.
        limiter.setRate(1000);
        assertEquals(1000.0, limiter.getRate());
        long start = System.nanoTime();
        for (int i = 0; i < 50; i++) {
            limiter.acquire();
        }
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2), "50 tokens at 1000/s took too long");
    }

    @Test
    void refusesInvalidArguments() {
        RateLimiter limiter = RateLimiter.create(1);
        // Each of these is refused: zero permits, negative permits, a NaN rate, a zero rate and a
        // negative warm-up.
        assertThrows(IllegalArgumentException.class, () -> limiter.acquire(0));
        assertThrows(IllegalArgumentException.class, () -> limiter.tryAcquire(-1));
        assertThrows(IllegalArgumentException.class, () -> limiter.setRate(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(0));
        assertThrows(IllegalArgumentException.class, () -> RateLimiter.create(1, -1, TimeUnit.SECONDS));
    }
}
