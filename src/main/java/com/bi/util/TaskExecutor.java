/*
 * Runs work on a supplied Executor and delivers results and progress on the Android main thread.
 * execute runs a Task's doInBackground on the executor, then posts a message so that MainHandler
 * calls onPostExecute on the main looper. Process adds a typed result kept in a field between the
 * two phases. It also adds publishProgress, which hands a value to the main thread and blocks the
 * worker until onProgressUpdate has run there.
 */
package com.bi.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;

public class TaskExecutor {

    public interface Task {
        void doInBackground();

        void onPostExecute();
    }

    /**
     * Non-static inner class, so each Process is created from a TaskExecutor instance and posts
     * through that instance's handler.
     */
    public abstract class Process<P, R> implements Task {

        /**
         * Written on the worker thread by doInBackground and read on the main thread by
         * onPostExecute.
         */
        private R result;

        private P progressInfo;

        @Override
        public final void doInBackground() {
            result = getInBackground();
        }

        @Override
        public final void onPostExecute() {
            onPostExecute(result);
        }

        /**
         * Blocks the background thread until the main thread has taken the value. wait releases
         * the monitor so the synchronized onProgressUpdate can run and notify. On the main thread
         * this wait could never end, hence the exception.
         */
        public synchronized void publishProgress(final P value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException("Called from main thread");
            }
            progressInfo = value;
            handler.sendMessage(handler.obtainMessage(MainHandler.PROGRESS_UPDATE, this));
            try {
                this.wait();
            } catch (final InterruptedException e) {
                // Restores the interrupt flag and returns without waiting for the update.
                Thread.currentThread().interrupt();
            }
        }

        private synchronized void onProgressUpdate() {
            try {
                onProgressUpdate(progressInfo);
                progressInfo = null;
            } finally {
                // Notifies in finally so the waiting worker is released even if the callback
                // throws.
                notifyAll();
            }
        }

        public abstract R getInBackground();

        public abstract void onPostExecute(R result);

        public abstract void onProgressUpdate(P progressInfo);
    }

    private static class MainHandler extends Handler {
        public static final int POST_EXECUTE = 0;
        public static final int PROGRESS_UPDATE = 1;

        public MainHandler() {
            // Bound to the main looper whichever thread constructs the TaskExecutor.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == POST_EXECUTE) {
                ((Task) msg.obj).onPostExecute();
            } else if (msg.what == PROGRESS_UPDATE) {
                ((Process<?, ?>) msg.obj).onProgressUpdate();
            }
        }
    }

    private final Executor executor;

    private final Handler handler;

    public TaskExecutor(final Executor executor) {
        this.executor = executor;
        handler = new MainHandler();
    }

    public void execute(final Task task) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                task.doInBackground();
                // Posted only after doInBackground returns, so onPostExecute sees the stored
                // result; if doInBackground throws, nothing is posted.
                handler.sendMessage(handler.obtainMessage(MainHandler.POST_EXECUTE, task));
            }
        });
    }

}
