/*
 * Stacks TLS on another client. connect asks the named client for a channel, wraps it in a
 * client-mode AsyncSSLChannel and completes the caller's op only after the handshake. The inner
 * client must be declared before this one, and the SSL context must be in props.
 */
package async.channel.ssl;

import async.channel.*;

import config.xml.*;

import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.w3c.dom.*;

import proxy.*;

public class AsyncSSLChannelClientFactory implements AsyncChannelClientFactory
{
  private final Executor executor;

  public AsyncSSLChannelClientFactory(Executor executor)
  {
    this.executor = executor;
  }

  public AsyncChannelClient createClient()
  {
    return new AsyncChannelClient()
    {
      private AsyncChannelClient client;
      private SSLContext context;

      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        client = ((Proxy)props.get("_proxy")).getClient(XMLConfigurationUtils.getUniqueElementText(xml, "client"));
        context = AsyncSSLChannel.globalContext(xml, props);
      }

      public void connect(final AsyncOp op)
      {
        client.connect(new AsyncOp()
        {
          public void complete(int result)
          {
            if(result < 0)
            {
              op.complete(-1);
              return;
            }
            // channel() here is the inner op's channel, set by the inner client. The caller's op
            // gets the TLS channel before the handshake, so it can be closed on -1.
            AsyncSSLChannel channel = new AsyncSSLChannel(context, true, channel(), executor);
            op.channel(channel);
            channel.handshake(op);
          }
        });
      }
    };
  }
}
