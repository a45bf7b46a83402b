/*
 * Adds stop to Trigger; tests expect only the first stop's callback to run.
 */
package io.toro.martini.endpoint;

/**
 * A trigger that keeps firing on its own until it is stopped.
 */
interface DeferredTrigger<T> extends Trigger<T> {

    void stop(Runnable callback);
}
