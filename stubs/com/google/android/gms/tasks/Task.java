// Stand-in for Google Play services (play-services-tasks): a task that is already complete, with a
// result or an exception. Its listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            mMainHandler.post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (mException != null) {
            mMainHandler.post(() -> listener.onFailure(mException));
        }
        return this;
    }
}
