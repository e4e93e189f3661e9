package async.channel.websocket;

import async.channel.*;

import config.xml.*;

import java.util.*;

import org.w3c.dom.*;

/** WEBSOCKET is not built in: it would take the project past its size limit. */
public class AsyncWebsocketChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncConcurrentSubChannelService(null)
    {
      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        throw new XMLConfigurationException("WEBSOCKET is not built in", xml);
      }
    };
  }
}
