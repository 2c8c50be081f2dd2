/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks): a finished piece
 * of work, with its result or the exception it failed with. Listeners are called on the main
 * looper, as the real ones are.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Exception getException() {
        return mException;
    }

    public TResult getResult() {
        if (mException != null) {
            // A failed task throws IllegalStateException here; the Tasks library's getResult()
            // throws RuntimeExecutionException with the failure as its cause.
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
