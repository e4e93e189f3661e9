/*
 * Echoes every connection from the lower service by copying the channel into itself. listen
 * returns null, so no route or service can stack on it.
 */
package async.channel.reflection;

import async.channel.*;
import async.channel.mulitplex.*;
import async.channel.util.*;

public class AsyncReflectionChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncMultiplexedChannelService(null)
    {
      protected boolean subChannelAccepted(AsyncChannel subChannel)
      {
        new AsyncCopyOp(subChannel, subChannel).start();
        return true;
      }

      public AsyncListenOp listen(Runnable onAccept, String binding)
      {
        return null;
      }
    };
  }
}
