/*
 * Base for commands that report completion to a weakly held listener and receive Android Message
 * callbacks routed back through one shared static Handler.
 */
package com.admixer;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

abstract class BaseCommand implements Command
{
    protected int errorCode = 0;
    protected Object data = null;
    protected WeakReference<OnCommandCompletedListener> onCommandCompletedListener;
    protected int tag = 0;
        
    static int messageSerial = 1;
    /**
     * Created when the class loads, so it is bound to that thread's Looper; every message posted
     * to it must carry its BaseCommand in obj, or the cast fails.
     */
    static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            BaseCommand sender = (BaseCommand)msg.obj;
            sender.handleMessage(msg);
        }
    };
    
    protected int getMessageId()
    {
        // The class-level lock keeps ids unique across instances; ids start at 1 and count up.
        synchronized(BaseCommand.class)
        {
            return messageSerial++;
        }
    }
    
    protected void handleMessage(Message msg)
    {
    }
    
    public void Fire()
    {
        // Nothing happens if no listener was set or it has been garbage-collected.
        if (onCommandCompletedListener == null)
            return;
        
        OnCommandCompletedListener listener = onCommandCompletedListener.get();
        if (listener != null)
            listener.onCommandCompleted(this);
    }
    
    @Override
    public Object getData()
    {
        return data;
    }
    
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
    
    @Override
    public int getTag()
    {
        return tag;
    }

    @Override
    public void setData(Object data)
    {
        this.data = data;
    }

    @Override
    public void setOnCommandResult(OnCommandCompletedListener listener)
    {
        this.onCommandCompletedListener = new WeakReference<OnCommandCompletedListener>(listener);
    }
    
    @Override
    public void setTag(int tag)
    {
        this.tag = tag;
    }
}
