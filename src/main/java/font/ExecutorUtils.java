/*
 * Offers three helpers for background work. The first is a single worker thread that starts only
 * when work arrives, runs at a chosen Android thread priority and ends when idle. The second runs
 * a callable and posts its result back through a Handler made on the calling thread. The third
 * submits a callable and blocks for its result with a bounded wait. PriorityThreadFactory builds
 * the pool's threads, and CallbackRunner carries the callable, the caller's handler and the
 * consumer from the worker back to the caller.
 */
package font;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import util.ResultConsumer;

abstract class ExecutorUtils {
    // Single-thread executor whose thread ends after being idle for the given milliseconds
    static ThreadPoolExecutor createExecutor(String name, int priority, int timeout) {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(name, priority);
        // Core size 0, maximum 1 and an unbounded deque make tasks queue behind one thread,
        // created when the first task arrives; with timeout 10000 that thread exits after ten idle
        // seconds.
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(0, 1, timeout, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), threadFactory);
        // The timeout must be above zero, because ThreadPoolExecutor rejects a zero keep-alive
        // once core threads may time out.
        executorService.allowCoreThreadTimeOut(true);
        return executorService;
    }

    // Runs the callable on the executor and delivers its result on the caller's handler
    static void postResult(Executor executor, Callable<Object> callable,
                           final ResultConsumer callback) {
        // The handler is created here, still on the caller's thread, so the result is later
        // delivered back to that thread rather than to the worker.
        Handler handler = CallerHandler.create();
        executor.execute(new CallbackRunner(handler, callable, callback));
    }

    // Waits up to the timeout in milliseconds; a timeout is reported as InterruptedException
    static Object getWithTimeout(ExecutorService executorService,
                                 Callable<Object> callable, int timeout) throws
            InterruptedException {
        Future<Object> future = executorService.submit(callable);
        try {
            // Blocks the caller for at most timeout milliseconds; a failure inside the callable
            // reaches the caller as a RuntimeException wrapping the ExecutionException.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        private String namePrefix;
        private int priority;

        PriorityThreadFactory(String namePrefix, int priority) {
            this.namePrefix = namePrefix;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new PriorityThread(r, namePrefix, priority);
        }

        private static class PriorityThread extends Thread {
            private final int priority;
            PriorityThread(Runnable r, String name, int priority) {
                super(r, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                // The priority is set inside run because Process.setThreadPriority acts on the
                // calling thread, which is this worker only once it has started.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        }
    }
    private static class CallbackRunner implements Runnable {
        private Callable<Object> callable;
        private ResultConsumer callback;
        private Handler handler;

        CallbackRunner(
                Handler handler,
                Callable<Object> callable,
                ResultConsumer callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            Object result = null;
            try {
                // If the callable throws, the empty catch below leaves result at null, and that
                // null is what the consumer receives.
                result = callable.call();
            } catch (Exception e) {
            }
            final Object value = result;
            // The value is posted through the handler so that callback.accept runs on the
            // handler's thread and not on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(value);
                }
            });
        }
    }
}
