package com.elverel.domain.caching.util.health;

public interface IMonitorState<Item>
{
    /**
     * If true then the service is currently online.
     * 
     * @return True if the service is online false otherwise.
     */
    boolean isOnline();
    
    Item get();
    
    /**
     * Refreshes the state that isOnline reports.
     */
    void checkStatus();
}
