/*
 * Sorts each accepted sub-channel into plain HTTP or websocket by reading the start of its data,
 * then offers it to the listener registered for the matching binding. subChannelAccepted creates a
 * ReadHeaderOp per sub-channel and keeps it in readers; the op is built with the service's
 * dispatcher, header timeout and size limit, and its parseBuffer records the verdict. On
 * completion, onReadHeaderComplete removes the op, picks a binding from its flags and hands over
 * the op's replay channel, closing it if no listener takes it. listen accepts only the HTTP, alias
 * http, websocket and null bindings, and initialize reads the timeout and size settings from XML.
 */
package async.channel.http;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncHTTPFilterChannelService 
  extends AsyncMultiplexedChannelService
{
  private static final Logger log = Logger.getLogger(AsyncHTTPFilterChannelService.class.getName());

  /**
   * "*" is the HTTP binding and "http" is mapped to it by listen; "websocket" is picked for
   * upgrade requests.
   */
  private static final String HTTP_BINDING = "*";
  private static final String ALT_HTTP_BINDING = "http";
  private static final String WEBSOCKET_BINDING = "websocket";
  /**
   * A minimum of 0 turns off the early non-HTTP decision in parseBuffer; the timeout and header
   * size are passed to each ReadHeaderOp's superclass.
   */
  private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;
  private static final long DEFAULT_READHEADER_TIMEOUT = 30000;
  private static final int DEFAULT_MAX_HEADER_SIZE = 8192;
  
  private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;
  private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;
  private int maxHeaderSize = DEFAULT_MAX_HEADER_SIZE;
  
  /**
   * Ops still reading; each is added in subChannelAccepted and removed in onReadHeaderComplete.
   */
  private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();
  
  public AsyncHTTPFilterChannelService(Runnable onAccept)
  {
    super(onAccept);
  }
  
  
  
  private synchronized void onReadHeaderComplete(ReadHeaderOp op)
  {
    readers.remove(op);
    
    // When parseBuffer set neither flag, binding stays null and the channel is offered under a
    // null binding, a value listen also accepts.
    String binding = null;
    if(op.isHttp())
    {
      binding = HTTP_BINDING;
    }
    else if(op.isWebsocket())
    {
      binding = WEBSOCKET_BINDING;
    }
    log.log(Level.FINE, "selected binding: {0}", binding);
    
    // Map to our listeners
    if(addAcceptedToListener(binding, op.getReplayChannel(), null) == false)
    {
      log.finer("no listener for selected binding");
      try
      {
        op.getReplayChannel().close();
      }
      catch(IOException ioe)
      {
        log.log(Level.FINER, "{0}", ioe.toString());
      }
    }
  }
  
  protected boolean subChannelAccepted(AsyncChannel subChannel)
  {
    // The op is added to readers before start, so it is already tracked when its completion
    // removes it.
    ReadHeaderOp op = new ReadHeaderOp(subChannel);
    
    if(readers.add(op) == true)
    {
      op.start();
      return true;
    }
    else
    {
      return false;
    }
  }

  public AsyncListenOp listen(Runnable onAccept, String binding)
  {
    // For example, "http" becomes "*" and is accepted, "websocket" and null pass unchanged, and
    // "ftp" returns null.
    if(binding != null
       && binding.equals(ALT_HTTP_BINDING))
    {
      binding = HTTP_BINDING;
    }
    
    if(binding == null
       || binding.equals(HTTP_BINDING)
       || binding.equals(WEBSOCKET_BINDING))
    {
      return new AsyncConcurrentSubChannelService.ListenOp(onAccept, binding);
    }
    else
    { // we don't support any other bindings
      return null;
    }
  }
  
  
  public void initialize(Element xml, Map<String, Object> props) throws XMLConfigurationException
  {
    super.initialize(xml, props);
    
    // Each optional element overrides its default, for example a timeout of "15000" is used while
    // "30s" logs and throws XMLConfigurationException; ops created after this pick up the new
    // values in their constructor.
    String timeout = XMLConfigurationUtils.getUniqueElementText(xml, "timeout");
    if(timeout != null) 
    {
      try
      {
        readHeaderTimeout = Long.parseLong(timeout);
      }
      catch(NumberFormatException e)
      {
        log.log(Level.INFO, "Invalid timeout value: {0}", timeout);
        throw new XMLConfigurationException("Invalid timeout value: " + timeout, xml);
      }
    }
    String minBytes = XMLConfigurationUtils.getUniqueElementText(xml, "minBytes");
    if(minBytes != null)
    {
      try
      {
        minRequestLineBytes = Integer.parseInt(minBytes);
      }
      catch(NumberFormatException e)
      {
        log.log(Level.INFO, "Invalid minBytes value: {0}", minBytes);
        throw new XMLConfigurationException("Invalid minBytes value: " + minBytes, xml);
      }
    }
    String maxHeaderSizeStr = XMLConfigurationUtils.getUniqueElementText(xml, "maxHeaderSize");
    if(maxHeaderSizeStr != null)
    {
      try
      {
        maxHeaderSize = Integer.parseInt(maxHeaderSizeStr);
      }
      catch(NumberFormatException e)
      {
        log.log(Level.INFO, "Invalid maxHeaderSize value: {0}", maxHeaderSizeStr);
        throw new XMLConfigurationException("Invalid maxHeaderSize value: " + maxHeaderSizeStr, xml);
      }
    }
  }
  
  public String toString()
  {
    // For example, a subService printing as tcp with subBinding 443 gives "tcp:443 <- HTTPFilter".
    return subService + (subBinding != null ? ":" + subBinding : "")
      + " <- HTTPFilter";
  }

  
  
  
  /**
   * An async op that reads the start of the data on a sub-channel to 
   * decide whether it carries an HTTP or websocket request, and then 
   * calls <code>onReadHeaderComplete</code> on the service.
   */
  class ReadHeaderOp 
    extends AsyncTimeoutReadAndReplayOp
    implements Runnable
  {
    /**
     * ASCII decoding turns bytes above 127 into replacement characters, which cannot match the
     * request-line pattern.
     */
    private final Charset charset = Charset.forName("ASCII");
    private boolean isHttp = false;
    private boolean isWebsocket = false;
    
    ReadHeaderOp(AsyncChannel subChannel)
    {
      // The timeout and size limit are copied from the service when the op is built, so a later
      // initialize does not change ops already running.
      super(null, AsyncHTTPFilterChannelService.this.dispatcher,
            AsyncHTTPFilterChannelService.this.readHeaderTimeout, subChannel,
            AsyncHTTPFilterChannelService.this.maxHeaderSize);
      completion(this);                //call this class's run() on completion
    }

    private boolean isHttp()
    {
      return isHttp;
    }
    
    private boolean isWebsocket()
    {
      return isWebsocket;
    }
    
    /**
     * Throws a BufferUnderflowException if we want to keep trying 
     * to read more; otherwise records whether the data read so far 
     * is an HTTP or websocket request.
     */
    protected void parseBuffer(ByteBuffer  buf) throws BufferUnderflowException
    {
      // Splitting on single whitespace characters means "GET /x HTTP/1.1\r\nHost: a" gives GET,
      // /x, HTTP/1.1, then an empty term between \r and \n; decode advances the position but
      // leaves the limit used below.
      String data = charset.decode(buf).toString();
      String[] terms = data.split("\\s");
      
      // Once the third term looks like HTTP/d.d, websocket wins if the exact text "Upgrade:
      // websocket" appears after the first character, otherwise HTTP needs the blank line ending
      // the headers; a request line with unfinished headers falls through to the size check.
      if(terms.length >= 3
          && terms[2].matches("HTTP/\\d\\.\\d"))
      { // found request line
        if(data.indexOf("Upgrade: websocket") > 0)
        { //TODO currently we don't support the Sec-WebSocket-Extensions and Sec-WebSocket-Protocol 
          //headers so don't send them back on the response, and proxy might be confused upstream.
          isWebsocket = true;
          return;
        }
        if(data.indexOf("\r\n\r\n") > 0)
        {
          log.log(Level.FINER, "HTTP request: {0} {1} {2}", terms);
          isHttp = true;
          return;
        }
      }
      else if(minRequestLineBytes > 0 && buf.limit() > minRequestLineBytes)
      { // there was no HTTP header there in the first place
        log.finest("no HTTP header found: no match after min # bytes");
        isHttp = false;
        return;
      }
      else if(terms.length > 3 || data.indexOf('\n') >= 0)
      { // cannot match /\S+\s\S+\s\S+\r\n/
        log.finest("no HTTP header found: failed request line match");
        isHttp = false;
        return;
      }
      
      // maybe
      if(buf.limit() < buf.capacity())
      {
        throw new BufferUnderflowException();
      }
      else
      {
        log.log(Level.WARNING, "HTTP request header exceeded max size of {0} bytes", buf.capacity());
      }
    }
    
    /**
     * Completion callback: hands this op to the enclosing service's synchronized
     * onReadHeaderComplete.
     */
    public void run()
    {
      onReadHeaderComplete(this);
    }
  }
}
