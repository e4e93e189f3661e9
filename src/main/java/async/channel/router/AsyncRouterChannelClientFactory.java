/*
 * Connects a route's client side to a service in the same process through an in-memory pipe
 * instead of a socket. connect makes two AsyncPipeChannel ends that point at each other, gives the
 * caller one and hands the other to the named service's listener at the null binding. Each end's
 * synchronized pump pairs a pending read on that end with the pending write its peer made.
 * Completions run on the dispatcher.
 */
package async.channel.router;

import async.channel.*;
import async.dispatch.*;

import config.xml.*;

import java.util.*;

import org.w3c.dom.*;

import proxy.*;

public class AsyncRouterChannelClientFactory implements AsyncChannelClientFactory
{
  public AsyncChannelClient createClient()
  {
    return new AsyncChannelClient()
    {
      private AsyncConcurrentSubChannelService service;
      private AsyncDispatcher dispatcher;

      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        service = ((Proxy)props.get("_proxy")).getService(XMLConfigurationUtils.getUniqueElementText(xml, "service"));
        dispatcher = (AsyncDispatcher)props.get("_dispatcher");
      }

      public void connect(AsyncOp op)
      {
        AsyncPipeChannel end = new AsyncPipeChannel(dispatcher);
        end.peer = new AsyncPipeChannel(dispatcher);
        end.peer.peer = end;
        op.channel(end);
        // The caller's op keeps the pipe end even on -1, so the caller can still close it.
        op.complete(service.addAcceptedToListener(null, end.peer, null) ? 0 : -1);
      }
    };
  }

  /** One end of a pipe: a read takes the bytes of the peer's pending write. */
  static class AsyncPipeChannel extends AsyncChannel
  {
    private final AsyncDispatcher dispatcher;
    private AsyncPipeChannel peer;
    private AsyncOp reader;
    private AsyncOp writer;
    private boolean closed;

    AsyncPipeChannel(AsyncDispatcher dispatcher)
    {
      this.dispatcher = dispatcher;
    }

    public void read(AsyncOp op)
    {
      pump(op, null, false);
    }

    public void write(AsyncOp op)
    {
      peer.pump(null, op, false);
    }

    public void close()
    {
      pump(null, null, true);
      peer.pump(null, null, true);
    }

    /**
     * reader and writer each hold at most one pending op, and a new one replaces the field. Once
     * closed is set it stays true, so every later op fails at once with -1.
     */
    private synchronized void pump(AsyncOp read, AsyncOp write, boolean close)
    {
      reader = read == null ? reader : read;
      writer = write == null ? writer : write;
      closed |= close;
      if(closed)
      {
        if(reader != null)
          reader.complete(dispatcher, -1);
        if(writer != null)
          writer.complete(dispatcher, -1);
        reader = writer = null;
      }
      else if(reader != null && writer != null)
      {
        // E.g. a 10-byte write and a read with 4 free bytes: the reader gets 4, and the writer
        // stays pending with 6 for the next read, completing with 0 only once drained.
        reader.complete(dispatcher, reader.put(writer.buffer()));
        reader = null;
        if(writer.buffer().hasRemaining() == false)
        {
          writer.complete(dispatcher, 0);
          writer = null;
        }
      }
    }
  }
}
