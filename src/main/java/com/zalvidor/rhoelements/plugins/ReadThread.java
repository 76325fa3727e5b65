package com.zalvidor.rhoelements.plugins;

import android.util.Log;

/*
 * Background thread that waits until it is notified and then fires the MPM event.
*/

class ReadThread extends Thread implements Runnable {
	
	private MPM mpm = null;
	private Object waitObject = new Object();
	public boolean stopReaderThread = false;
	private boolean pending = false;
	
	public ReadThread(MPM mpmobject)
	{   
	    mpm = mpmobject;
	}

    public void run() 
    {
    	while(stopReaderThread == false)
    	{
    		// Wait until notifyReaderThread is called
    		synchronized(waitObject)
    		{
    			try
    			{
	    			Log.d("MOTO_MPM_PLUGIN", "ReaderThread waiting...");
	    			while (!pending)
	    				waitObject.wait();
	    			pending = false;
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
    		}
    		
    		Log.d("MOTO_MPM_PLUGIN", "ReaderThread firing...");
    		
    		// Check to see if we are to exit
    		if (stopReaderThread)
    			continue;  // Loop will exit
    		
    		// Setting stopReaderThread before notifying makes the loop exit without firing.
    		mpm.fireEvent();
    		
    		if (MPM.StopthreadAfterFiringEvent)
    		{
    			// Clearing the shared flag limits the stop to this single firing.
    			MPM.StopthreadAfterFiringEvent = false;
    			stopReaderThread = true;
    		}
    	}
    	Log.d("MOTO_MPM_PLUGIN", "ReaderThread EXITED !!!!!!!!!!!!");
    }
    
    public void notifyReaderThread()
    {
    	synchronized(waitObject)
        {
    	    // A call made while the reader is firing stays pending, so the reader fires again.
    	    pending = true;
    	    waitObject.notify();
    	}
    }
}
