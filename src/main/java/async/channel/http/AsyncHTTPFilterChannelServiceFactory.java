/*
 * Builds an AsyncHTTPFilterChannelService with no accept callback for each requested service.
 */
package async.channel.http;

import async.channel.*;

public class AsyncHTTPFilterChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncConcurrentSubChannelService createService()
  {
    return new AsyncHTTPFilterChannelService(null);
  }
}
