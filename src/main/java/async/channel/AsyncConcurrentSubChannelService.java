/*
 * Keeps a map from binding to listen op and passes each channel that a lower layer produces to the
 * op registered at its binding. listen registers an op under a binding. addAcceptedToListener
 * looks that op up, falling back to a default binding. It then sets the channel on the shared op
 * and runs the op's completion synchronously. initialize takes the dispatcher from props, and
 * subclasses use that dispatcher.
 */
package async.channel;

import async.dispatch.*;

import config.xml.*;

import java.io.*;
import java.util.*;

import org.w3c.dom.*;

/** Base of every service, and the ROUTE service. */
public class AsyncConcurrentSubChannelService
{
  protected AsyncDispatcher dispatcher;
  private final Runnable onAccept;
  private final Map<String, ListenOp> listeners = new HashMap<String, ListenOp>();

  public AsyncConcurrentSubChannelService(Runnable onAccept)
  {
    this.onAccept = onAccept;
  }

  public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
  {
    dispatcher = (AsyncDispatcher)props.get("_dispatcher");
  }

  public void start() throws IOException
  {
  }

  public AsyncListenOp listen(Runnable onAccept, String binding)
  {
    return new ListenOp(onAccept, binding);
  }

  public boolean addAcceptedToListener(String binding, AsyncChannel channel, String defaultBinding)
  {
    ListenOp op = listeners.get(binding);
    if(op == null && defaultBinding != null)
      op = listeners.get(defaultBinding);
    if(op == null)
      return false;
    if(onAccept != null)
      onAccept.run();
    // The lock makes concurrent hand-overs to one listener take turns, so a completion that reads
    // op.channel() sees its own channel; the completion runs inside the lock.
    synchronized(op)
    {
      op.channel(channel);
      op.complete(0);
    }
    return true;
  }

  public class ListenOp extends AsyncListenOp
  {
    public ListenOp(Runnable onAccept, String binding)
    {
      completion(onAccept);
      // HashMap.put replaces any op already at this binding, so the latest listener there takes
      // over; null is a valid binding key.
      listeners.put(binding, this);
    }
  }
}
