/*
 * Hands Runnables to a bound Android service, which runs them on its own cached thread pool. Until
 * a service reference is held, execute parks each task in a blocking queue and starts a bind, and
 * the _connecting flag stops later calls from binding again while a connection is pending. Both
 * execute and the bind helper synchronize on the executor, so checking the service, queueing and
 * updating the flag happen as one step.
 */
package com.briviza.services.portfolio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executor that runs its tasks through a bound background Android service.
 * Tasks submitted before the service is connected are queued.
 */
public final class AndroidServiceExecutor implements Executor {

    /**
     * Service whose onBind returns an empty Binder subclass; its execute forwards commands to a
     * thread pool owned by the service.
     */
    public static final class AndroidService extends Service {

        private Binder _binder = new Binder();

        public class Binder extends android.os.Binder

        {
        }

        /**
         * A cached pool starts a thread when no idle one is free and reuses idle threads, so tasks
         * are not held back behind one another.
         */
        private Executor _executor = Executors.newCachedThreadPool();

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable command) {
            this._executor.execute(command);
        }
    }

    private Context _context;
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    private boolean _connecting;
    private Set<Runnable> _runningTasks;
    private AndroidService _service;
    private ServiceConnection _serviceConnection;

    public synchronized void execute(Runnable runnable) {
        if (_service != null) {
            // The task is recorded in _runningTasks before it is handed to the service.
            _runningTasks.add(runnable);
            _service.execute(runnable);
        }
        else {
            _queue.add(runnable);

            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {
        if (_service == null) {
            // When bindService returns false, the exception is thrown before _connecting is set,
            // so the task stays queued and the next execute call tries to bind again.
            if (!_context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE))
            { throw new IllegalStateException("Unable to bind to background service!"); }
            _connecting = true;
        }
    }
}
