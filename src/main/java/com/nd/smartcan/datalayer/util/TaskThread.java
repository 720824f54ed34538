/*
 * Runs named worker threads that take task maps from a queue and pass each one to a processor. A
 * hidden static TaskThread acts as the registry: create() returns the thread already registered
 * under a name or registers a new one, quit() removes it, and stopAll() wakes every registered
 * thread. Producers call addTask(), which fills incomingTasks under queueLock and signals; the
 * worker moves that batch into pendingTasks in pollTask(). Between passes the worker sleeps on
 * wakeCondition under signalLock for the foreground or background interval, until it is signalled.
 */
package com.nd.smartcan.datalayer.util;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.api2.ActionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskThread extends Thread {
	private static TaskThread instance;
	/**
	 * Used only on the registry instance, where it maps names to worker threads.
	 */
	private Map<String,TaskThread> threads;
	private String name;
	private boolean quit = false;
	final Lock signalLock = new ReentrantLock();
	final Lock queueLock = new ReentrantLock();
	final Condition wakeCondition = signalLock.newCondition();
	final Vector<Map<String,Object>> pendingTasks = new Vector<Map<String,Object>>();
	/**
	 * 未处理的任务队列
	 */
	Vector<Map<String,Object>> incomingTasks = new Vector<Map<String,Object>>();
	boolean stopped = false;
	/**
	 * Set by wake() under signalLock, so a wake during a pass is not lost.
	 */
	boolean woken = false;
	/**
	 * 循环处理任务的处理器
	 */	
	private ActionHandler processor;
    
    private ActionHandler finishCallback;
    private boolean quitOnFinished = false;	
	private int maxRetries = 0;	
	private int retryCount = 0;	
	boolean requiresNetwork;
	boolean requiresSdcard;
	int foregroundInterval;
	int backgroundInterval;
	Map<String,Object> defaultTask;
	
	private static TaskThread getInstance(){
		if (instance == null){
			instance = new TaskThread();
		}
		return instance;
	}
	
	/**
	 * An empty name gets a random "work_" name. The returned thread is not started here; the
	 * caller sets the processor and calls start().
	 */
	public static TaskThread create(String name){
		if (StringUtils.isEmpty(name)){
			name = "work_" + (int)(Math.random() * 10000);	
		}
		return getInstance().getOrCreateThread(name);
	}
	
	/**
	 * Only signals each thread and sets neither quit nor stopped, so each woken thread just runs
	 * another pass.
	 */
	public static void stopAll(){
		getInstance().wakeAllThreads();
	}
	
	/**
	 * The finish callback receives null before the flag is set. wake() then lets a sleeping worker
	 * reach the quit check at the top of its loop. Removing the name lets create() build a fresh
	 * thread under it.
	 */
	public void quit(){
		if (this.finishCallback!=null){
			this.finishCallback.handle(null);
		}
		this.quit = true;
		wake();
		getInstance().removeThread(this.name);
	}
	
    private TaskThread getOrCreateThread(String name){
    	if (this.threads == null){
    		this.threads = new HashMap<String,TaskThread>();
    	}
    	
    	synchronized (this.threads) {
    		TaskThread it = this.threads.get(name);
    		if (it == null){
    			it = new TaskThread();
    			it.name = name;
    			this.threads.put(name, it);
    		}
    		return it;
		}
    }
    
    private void removeThread(String name){
    	if (this.threads == null){
    		this.threads = new HashMap<String,TaskThread>();
    	}
    	synchronized (this.threads) {
    		threads.remove(name);
		}
    }
    
    private void wakeAllThreads(){
    	if (this.threads == null){
    		this.threads = new HashMap<String,TaskThread>();
    	}
    	synchronized (this.threads) {
    		for (TaskThread thread : threads.values()) {
    			Log2.warn(this.getClass(),"notify thread:" + thread.name);
				thread.wake();
			}

		}
    }
    
	@SuppressWarnings("unused")
	public void run(){
    	while(true){
    		boolean needWait = false;
    		if (this.quit){
    			return;
    		}
    		// A missing network or sdcard, or the stopped flag, skips tasks for this pass, but the
    		// pass still counts toward retries and still sleeps.
    		if (this.requiresNetwork){
    			if (!SdkEnvironment.isNetworkConnected()){
    				Log2.error(this.getClass(), "network not available, wait ");
    				needWait = true;
    			}
    		}
    		if (this.requiresSdcard){
    			if (!SdkEnvironment.isSdcardMounted()){
    				Log2.error(this.getClass(), "sdcard not available, wait ");
    				needWait = true;
    			}
    		}   
    		if (this.stopped){
    			needWait = true;
    		}
    		if (!needWait){
    			Map<String,Object> task = pollTask(); 
    			// With no queued task, the default task runs once, followed by any tasks that
    			// arrived meanwhile.
    			if (task == null){
    				task = this.defaultTask;
    			}
    			Object result = null;
    			while(task != null){ 				  				
    				result = this.processor.handle(task);
    				if (this.stopped){
    					break;
    				}
        			task = pollTask();  				
    			}
    			// Only the last result counts: when quitOnFinished is set, a non-null result ends
    			// the thread.
    			if (this.quitOnFinished && result != null){
        			Log2.warn(this.getClass(), "quitOnFinished");
    				quit();
    				return;
    			}
    		}			
    		// Every pass counts. For example, with maxRetries 3, passes one to three raise the
    		// count to 3, and the fourth pass quits after its work.
    		if (this.maxRetries > 0){
    			if (this.retryCount >= this.maxRetries){
    				Log2.warn(this.getClass(), "reach retry times : " + this.maxRetries);
    				quit();
    				return;
    			}else{
    				this.retryCount++;
    			}
    		}
    		    		
    		// A zero background interval defaults to sixty times the foreground one; for example,
    		// 5 gives 300 seconds.
    		if (this.backgroundInterval == 0){
    			this.backgroundInterval = this.foregroundInterval * 60;
    		}
    		
    		int sleepTime = SdkEnvironment.isAppInForeground() ? this.foregroundInterval : this.backgroundInterval;
    		
    		// signalLock is held only from the check below to the wait, so addTask() gets it as soon
    		// as the worker waits and its signal is not lost.
    		signalLock.lock();
			try {
		      // The wait is skipped when woken was set, or when tasks were queued during a pass
		      // that could run. A sleep time of 0 waits until signalled.
		      if (woken || !needWait && !incomingTasks.isEmpty()){
		    	  // woken or queued during the pass: the next pass runs at once
		      }else if (sleepTime == 0){
	               wakeCondition.await();
		      }else{
	              wakeCondition.await(sleepTime, TimeUnit.SECONDS);
		      }
	       } catch (InterruptedException e) {
	               Log2.error(this.getClass(), "InterruptedException");         
	       }			
	       // Cleared while the lock is held, so a wake that arrives after this point is kept for
	       // the next pass.
	       woken = false;
	       signalLock.unlock();
    	}
    }

    public void setProcessor(ActionHandler processor) {
        this.processor = processor;
    }

    /**
     * If signalLock cannot be taken within one second, nothing is set or signalled.
     */
    public void wake(){
    	try {
			// The worker holds signalLock only up to its wait. If it is mid-pass, woken makes it
			// skip its next wait.
			if (signalLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					Log2.error(this.getClass(), "notify");
					woken = true;
					wakeCondition.signal();
				} catch (Exception e) {
					Log2.error(this.getClass(), "InterruptedException");
				}finally{
					Log2.error(this.getClass(), "notifyMsg unlock");
					signalLock.unlock(); 
				}	
			}
		} catch (InterruptedException e) {
			Log2.debug(this.getClass(), "" + e.getMessage());
		}  
    }

    /**
     * Refills pendingTasks from incomingTasks only when pendingTasks is empty, trying queueLock
     * for 50 microseconds. If a producer holds the lock, this call returns null and the tasks wait
     * for a later call.
     */
    public Map<String,Object> pollTask() {

		if (this.pendingTasks.size() == 0) {
			try{
				if (queueLock.tryLock(50, TimeUnit.MICROSECONDS)){
					try {
						this.pendingTasks.addAll(incomingTasks);
						this.incomingTasks.clear();
					} catch (Exception e1) {
						Log2.debug(this.getClass(), "" + e1.getMessage());
					}finally{
						queueLock.unlock();	 
					}
				}
			}catch (Exception e2) {
				Log2.debug(this.getClass(), "" + e2.getMessage());
			}			
		}
		Map<String,Object> task = null;
		if (this.pendingTasks.size() != 0) {
			task = this.pendingTasks.firstElement();
			if (task != null) {	
    			try {
    	    		this.pendingTasks.remove(0);
				} catch (Exception e) {
					Log2.debug(this.getClass(), "" + e.getMessage());
				}
        	
			}
		}

		return task;
	}

	/**
	 * Blocks for queueLock and adds the task. It then signals a waiting worker if signalLock can
	 * be taken within one second, but it does not set woken.
	 */
	public void addTask(Map<String,Object> task){
		try {
			// Waits for queueLock, which pollTask holds only while it moves the queue over.
			queueLock.lock();
			try {
				this.incomingTasks.add(task);
			} catch (Exception e) {
				Log2.debug(this.getClass(), "" + e.getMessage());
			}finally{
				queueLock.unlock();	
			}
			if (signalLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					Log2.error(this.getClass(), "notify");
					wakeCondition.signal();
				} catch (Exception e) {
					Log2.error(this.getClass(), "InterruptedException");
				}finally{
					Log2.error(this.getClass(), "notifyMsg unlock");
					signalLock.unlock(); 
				}	
			}
		} catch (InterruptedException e) {
			Log2.debug(this.getClass(), "" + e.getMessage());
		}  

	}
	
}
