package com.bridato.snc.util;

import com.bridato.snc.log.Logger;

public final class ThreadUtils
{
	private static ThreadUtils instance;
    public static void sleep(final long milisec)
    {
    	if(instance==null)
    		instance = new ThreadUtils();
    	
    	instance.sleepNonStatic(milisec);
    }
    
	/**
	 * An interrupt ends the sleep early and is only logged. Callers cannot tell a full sleep from
	 * a shortened one.
	 */
	private void sleepNonStatic(final long milisec)
	{
	    try {
	        Thread.sleep(milisec);
	    } catch (InterruptedException e) {
	    	Logger.log("ThreadUtils.sleepNonStatic");
	    }
	}
    
    
}
