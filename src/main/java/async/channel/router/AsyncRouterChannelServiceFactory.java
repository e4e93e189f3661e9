/*
 * Builds a plain base service with no socket; only router clients feed it channels.
 */
package async.channel.router;

import async.channel.*;

public class AsyncRouterChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncConcurrentSubChannelService(null);
  }
}
