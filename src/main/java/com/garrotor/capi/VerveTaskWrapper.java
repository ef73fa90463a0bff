/*
 * Runs a VerveTask's call on whatever thread executes this Runnable, then posts one notification
 * back through the given Handler: finishedSuccessfully with the result, or failed with the
 * exception. Because the callbacks run through handler.post, they land on the Handler's thread
 * rather than the worker thread that ran call.
 */
package com.garrotor.capi;

import android.os.Handler;

/**
 * A simple task wrapper, which allows the users to provide a simple task and attach a callback.
 */
class VerveTaskWrapper<T> implements Runnable {
    private final Handler handler;
    private final VerveTask<T> task;

    public VerveTaskWrapper(Handler aHandler, VerveTask<T> aTask) {
        handler = aHandler;
        task = aTask;
    }

    public void run() {
        boolean withSuccess = false;
        T result = null;
        try {
            result = task.call();
            withSuccess = true;
        } catch (Exception e) {
            Logger.logDebug("Task failed", e);
            handler.post(new NotifyFailure<T>(task, e));
        }
        // The flag keeps the success post outside the try block, so an exception thrown while
        // posting is not caught and reported to the task as a failure of call.
        if (withSuccess) {
            handler.post(new NotifySuccess<T>(task, result));
        }
    }

    private static class NotifySuccess<T> implements Runnable {
        private final T result;
        private final VerveTask<T> task;

        public NotifySuccess(VerveTask<T> aTask, T aResult) {
            result = aResult;
            task = aTask;
        }

        public void run() {
            task.finishedSuccessfully(result);
        }
    }

    private static class NotifyFailure<T> implements Runnable {
        private final Exception exception;
        private final VerveTask<T> task;

        public NotifyFailure(VerveTask<T> aTask, Exception e) {
            exception = e;
            task = aTask;
        }

        public void run() {
            task.failed(exception);
        }
    }
}
