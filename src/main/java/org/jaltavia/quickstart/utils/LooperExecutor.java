/*
 * Runs tasks on one Looper thread, either a thread this class starts itself or an external looper
 * given to the constructor, which falls back to the main looper when null. requestStart starts the
 * thread and blocks until run() has created the Handler and recorded the thread id under
 * looperStartedEvent. After that, execute and executeFront run a task at once when the caller is
 * on that thread, and otherwise post it to the Handler. requestStop posts a task that quits the
 * looper. ExecutorFactory keeps one started executor per name.
 */
package org.jaltavia.quickstart.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executor;

/**
 * Looper线程 <br><br>
 * 该类主要用于提供Looper线程的简洁创建方法:当创建该类的实例后，并需要在本类所在的线程执行代码，<br>
 * 只需要调用execute()方法即可。其会自动判断是否是同一线程并适当分发.<br>
 * 直接在本类创建用于执行Looper任务的线程，如果没有Looper,则会自己添加一个；同步通知机制：requestStart()函数会在Looper线程开始后<br>
 * return;requestStop()向Looper线程投递退出任务后立即return
 */

public class LooperExecutor
    extends Thread
    implements Executor
{
    private static final String TAG = "vldLooperExecutor";
// Object used to signal that looper thread has started and Handler instance
// associated with looper thread has been allocated.
    private final Object looperStartedEvent = new Object();
    /**
     * Stays null until run() creates it on the looper thread; requestStart waits for it to become
     * non-null.
     */
    private Handler     handler       = null;
    private boolean     running       = false;
    private int         mPriority     = 0;
    /**
     * Set only in run(), so with an external looper it keeps its default of 0.
     */
    private long        threadId;

    /**
     * When true, requestStart binds to the given looper instead of starting this thread, and
     * requestStop returns at once.
     */
    private boolean outLooper = false;
    private Looper looper;

    /**
     *
     * @param looper
     * 外部looper线程的使用方法，调用1）不能在Looper线程使用；2） requestStop()空函；
     */
    public LooperExecutor(Looper looper){
        super();
        outLooper = true;
        this.looper = looper;
    }

    // Construct a named looper thread.
    public LooperExecutor(String name) {
        super(name);
    }

    public LooperExecutor(String name,int priority){
        super(name);
        mPriority = priority;
    }

    // Looper thread entry point.
    @Override
    public void run() {
        // Must come before new Handler(), because the no-argument Handler binds to the current
        // thread's looper.
        Looper.prepare();
        // The Handler and id are set while holding the same lock the starter waits on, so the
        // notify cannot be missed.
        synchronized (looperStartedEvent) {
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            looperStartedEvent.notify();
        }

        // The priority is applied to the looper thread itself; the two-argument constructor sets
        // it, otherwise it is 0.
        android.os.Process.setThreadPriority(mPriority);
        Looper.loop();
    }

    // Starts the looper thread (or binds to the external looper) and waits for the Handler.
    public synchronized void requestStart() {
        if(outLooper){
            handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
            running = true;
            return;
        }else if (running) {
            return;
        }
        running = true;
        handler = null;
        start();

        // Wait for Hander allocation.
        synchronized (looperStartedEvent) {
            // The loop rechecks the handler after each wakeup, so a spurious wakeup does not end
            // the wait.
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    running = false;
                }
            }
        }
    }

    // Tells looper thread to stop.
    public synchronized void requestStop() {
        if (outLooper||!running)
        {
            return;
        }

        // Cleared before the quit task is posted, so later execute calls are dropped with a log.
        running = false;
        handler.post(new Runnable(){
            @Override
            public void run() {
                // Runs on the looper thread, so myLooper() is this executor's looper.
                Looper.myLooper().quit();
                Log.d(TAG, "LooperExecutor.run(): [] Looper thread finished.");
            }
        });
    }

    // Checks if current thread is a looper thread.
    public boolean checkOnLooperThread() {
        return (Thread.currentThread().getId() == threadId);
    }

    @Override
    public void execute(Runnable runnable)
    {
        if (!running) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }

        // Running inline means the task finishes before execute returns when the caller is on the
        // looper thread.
        if (Thread.currentThread().getId() == threadId) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void executeDely(long ms,Runnable runnable) throws InterruptedException {
        if (!running) {
            Log.d(TAG, "LooperExecutor.executeDely(): [ms, runnable] Running looper executor without calling requestStart()");
            return;
        }
        // Unlike execute, there is no same-thread shortcut; the task is always queued to run ms
        // milliseconds later.
        handler.postDelayed(runnable,ms);
    }

    public void executeFront(Runnable runnable){
        if (!running) {
            Log.d(TAG, "LooperExecutor.executeFront(): [runnable] Running looper executor without calling requestStart()");
            return;
        }

        if (Thread.currentThread().getId() == threadId) {
            runnable.run();
        } else {
            // Places the task ahead of messages already waiting in the queue.
            handler.postAtFrontOfQueue(runnable);
        }
    }

    public static class ExecutorFactory{
        private static ConcurrentSkipListMap<String,LooperExecutor> map
                = new ConcurrentSkipListMap<>();

        /**
         * Synchronized so two callers with the same name share one executor, and it is returned
         * already started.
         */
        public static synchronized LooperExecutor createByName(String name){
            LooperExecutor task = map.get(name);
            if(task == null){
                task = new LooperExecutor(name);
                map.put(name,task);
                task.requestStart();
            }

            return task;
        }

        public static void dropByName(String name){
            LooperExecutor task = map.get(name);
            if(task != null){
                task.requestStop();
                map.remove(name);
            }
        }

        public static void clear(){
            Set<String> nameKeys = map.keySet();
            for (String key : nameKeys) {
                dropByName(key);
            }
            // keySet is a view, so clearing it removes the map's entries.
            nameKeys.clear();
        }
    }
}
