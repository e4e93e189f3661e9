/*
 * Carries one operation's buffer, result channel and continuation, and also serves as a socket
 * CompletionHandler, so socket results arrive as complete(count) or complete(-1). Subclasses
 * override complete(int) to chain the next step; the base only runs the completion Runnable and
 * ignores the result.
 */
package async.channel;

import java.nio.*;
import java.nio.channels.*;
import java.util.concurrent.*;

/** An operation; a socket's completion handler too. */
public class AsyncOp implements CompletionHandler<Integer, Object>
{
  private ByteBuffer buffer;
  private AsyncChannel channel;
  private Runnable completion;

  public AsyncOp()
  {
  }

  public AsyncOp(ByteBuffer buffer)
  {
    this.buffer = buffer;
  }

  public ByteBuffer buffer()
  {
    return buffer;
  }

  public AsyncChannel channel()
  {
    return channel;
  }

  public void channel(AsyncChannel channel)
  {
    this.channel = channel;
  }

  public void completion(Runnable completion)
  {
    this.completion = completion;
  }

  /**
   * Copies as many bytes as both buffers allow and advances both positions; e.g. src with 10
   * remaining into 4 free bytes copies 4 and leaves 6 in src.
   */
  public int put(ByteBuffer src)
  {
    int count = Math.min(src.remaining(), buffer.remaining());
    for(int i = 0; i < count; i++)
      buffer.put(src.get());
    return count;
  }

  /**
   * Runs complete(result) later on the executor, so a completion started inside a synchronized
   * pump or a read call does not run nested in its caller.
   */
  public void complete(Executor executor, final int result)
  {
    executor.execute(new Runnable()
    {
      public void run()
      {
        complete(result);
      }
    });
  }

  public void completed(Integer result, Object attachment)
  {
    complete(result);
  }

  public void failed(Throwable t, Object attachment)
  {
    complete(-1);
  }

  public void complete(int result)
  {
    if(completion != null)
      completion.run();
  }
}
