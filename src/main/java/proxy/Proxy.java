/*
 * Builds the whole proxy from one XML tree, setting up services, clients and routes in document
 * order. Each service or client comes from a factory picked by its class attribute and is
 * registered under its name. A route listens on a service's binding and, for each channel handed
 * to it, connects its client and then starts one AsyncCopyOp per direction. Names are registered
 * after initialize, so anything can only refer to entries declared above it. start starts each
 * registered service.
 */
package proxy;

import async.channel.*;
import async.channel.util.*;

import config.xml.*;

import java.io.*;
import java.util.*;

import org.w3c.dom.*;

/** A route connects its client for each channel handed on, and copies both ways. */
public class Proxy
{
  private final Map serviceFactories;
  private final Map clientFactories;
  private final Map services = new HashMap();
  private final Map clients = new HashMap();

  public Proxy(Map serviceFactories, Map clientFactories)
  {
    this.serviceFactories = serviceFactories;
    this.clientFactories = clientFactories;
  }

  public void initialize(Element root, Map<String, Object> props) throws XMLConfigurationException
  {
    for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
    {
      // Other child nodes, such as text and comments, are skipped.
      if(node.getNodeName().equals("service"))
      {
        Element xml = (Element)node;
        AsyncConcurrentSubChannelService service = ((AsyncChannelServiceFactory)lookup(serviceFactories, xml.getAttribute("class"))).createService();
        service.initialize(xml, props);
        // A repeated name replaces the earlier entry in the map.
        services.put(xml.getAttribute("name"), service);
      }
      else if(node.getNodeName().equals("client"))
      {
        Element xml = (Element)node;
        AsyncChannelClient client = ((AsyncChannelClientFactory)lookup(clientFactories, xml.getAttribute("class"))).createClient();
        client.initialize(xml, props);
        clients.put(xml.getAttribute("name"), client);
      }
      else if(node.getNodeName().equals("route"))
      {
        route((Element)node);
      }
    }
  }

  private void route(Element xml) throws XMLConfigurationException
  {
    final AsyncChannelClient client = getClient(xml.getAttribute("client"));
    String binding = xml.hasAttribute("binding") ? xml.getAttribute("binding") : null;
    final AsyncListenOp op = getService(xml.getAttribute("service")).listen(null, binding);
    if(op == null)
      throw new XMLConfigurationException("Binding refused: " + binding, xml);
    op.completion(new Runnable()
    {
      public void run()
      {
        // The listen op is reused for every channel, so the accepted channel is read first and
        // kept for the callbacks.
        final AsyncChannel accepted = op.channel();
        client.connect(new AsyncOp()
        {
          public void complete(int result)
          {
            if(result < 0)
            {
              accepted.closeQuietly();
              // Clients such as the TCP and router clients set channel() before they can fail, so
              // that channel is closed too.
              if(channel() != null)
                channel().closeQuietly();
              return;
            }
            // Two copies run, one each way, and a failure in either closes both channels.
            new AsyncCopyOp(accepted, channel()).start();
            new AsyncCopyOp(channel(), accepted).start();
          }
        });
      }
    });
  }

  private static Object lookup(Map map, String name) throws XMLConfigurationException
  {
    if(map.get(name) == null)
      throw new XMLConfigurationException("Undefined: " + name, null);
    return map.get(name);
  }

  public AsyncConcurrentSubChannelService getService(String name) throws XMLConfigurationException
  {
    return (AsyncConcurrentSubChannelService)lookup(services, name);
  }

  public AsyncChannelClient getClient(String name) throws XMLConfigurationException
  {
    return (AsyncChannelClient)lookup(clients, name);
  }

  public void start() throws IOException
  {
    // HashMap order, so services start in no particular order.
    for(Object service : services.values())
      ((AsyncConcurrentSubChannelService)service).start();
  }
}
