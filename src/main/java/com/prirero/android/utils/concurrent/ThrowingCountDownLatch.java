package com.prirero.android.utils.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A CountDownLatch whose timed wait throws a TimeoutException (naming what was awaited) instead of
 * returning false.
 */
public class ThrowingCountDownLatch extends CountDownLatch {

    private final String description;

    public ThrowingCountDownLatch(int count, String description) {
        super(count);
        this.description = description;
    }

    public void awaitThrowing(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!await(timeout, unit)) {
            throw new TimeoutException(description + " did not finish within " + timeout + " " + unit.name().toLowerCase());
        }
    }
}
