/*
 * Hands out a new service on each call; Proxy then initializes and registers it.
 */
package async.channel;

public interface AsyncChannelServiceFactory
{
  AsyncConcurrentSubChannelService createService();
}
