/*
 * Single-method contract, so a lambda can serve as a trigger.
 */
package io.toro.martini.endpoint;

/**
 * Handles one event, described by its context, and returns the handler's result.
 */
interface Trigger<T> {

    T fire(Context context);
}
