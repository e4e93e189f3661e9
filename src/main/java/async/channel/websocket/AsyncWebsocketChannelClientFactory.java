package async.channel.websocket;

import async.channel.*;

import config.xml.*;

import java.util.*;

import org.w3c.dom.*;

/** WEBSOCKET-CLIENT is not built in: it would take the project past its size limit. */
public class AsyncWebsocketChannelClientFactory implements AsyncChannelClientFactory
{
  public AsyncChannelClient createClient()
  {
    return new AsyncChannelClient()
    {
      public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
      {
        throw new XMLConfigurationException("WEBSOCKET-CLIENT is not built in", xml);
      }

      public void connect(AsyncOp op)
      {
        op.complete(-1);
      }
    };
  }
}
