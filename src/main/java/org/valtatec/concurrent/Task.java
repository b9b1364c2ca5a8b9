/*
 * Base for work that a TaskPool runs repeatedly. start hands the task to a pool, which clears
 * terminated and wraps it in a TaskThread; that thread calls run in a loop until terminated is
 * set. terminate sets the flag, interrupts the attached thread to cut short any sleep, and
 * unregisters the task from its pool. The flag and thread fields are volatile because they are
 * written and read from different threads.
 */
package org.valtatec.concurrent;

public abstract class Task implements Runnable {
	private volatile boolean terminated;
	private volatile Thread attachedThread;
	private int sleepId = -1;
	
	private TaskPool executor;

	public Task() {
		terminated = true;
	}
	
	public void wakeup() {
		if(attachedThread != null) {
			attachedThread.interrupt();
		}
	}
	
    public void fixedSleep(long msec) {
    	long starttime = System.currentTimeMillis();
    	long endtime = starttime;
    	
    	// The loop ends once elapsed time is within 10 ms of msec; interrupts are swallowed, so a
    	// wakeup at 30 ms of a 100 ms sleep just sleeps the remaining 70 ms.
    	while(((endtime - starttime) - msec + 10) < 0) {
	        try {
	        	Thread.sleep(msec - (endtime - starttime));
	        } catch(InterruptedException e) {
	        }
	        endtime = System.currentTimeMillis();
    	}
    }
	
	public void preparation() {};

	public void start(TaskPool executor) {
		try {
			executor.start(this);
		} finally {
			this.executor = executor;
		}
	}
	
	public void terminate() {
		setTerminated(true);
		wakeup();
		if(this.executor != null) this.executor.remove(this);
		this.executor = null;
	}
	
	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}
	
	public Thread getAttachedThread() {
		return attachedThread;
	}

	public void setAttachedThread(Thread attachedThread) {
		this.attachedThread = attachedThread;
	}
}
