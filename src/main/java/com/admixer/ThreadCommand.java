/*
 * Each execute clears the cancel flag, takes a message id from BaseCommand and starts a new
 * thread. When handleCommand returns, the thread posts that id with this command to the shared
 * handler. handleMessage then calls Fire unless the command was cancelled in the meantime, and
 * passes other ids to BaseCommand.
 */
package com.admixer;

import android.os.Message;

/**
 * Runs handleCommand() on a worker thread, then completes on the thread of the shared handler.
 * A cancelled command never completes.
 */
abstract class ThreadCommand extends BaseCommand
{
    int threadPriority = Thread.NORM_PRIORITY;
    int threadMsgId = 0;
    volatile boolean isCanceled = false;

    public abstract void handleCommand();

    public void setThreadPriority(int priority)
    {
        threadPriority = priority;
    }

    @Override
    public void execute()
    {
        isCanceled = false;
        threadMsgId = getMessageId();

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    handleCommand();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    // A throw leaves errorCode at -1 unless handleCommand had already set a more
                    // specific code.
                    if (errorCode == 0)
                        errorCode = -1;
                }

                if (!isCanceled)
                    handler.sendMessage(handler.obtainMessage(threadMsgId, ThreadCommand.this));
            }
        };
        // Out-of-range priorities are skipped because Thread.setPriority throws for them.
        if (threadPriority >= Thread.MIN_PRIORITY && threadPriority <= Thread.MAX_PRIORITY)
            thread.setPriority(threadPriority);
        thread.start();
    }

    @Override
    public void cancel()
    {
        // The flag covers a thread that is still running or a message not yet handled, and
        // removeMessages drops a message still queued. Both are needed because a cancel can arrive
        // at either stage.
        isCanceled = true;
        handler.removeMessages(threadMsgId, this);
    }

    @Override
    protected void handleMessage(Message msg)
    {
        if (msg.what == threadMsgId)
        {
            if (!isCanceled)
                Fire();
        }
        else
        {
            super.handleMessage(msg);
        }
    }
}
