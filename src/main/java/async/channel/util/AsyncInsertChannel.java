/*
 * Puts bytes in front of another channel's input: reads drain the inserted buffer, from its
 * position to its limit, before reaching the channel. Writes and close go straight through.
 */
package async.channel.util;

import async.channel.*;
import async.dispatch.*;

import java.io.*;
import java.nio.*;

/** Reads yield the inserted bytes first, then the channel's. */
public class AsyncInsertChannel extends AsyncChannel
{
  private final AsyncDispatcher dispatcher;
  private final AsyncChannel channel;
  private final ByteBuffer inserted;

  public AsyncInsertChannel(AsyncDispatcher dispatcher, AsyncChannel channel, ByteBuffer inserted)
  {
    this.dispatcher = dispatcher;
    this.channel = channel;
    this.inserted = inserted;
  }

  public void read(AsyncOp op)
  {
    // Inserted bytes complete on the dispatcher rather than inline; e.g. 3 inserted bytes and 8192
    // free give a result of 3, and the next read goes to the channel.
    if(inserted.hasRemaining())
      op.complete(dispatcher, op.put(inserted));
    else
      channel.read(op);
  }

  public void write(AsyncOp op)
  {
    channel.write(op);
  }

  public void close() throws IOException
  {
    channel.close();
  }
}
