package async.channel;

import java.io.*;

/** Reads into, or writes all of, op.buffer(), and completes op with the count or -1. */
public abstract class AsyncChannel
{
  public abstract void read(AsyncOp op);

  public abstract void write(AsyncOp op);

  public abstract void close() throws IOException;

  public void closeQuietly()
  {
    try
    {
      close();
    }
    catch(IOException ioe)
    {
    }
  }
}
