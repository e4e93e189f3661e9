package async.channel.util;

import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.ByteBuffer;

public abstract class AsyncTimeoutReadAndReplayOp extends AsyncTimeoutReadOp {
	
	protected AsyncChannel replayChannel = null;
	
	public AsyncTimeoutReadAndReplayOp(Runnable completeHandler,
			AsyncDispatcher executor, long timeoutMillis, AsyncChannel channel) {
		super(completeHandler, executor, timeoutMillis, channel);
	}

	public AsyncTimeoutReadAndReplayOp(Runnable completeHandler,
			AsyncDispatcher executor, long timeoutMillis, AsyncChannel channel,
			int bufferSize) {
		super(completeHandler, executor, timeoutMillis, channel, bufferSize);
	}

	/**
	 * Returns the channel that yields the read bytes first and then the rest
	 * of the stream.
	 * @return the channel that yields the read bytes first and then the rest
	 * of the stream, or null if the operation has not completed yet.
	 */
	public AsyncChannel getReplayChannel() {
		return replayChannel;
	}

	@Override
	public void complete(int result) {
		ByteBuffer inserted = readOp.buffer();
		// Flip a duplicate so the read buffer's own position and limit stay unchanged; the copy
		// shares the same bytes.
		inserted = inserted.duplicate();
		// Limit becomes the count of bytes read and position zero, so exactly the read bytes are
		// replayed.
		inserted.flip();
	
		replayChannel = new AsyncInsertChannel(executor(), channel, inserted);
		
		// The replay channel is set before this call, so anything it triggers already sees it
		// non-null.
		super.complete(result);
	}
}
