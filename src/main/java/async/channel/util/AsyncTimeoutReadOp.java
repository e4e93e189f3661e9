/*
 * Reads from a channel into readOp's buffer, asking parseBuffer after each read whether enough has
 * arrived. It completes itself once parsing succeeds, the buffer is full or the read fails. start
 * arms a timer that closes the channel and then issues the first read. readOp's completion routes
 * every read result to onRead, and subclasses get the outcome through complete(int).
 */
package async.channel.util;

import async.channel.*;
import async.dispatch.*;

import java.nio.*;
import java.util.*;

/** Reads until parseBuffer is content or the buffer full; the timeout closes the channel. */
public abstract class AsyncTimeoutReadOp extends AsyncOp
{
  protected final AsyncChannel channel;
  protected final AsyncOp readOp;
  private final AsyncDispatcher dispatcher;
  private final long timeoutMillis;
  private TimerTask timeout;

  public AsyncTimeoutReadOp(Runnable completeHandler, AsyncDispatcher dispatcher, long timeoutMillis, AsyncChannel channel)
  {
    this(completeHandler, dispatcher, timeoutMillis, channel, 8192);
  }

  public AsyncTimeoutReadOp(Runnable completeHandler, AsyncDispatcher dispatcher, long timeoutMillis, AsyncChannel channel, int bufferSize)
  {
    completion(completeHandler);
    this.dispatcher = dispatcher;
    this.timeoutMillis = timeoutMillis;
    this.channel = channel;
    readOp = new AsyncOp(ByteBuffer.allocate(bufferSize))
    {
      public void complete(int result)
      {
        onRead(result);
      }
    };
  }

  public AsyncDispatcher executor()
  {
    return dispatcher;
  }

  public void start()
  {
    // The timer is scheduled before the read, so timeout is set by the time onRead cancels it.
    timeout = dispatcher.schedule(new Runnable()
    {
      public void run()
      {
        channel.closeQuietly();
      }
    }, timeoutMillis);
    channel.read(readOp);
  }

  /** Gets a flipped copy of all read so far; BufferUnderflowException reads more. */
  protected abstract void parseBuffer(ByteBuffer buf) throws BufferUnderflowException;

  private void onRead(int result)
  {
    try
    {
      // A flipped duplicate gives parseBuffer the bytes read so far without moving readOp's
      // position, so the next read appends.
      ByteBuffer buf = readOp.buffer().duplicate();
      buf.flip();
      // A negative result skips parsing and goes straight to completion with that result.
      if(result >= 0)
        parseBuffer(buf);
    }
    catch(BufferUnderflowException bue)
    {
      // With room left, another read follows; a full buffer ends the wait and completes with the
      // last result.
      if(readOp.buffer().hasRemaining())
      {
        channel.read(readOp);
        return;
      }
    }
    timeout.cancel();
    complete(result);
  }
}
