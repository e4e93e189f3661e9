/*
 * Runs TLS through an SSLEngine over any AsyncChannel, driving handshake, read and write with one
 * step method that calls itself. step checks the engine's handshake status and the mode. It then
 * runs delegated tasks, wraps and writes a record, serves buffered plaintext, or reads and
 * unwraps. After each asynchronous write or read, then() calls step again until the op can
 * complete. netIn and appIn stay in write mode between steps, holding ciphertext not yet unwrapped
 * and plaintext not yet delivered.
 */
package async.channel.ssl;

import async.channel.*;

import config.xml.*;

import java.io.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

import org.w3c.dom.*;

/** TLS over another channel, the engine's delegated tasks on the executor. */
public class AsyncSSLChannel extends AsyncChannel
{
  private static final int HANDSHAKE = 0;
  private static final int READ = 1;
  private static final int WRITE = 2;

  private final SSLEngine engine;
  private final AsyncChannel channel;
  private final Executor executor;
  private final ByteBuffer netIn;
  private final ByteBuffer netOut;
  private final ByteBuffer appIn;

  AsyncSSLChannel(SSLContext context, boolean client, AsyncChannel channel, Executor executor)
  {
    engine = context.createSSLEngine();
    engine.setUseClientMode(client);
    this.channel = channel;
    this.executor = executor;
    // Sizes come from the session, so one full TLS record, and its plaintext, fit.
    netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    netOut = ByteBuffer.allocate(netIn.capacity());
    appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
  }

  static SSLContext globalContext(Element xml, Map<String, Object> props) throws XMLConfigurationException
  {
    SSLContext context = (SSLContext)props.get("_sslcontext");
    if(context == null)
      throw new XMLConfigurationException("SSL needs a <keystore>", xml);
    return context;
  }

  /** Completes op with 0 once the handshake is done, or with -1. */
  public void handshake(AsyncOp op)
  {
    try
    {
      engine.beginHandshake();
      step(op, HANDSHAKE);
    }
    catch(SSLException ssle)
    {
      op.complete(-1);
    }
  }

  public void read(AsyncOp op)
  {
    step(op, READ);
  }

  public void write(AsyncOp op)
  {
    step(op, WRITE);
  }

  public void close() throws IOException
  {
    channel.close();
  }

  private void step(final AsyncOp op, final int mode)
  {
    try
    {
      HandshakeStatus status = engine.getHandshakeStatus();
      if(status == HandshakeStatus.NEED_TASK)
      {
        // Delegated tasks can block, so they run on the executor, and step resumes there after the
        // last one.
        executor.execute(new Runnable()
        {
          public void run()
          {
            Runnable task;
            while((task = engine.getDelegatedTask()) != null)
              task.run();
            step(op, mode);
          }
        });
      }
      else if(status == HandshakeStatus.NEED_WRAP || mode == WRITE && op.buffer().hasRemaining())
      {
        // Clearing is allowed because step only comes back here after the previous record's write
        // has completed.
        netOut.clear();
        // Handshake messages are wrapped from an empty buffer; a write consumes op.buffer() one
        // record at a time until nothing remains.
        if(engine.wrap(mode == WRITE ? op.buffer() : ByteBuffer.allocate(0), netOut).getStatus() == Status.CLOSED)
        {
          op.complete(-1);
          return;
        }
        netOut.flip();
        channel.write(then(op, mode, netOut));
      }
      else if(mode == READ && appIn.position() > 0)
      {
        // Plaintext left from an earlier unwrap is delivered before any network read; e.g. 100
        // bytes pending and 30 free in op: 30 go out and 70 stay, compacted.
        appIn.flip();
        int count = op.put(appIn);
        appIn.compact();
        op.complete(count);
      }
      else if(status == HandshakeStatus.NEED_UNWRAP || mode == READ)
      {
        netIn.flip();
        Status result = engine.unwrap(netIn, appIn).getStatus();
        netIn.compact();
        // Underflow means netIn lacks a whole record, so more ciphertext is read in after the
        // compacted bytes; OK or overflow loops back into step.
        if(result == Status.CLOSED)
          op.complete(-1);
        else if(result == Status.BUFFER_UNDERFLOW)
          channel.read(then(op, mode, netIn));
        else
          step(op, mode);
      }
      else
      {
        // Reached when no handshake work is left and a write has no bytes remaining; READ never
        // gets here.
        op.complete(0);
      }
    }
    catch(SSLException ssle)
    {
      op.complete(-1);
    }
  }

  /**
   * Wraps a network buffer in an op whose completion resumes step with the same op and mode, or
   * fails that op with -1.
   */
  private AsyncOp then(final AsyncOp op, final int mode, ByteBuffer buffer)
  {
    return new AsyncOp(buffer)
    {
      public void complete(int result)
      {
        if(result < 0)
          op.complete(-1);
        else
          step(op, mode);
      }
    };
  }
}
