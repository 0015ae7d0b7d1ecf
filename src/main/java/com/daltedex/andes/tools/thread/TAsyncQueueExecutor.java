/*
 * Runs TTask objects one at a time on a lazily started worker HandlerThread and delivers each
 * task's callback on a chosen looper, the main looper by default. Queueing stamps the task with
 * this executor and records it as the latest task for its what code. After the worker runs
 * execute, it posts the task to the callback handler, which calls callback and then clears the
 * latest-task entry only if no newer task with that code replaced it. TTask reads that map to
 * cancel outdated duplicates, and queue calls are ignored after close.
 */
package com.daltedex.andes.tools.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.concurrent.Executor;

public class TAsyncQueueExecutor implements Executor {
  private SparseArray<TTask> mLatestedTasks = new SparseArray<TTask>();
  private HandlerThread mThread;
  /**
   * volatile so that the unlocked fast-path read in getWorkerHandler sees a fully constructed
   * handler.
   */
  private volatile WorkerHandler mWorkHandler;
  private CallbackHandler mCallbackHandler;
  private boolean mIsClosed;
  private String mName;
  
  public TAsyncQueueExecutor(String name, Looper callbackLooper) {
    mName = name;
    mCallbackHandler = new CallbackHandler(callbackLooper);
    mIsClosed = false;
  }
  
  public TAsyncQueueExecutor(String name) {
    this(name, Looper.getMainLooper());
  }
  
  /**
   * The thread is created with the first queued task, not in the constructor; the second null
   * check inside the lock stops racing callers from starting two threads.
   */
  private WorkerHandler getWorkerHandler() {
    if (mWorkHandler != null) {
      return mWorkHandler;
    }
    
    synchronized (this) {
      if (mWorkHandler == null) {
        mThread = new HandlerThread(mName);
        mThread.start();
        mWorkHandler = new WorkerHandler(mThread.getLooper());
      }
      return mWorkHandler;
    }
  }
  
  /**
   * {@link #close()} should be called with {@link #finalize()}
   */
  public void close() {
    // Tasks still waiting on the worker are dropped when its looper quits, and their callbacks
    // never run.
    mIsClosed = true;
    if (mThread != null) {
      mThread.quit();
    }
  }
  
  /**
   * To avoid threads leakage
   */
  @Override
  protected void finalize() throws Throwable {
    if (!mIsClosed)
      close();
    
    super.finalize();
  }
  
  public TTask getLatestTask(int what) {
    synchronized (mLatestedTasks) {
      return mLatestedTasks.get(what);
    }
  }
  
  public void queueTask(TTask task) {
    if (!mIsClosed)
      getWorkerHandler().sendMessage(createWorkMessage(task));
  }
  
  public void queueTaskDelayed(TTask task, long millis) {
      if (!mIsClosed)
        getWorkerHandler().sendMessageDelayed(createWorkMessage(task), millis);
    }
  
  public void queueTaskAtFront(TTask task) {
    if (!mIsClosed)
      getWorkerHandler().sendMessageAtFrontOfQueue(createWorkMessage(task));
  }
  
  private Message createWorkMessage(TTask task) {
    // The handlers are static, so they reach the executor and its latest-task map only through
    // this field.
    task.executor = this;
    Message msg = getWorkerHandler().obtainMessage(task.what, task);
    synchronized (mLatestedTasks) {
      // A newer task with the same what overwrites the older entry. For example, if task A and
      // then task B are both queued as 5, the map holds B, so A's checkForCancel can see that it
      // is outdated.
      mLatestedTasks.put(task.what, task);
    }
    return msg;
  }
  
  private Message createCallbackMessage(TTask task) {
    return mCallbackHandler.obtainMessage(task.what, task);
  }
  
  private static class CallbackHandler extends Handler {
    public CallbackHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.obj instanceof TTask) {
        TTask task = (TTask) msg.obj;
        task.callback();
        task.executor.removeLatestTask(task);
      } else
        throw new IllegalStateException("Should only handle TTask");
    }
  }
  
  private static class WorkerHandler extends Handler {
    public WorkerHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.obj instanceof TTask) {
        TTask task = (TTask) msg.obj;
        // 执行任务
        task.execute();
        // 通知任务执行结果
        Message reply = task.executor.createCallbackMessage(task);
        reply.sendToTarget();
      } else {
        throw new IllegalStateException("Should only handle TTask");
      }
    }
  }
  
  /**
   * Continuing the example, when A's callback finishes while B is still pending, temp is B rather
   * than A, so B stays recorded.
   */
  private void removeLatestTask(TTask task) {
    synchronized (mLatestedTasks) {
      TTask temp = task.executor.getLatestTask(task.what);
      if (temp != null) {
        if (temp == task)
          task.executor.mLatestedTasks.remove(task.what);
      }
    }
  }
  
  /**
   * Only tasks not yet started are dropped, and their latest-task entries remain in the map.
   */
  public void removeAllTask(int what) {
    if (mWorkHandler != null)
      mWorkHandler.removeMessages(what);
  }
  
  @Override
  public void execute(Runnable command) {
    if (!mIsClosed) {
      DefaultTask t = new DefaultTask(command);
      queueTask(t);
    }
  }
  
  /**
   * Wraps plain Runnables passed to execute. All of them share DEFAULT_TASK_WHAT and are created
   * with duplicate cancelling off.
   */
  private class DefaultTask extends TTask {
    private Runnable mCommand;
    
    public DefaultTask(Runnable command) {
      super(DEFAULT_TASK_WHAT, false);
      mCommand = command;
    }

    @Override
    protected void onExecute() {
      mCommand.run();
    }
  }
}
