/*
 * Listens on a TCP address and passes each accepted socket, wrapped in AsyncTcpChannel, to this
 * service's listener at the null binding. initialize reads the address, and start binds and begins
 * an accept loop that re-arms itself from each completion. AsyncTcpChannel maps socket reads
 * straight onto the op and keeps writing until the op's buffer is empty.
 */
package async.channel.tcp;

import async.channel.*;
import async.dispatch.*;

import config.xml.*;

import java.io.*;
import java.net.*;
import java.nio.channels.*;
import java.util.*;

import org.w3c.dom.*;

public class AsyncTcpChannelServiceFactory implements AsyncChannelServiceFactory
{
  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelServiceFactory(AsyncDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncConcurrentSubChannelService(null)
    {
      private InetSocketAddress address;

      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        super.initialize(xml, props);
        String host = XMLConfigurationUtils.getUniqueElementText(xml, "address");
        int port = Integer.parseInt(XMLConfigurationUtils.getUniqueElementText(xml, "port"));
        // Without <address>, the socket binds the wildcard address on that port.
        address = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
      }

      public void start() throws IOException
      {
        // The outer factory's dispatcher is named explicitly because a plain dispatcher here is
        // the field inherited from the base service, which is set from props.
        final AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open(AsyncTcpChannelServiceFactory.this.dispatcher.group());
        server.bind(address).accept(null, new CompletionHandler<AsynchronousSocketChannel, Object>()
        {
          public void completed(AsynchronousSocketChannel socket, Object attachment)
          {
            // Accept is re-armed first, so the next connection can be accepted while this one is
            // handed on.
            server.accept(null, this);
            AsyncChannel channel = new AsyncTcpChannel(socket);
            if(addAcceptedToListener(null, channel, null) == false)
              channel.closeQuietly();
          }

          public void failed(Throwable t, Object attachment)
          {
          }
        });
      }
    };
  }

  /** As the handler of its writes, it writes on until the buffer is empty. */
  static class AsyncTcpChannel extends AsyncChannel implements CompletionHandler<Integer, AsyncOp>
  {
    private final AsynchronousSocketChannel socket;

    AsyncTcpChannel(AsynchronousSocketChannel socket)
    {
      this.socket = socket;
    }

    public void read(AsyncOp op)
    {
      // The op is its own handler, so it completes with the byte count, -1 at end of stream, or -1
      // on failure.
      socket.read(op.buffer(), null, op);
    }

    public void write(AsyncOp op)
    {
      socket.write(op.buffer(), op, this);
    }

    public void close() throws IOException
    {
      socket.close();
    }

    /**
     * Only the last partial write's count reaches op; e.g. 8192 bytes written as 5000 then 3192
     * completes with 3192.
     */
    public void completed(Integer count, AsyncOp op)
    {
      if(op.buffer().hasRemaining())
        write(op);
      else
        op.complete(count);
    }

    public void failed(Throwable t, AsyncOp op)
    {
      op.complete(-1);
    }
  }
}
