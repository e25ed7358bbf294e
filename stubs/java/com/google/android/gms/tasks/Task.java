package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task: here a task is complete, with its result, when it is
 * made, so a listener hears of it as soon as it is added.
 */
public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    /** A task made with its result never failed. */
    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
