/*
 * Routes each connection from the lower service by a value read from its first packet, with a 30
 * second read timeout. A timed read collects bytes until parseBuffer sees the whole packet that
 * the header declares. The cookie pattern then sets the binding, and complete offers the replay
 * channel to this service's listeners.
 */
package async.channel.rdp.routingtoken;

import async.channel.*;
import async.channel.mulitplex.*;
import async.channel.util.*;

import java.nio.*;
import java.nio.charset.*;
import java.util.regex.*;

public class AsyncRDPRoutingTokenChannelServiceFactory implements AsyncChannelServiceFactory
{
  private static final Pattern COOKIE = Pattern.compile("Cookie: \\w+=([^\r\n]*)");
  private static final String DEFAULT_BINDING = "*";
  private static final long READ_TIMEOUT = 30000;

  /** Hands on at the cookie's value in the TPKT packet, else at "*". */
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncMultiplexedChannelService(null)
    {
      protected boolean subChannelAccepted(AsyncChannel subChannel)
      {
        new AsyncTimeoutReadAndReplayOp(null, dispatcher, READ_TIMEOUT, subChannel)
        {
          private String binding = DEFAULT_BINDING;

          protected void parseBuffer(ByteBuffer buf) throws BufferUnderflowException
          {
            // The length is the unsigned big-endian short at offset 2; the mask keeps 0x8000 from
            // reading as -32768. E.g. a header giving 43 throws until 43 bytes have arrived.
            if(buf.remaining() < 4 || buf.remaining() < (buf.getShort(2) & 0xffff))
              throw new BufferUnderflowException();
            Matcher matcher = COOKIE.matcher(new String(buf.array(), 0, buf.limit(), StandardCharsets.ISO_8859_1));
            // E.g. "Cookie: id=host1\r\n" sets binding to host1; without a match it stays "*".
            if(matcher.find())
              binding = matcher.group(1);
          }

          public void complete(int result)
          {
            super.complete(result);
            // A binding with no listener falls back to "*"; if that is absent too, the channel is
            // closed.
            if(addAcceptedToListener(binding, getReplayChannel(), DEFAULT_BINDING) == false)
              getReplayChannel().closeQuietly();
          }
        }.start();
        return true;
      }
    };
  }
}
