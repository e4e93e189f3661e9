/*
 * Hands out a new, uninitialized client on each createClient call.
 */
package async.channel;

public interface AsyncChannelClientFactory
{
  AsyncChannelClient createClient();
}
