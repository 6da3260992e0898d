/*
 * Runs a background thread, started in the constructor, that calls checkStatus on each monitor in
 * the list, logs any exception, then waits up to delay seconds before the next pass. stop sets the
 * flag, releases the latch to cut the wait short, and joins the thread.
 */
package com.elverel.domain.caching.util.health;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthChecker<Item>
{
    private final Thread m_thread;
    private volatile boolean m_stop;
    private final CountDownLatch m_event;
    private final Logger m_log;

    public HealthChecker(final List<IMonitorState<Item>> list, final long delay)
    {
        m_stop = false;
        m_event =  new CountDownLatch(1);
        m_log = LoggerFactory.getLogger(HealthChecker.class);
        
        m_thread = new Thread(() -> {
        	while (!m_stop)
        	{
	            for (IMonitorState<Item> monitor : list)
	            {
	            	// Checked per monitor so stop does not wait for the rest of the pass.
	            	if (m_stop) { 
	            	    return;
	            	}
	            	
	            	try
	            	{
	            	    monitor.checkStatus();
	            	}
	            	catch (Exception e) {
	            	    m_log.error("Error checking status.", e);
	            	}
	            }

	            // Now sleep for the specified delay if we need to stop we will wake the sleep.
	            Uninterruptibles.awaitUninterruptibly(m_event, delay, TimeUnit.SECONDS);
        	}
        });
        
        m_thread.start();
    }
    
    public void stop()
    {
        m_stop = true;
        // Wakes the thread from its wait at once instead of after the full delay.
        m_event.countDown();
        Uninterruptibles.joinUninterruptibly(m_thread);
    }
}
