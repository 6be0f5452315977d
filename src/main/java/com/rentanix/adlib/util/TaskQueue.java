/*
 * A process-wide singleton that keeps waiting runnables in pending and started ones in running;
 * startNext moves the head of pending into running and starts it on a new thread.
 */
package com.rentanix.adlib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TaskQueue {

    private static TaskQueue instance = null;
    
    // Tasks end on their own threads while others are enqueued, so both lists are synchronized.
    List<Runnable> running = Collections.synchronizedList(new ArrayList<Runnable>());
    List<Runnable> pending = Collections.synchronizedList(new ArrayList<Runnable>());

    public static TaskQueue getInstance() {
    	
    	if (instance == null) {
    		instance = new TaskQueue();
    		return instance;
    	} else {
    		return instance;
    	}
    	
    }
    
    /**
     * Holds the pending lock so that checking, reading and removing the head happen as one step;
     * an empty list returns at once, and an OutOfMemoryError takes the runnable back out of
     * running.
     */
    final void startNext() {
        Runnable r = null;
        
        synchronized (pending) {
            try {
                if (pending.isEmpty()) return;
                
                r = pending.get(0);
                
            } catch (Exception e) {
            	return;
            } catch (OutOfMemoryError e) {
            	running.remove(r);
            	return;
            }
            
            try {
                pending.remove(0);

                if (r != null) {
                    running.add(r);
                    new Thread(r).start();
                }
            } catch (Exception e) {
            	return;
            } catch (OutOfMemoryError e) {
            	running.remove(r);
            	return;
            }
        }
    }

}
