/*
 * Defines asynchronous work. execute starts it, and the listener given to setOnCommandResult hears
 * when it ends. getErrorCode and getData then hold the outcome, and the tag is a label of the
 * caller's choosing.
 */
package com.admixer;

/**
 * A unit of work that reports its completion to one listener.
 */
interface Command
{
    interface OnCommandCompletedListener
    {
        void onCommandCompleted(Command command);
    }

    void execute();
    void cancel();
    Object getData();
    int getErrorCode();
    int getTag();
    void setData(Object data);
    void setOnCommandResult(OnCommandCompletedListener listener);
    void setTag(int tag);
}
