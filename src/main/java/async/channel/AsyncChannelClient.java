package async.channel;

import config.xml.*;

import java.util.*;

import org.w3c.dom.*;

public interface AsyncChannelClient
{
  void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException;

  /** Completes op with its channel set and 0, or with -1. */
  void connect(AsyncOp op);
}
