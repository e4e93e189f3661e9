/*
 * Shares one ExecutorService between the asynchronous channel group, plain tasks and nothing else
 * but its own timer callbacks. group() returns null until init runs, and run blocks until that
 * group terminates.
 */
package async.dispatch;

import java.io.*;
import java.nio.channels.*;
import java.util.*;
import java.util.concurrent.*;

/** Sockets, tasks and timeouts on one executor. */
public class AsyncDispatcher implements Executor
{
  private final ExecutorService executor;
  /**
   * A daemon timer thread, not the executor, runs scheduled tasks and does not keep the JVM alive.
   */
  private final Timer timer = new Timer(true);
  private AsynchronousChannelGroup group;

  public AsyncDispatcher(ExecutorService executor)
  {
    this.executor = executor;
  }

  public void init() throws IOException
  {
    group = AsynchronousChannelGroup.withThreadPool(executor);
  }

  public AsynchronousChannelGroup group()
  {
    return group;
  }

  public void execute(Runnable task)
  {
    executor.execute(task);
  }

  public TimerTask schedule(final Runnable task, long millis)
  {
    TimerTask timerTask = new TimerTask()
    {
      public void run()
      {
        task.run();
      }
    };
    timer.schedule(timerTask, millis);
    // The returned TimerTask lets the caller cancel the timeout.
    return timerTask;
  }

  public void run() throws InterruptedException
  {
    group.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
  }
}
