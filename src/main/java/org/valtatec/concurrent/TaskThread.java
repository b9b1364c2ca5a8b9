package org.valtatec.concurrent;

public class TaskThread implements Runnable {
	private Task task;
	private Thread threadMe;
	
	public TaskThread(Task task) {
		this.task = task;
	}
	
	public void stop() {
		task.terminate();
	}

	/**
	 * Reruns task.run on the pool thread until it is terminated. Exceptions are printed and the
	 * loop continues.
	 */
	public void run() {
		threadMe = Thread.currentThread();
		// Attached so that wakeup can interrupt this thread.
		task.setAttachedThread(threadMe);

		task.preparation();
		
		while(!task.isTerminated()) {
			try {
				task.run();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Detached, so a later wakeup does not interrupt the next task on this pool thread.
		task.setAttachedThread(null);
	}
}
