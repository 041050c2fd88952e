/*
 * A first-in first-out queue guarded by the instance monitor. add appends and wakes waiters. take
 * blocks until an item exists, then removes the oldest. takeLastInsertAndFlush returns the newest
 * item and discards all of them, or returns null when the queue is empty.
 */
package com.renvorio.mdcoder.util;

import java.util.Vector;

public class SynchronizedQueue {
	public Vector<Object> items=new Vector<Object>();
	
	public synchronized void add(Object object){
        items.add(object);
        notifyAll(); //poke any waiting threads.
    }
	
	public synchronized Object take(){
		//wait until there is an object in the queue
	    while(items.size()==0){
	  	    try{
	            wait();
	        }catch(InterruptedException e){
	        	e.printStackTrace();
	        }
	    }
	    
	    Object returnObject=items.elementAt(0);
	    items.removeElementAt(0);
	    
	    notifyAll();
	    
	    return returnObject;
	}
	
	public synchronized Object takeLastInsertAndFlush(){
		if(items.size()==0)
			return null;
			
		Object returnObject=items.elementAt(items.size()-1);
	    items.removeAllElements();
	    
	    notifyAll();
	    
	    return returnObject;
	}
}
