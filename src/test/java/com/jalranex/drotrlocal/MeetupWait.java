package com.jalranex.drotrlocal;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.reactivex.Observable;

/** Bounded waits for the translator's tests: its Rx work runs on io threads and answers on the main looper. */
public final class MeetupWait {

    private MeetupWait() {
    }

    /** Runs the main looper until the condition holds, up to 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first result of a new subscription (value or error). */
    public static Object outcome(Observable<?> source) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        source.subscribe(outcome::set, outcome::set);
        until(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Subscribes again until a value passes (errors, e.g. a row not written yet, are tried again), up to 10 s. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Supplier<Observable<T>> source, Predicate<T> done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Object outcome = outcome(source.get());
            if (!(outcome instanceof Throwable) && done.test((T) outcome)) {
                return (T) outcome;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no value: " + outcome);
            }
        }
    }
}
