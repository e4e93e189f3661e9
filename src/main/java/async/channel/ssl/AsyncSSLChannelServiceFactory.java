/*
 * Wraps each channel from the lower service in a server-mode AsyncSSLChannel, runs the handshake
 * with the dispatcher as executor and hands the finished TLS channel on at the null binding.
 */
package async.channel.ssl;

import async.channel.*;
import async.channel.mulitplex.*;

import config.xml.*;

import java.util.*;

import javax.net.ssl.*;

import org.w3c.dom.*;

public class AsyncSSLChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncMultiplexedChannelService(null)
    {
      private SSLContext context;

      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        super.initialize(xml, props);
        context = AsyncSSLChannel.globalContext(xml, props);
      }

      protected boolean subChannelAccepted(AsyncChannel subChannel)
      {
        final AsyncSSLChannel channel = new AsyncSSLChannel(context, false, subChannel, dispatcher);
        channel.handshake(new AsyncOp()
        {
          public void complete(int result)
          {
            // subChannelAccepted has already returned true; a failed handshake or a missing
            // listener closes the TLS channel, which closes the sub-channel.
            if(result < 0 || addAcceptedToListener(null, channel, null) == false)
              channel.closeQuietly();
          }
        });
        return true;
      }
    };
  }
}
