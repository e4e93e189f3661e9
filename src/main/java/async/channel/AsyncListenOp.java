package async.channel;

/** Completes once for each channel handed to it, with channel() set. */
public class AsyncListenOp extends AsyncOp
{
}
