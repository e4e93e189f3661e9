/*
 * Sorts connections from the lower service by their first byte, read into a one-byte buffer under
 * a 30 second timeout. parseBuffer accepts anything, so the op completes after the first read, and
 * complete then chooses the binding.
 */
package async.channel.ssl.filter;

import async.channel.*;
import async.channel.mulitplex.*;
import async.channel.util.*;

import java.nio.*;

public class AsyncSSLFilterChannelServiceFactory implements AsyncChannelServiceFactory
{
  private static final byte TLS_HANDSHAKE = 0x16;
  private static final long READ_TIMEOUT = 30000;

  /** A TLS handshake goes on at "ssl", else at null. */
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncMultiplexedChannelService(null)
    {
      protected boolean subChannelAccepted(AsyncChannel subChannel)
      {
        new AsyncTimeoutReadAndReplayOp(null, dispatcher, READ_TIMEOUT, subChannel, 1)
        {
          protected void parseBuffer(ByteBuffer buf)
          {
          }

          public void complete(int result)
          {
            super.complete(result);
            // get(0) reads the first byte absolutely; a channel with no listener at its binding is
            // closed.
            String binding = readOp.buffer().get(0) == TLS_HANDSHAKE ? "ssl" : null;
            if(addAcceptedToListener(binding, getReplayChannel(), null) == false)
              getReplayChannel().closeQuietly();
          }
        }.start();
        return true;
      }
    };
  }
}
