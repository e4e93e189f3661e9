/*
 * Layers a service on another one: initialize finds the lower service named by <service> through
 * the Proxy in props and listens there at <binding>. Each channel that service hands over goes to
 * subChannelAccepted, and a false return closes it. The lower service must be registered before
 * this one initializes, or the lookup throws Undefined.
 */
package async.channel.mulitplex;

import async.channel.*;

import config.xml.*;

import java.util.*;

import org.w3c.dom.*;

import proxy.*;

/** Stacked on a service at a binding. */
public abstract class AsyncMultiplexedChannelService extends AsyncConcurrentSubChannelService
{
  protected AsyncConcurrentSubChannelService subService;
  protected String subBinding;

  public AsyncMultiplexedChannelService(Runnable onAccept)
  {
    super(onAccept);
  }

  public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
  {
    super.initialize(xml, props);
    subService = ((Proxy)props.get("_proxy")).getService(XMLConfigurationUtils.getUniqueElementText(xml, "service"));
    subBinding = XMLConfigurationUtils.getUniqueElementText(xml, "binding");
    final AsyncListenOp op = subService.listen(null, subBinding);
    // A lower service that refuses listeners, such as the reflection service, returns null here.
    if(op == null)
      throw new XMLConfigurationException("Binding refused: " + subBinding, xml);
    op.completion(new Runnable()
    {
      public void run()
      {
        if(subChannelAccepted(op.channel()) == false)
          op.channel().closeQuietly();
      }
    });
  }

  protected abstract boolean subChannelAccepted(AsyncChannel subChannel);
}
