/*
 * Opens an outgoing TCP connection in the dispatcher's channel group for each connect, to the host
 * and port read at initialize.
 */
package async.channel.tcp;

import async.channel.*;
import async.dispatch.*;

import config.xml.*;

import java.net.*;
import java.nio.channels.*;
import java.util.*;

import org.w3c.dom.*;

public class AsyncTcpChannelClientFactory implements AsyncChannelClientFactory
{
  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelClientFactory(AsyncDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public AsyncChannelClient createClient()
  {
    return new AsyncChannelClient()
    {
      private InetSocketAddress address;

      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        // InetSocketAddress resolves the host name here; a missing or non-numeric port throws
        // NumberFormatException rather than XMLConfigurationException.
        address = new InetSocketAddress(XMLConfigurationUtils.getUniqueElementText(xml, "host"),
                                        Integer.parseInt(XMLConfigurationUtils.getUniqueElementText(xml, "port")));
      }

      public void connect(final AsyncOp op)
      {
        try
        {
          AsynchronousSocketChannel socket = AsynchronousSocketChannel.open(dispatcher.group());
          // The channel is set before connecting, so a caller can close the socket even when the
          // connect completes with -1.
          op.channel(new AsyncTcpChannelServiceFactory.AsyncTcpChannel(socket));
          socket.connect(address, null, new CompletionHandler<Void, Object>()
          {
            public void completed(Void result, Object attachment)
            {
              op.complete(0);
            }

            public void failed(Throwable t, Object attachment)
            {
              op.complete(-1);
            }
          });
        }
        catch(Exception e)
        {
          // Any failure to open the socket or start the connect completes op with -1 instead of
          // throwing.
          op.complete(-1);
        }
      }
    };
  }
}
