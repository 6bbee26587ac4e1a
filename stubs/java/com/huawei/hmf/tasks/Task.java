// Stand-in for HMS Core (not served by any registry here): only the members this app calls.
package com.huawei.hmf.tasks;

/** A finished task: its result, or null when it failed. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }
}
