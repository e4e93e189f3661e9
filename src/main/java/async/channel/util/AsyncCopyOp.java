/*
 * Pumps one direction of a connection with a single 8192-byte buffer, alternating one read and one
 * write, so this op never has two pending at once.
 */
package async.channel.util;

import async.channel.*;

import java.nio.*;

/** Copies from one channel to another until either ends, then closes both. */
public class AsyncCopyOp extends AsyncOp
{
  private final AsyncChannel from;
  private final AsyncChannel to;
  private boolean reading;

  public AsyncCopyOp(AsyncChannel from, AsyncChannel to)
  {
    super(ByteBuffer.allocate(8192));
    this.from = from;
    this.to = to;
  }

  public void start()
  {
    reading = true;
    buffer().clear();
    from.read(this);
  }

  public void complete(int result)
  {
    // Any negative result, including end of stream on a socket read, closes both channels.
    if(result < 0)
    {
      from.closeQuietly();
      to.closeQuietly();
    }
    else if(reading)
    {
      reading = false;
      buffer().flip();
      to.write(this);
    }
    else
    {
      start();
    }
  }
}
