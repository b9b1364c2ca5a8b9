/*
 * Fixed-size pool for Task objects. Each started task is wrapped in a TaskThread and submitted to
 * a ThreadPoolExecutor whose core and maximum sizes and queue capacity all equal maxTask. A
 * TaskThread loops until its task terminates, so each running task holds a worker; extra tasks
 * wait in the queue, and once the queue is full the executor's default policy rejects new
 * submissions.
 */
package org.valtatec.concurrent;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskPool {
    private ThreadPoolExecutor threadPool;
    private BlockingQueue<Runnable> threadQueue;
    // The TaskThread wrapper of each started Task, for remove and shutdown.
    private Map<Task, TaskThread> taskThreads = new ConcurrentHashMap<Task, TaskThread>();

    public TaskPool(int maxTask) {
    	threadQueue = new ArrayBlockingQueue<Runnable>(maxTask);
    	threadPool = new ThreadPoolExecutor(maxTask, maxTask, 1000l, TimeUnit.SECONDS, threadQueue);
    }
    
    // 스레드를 추가
    public void execute(Task task) {
    	task.start(this);
    }

    public void start(Task task) {
    	task.setTerminated(false);
    	TaskThread taskThread = new TaskThread(task);
    	taskThreads.put(task, taskThread);
    	threadPool.execute(taskThread);
    }

    // 스레드를 쓰레드 풀에서 제거
    public void remove(Task task) {
        // This only dequeues a task that has not started yet; a running task returns false here
        // and ends through its terminated flag instead.
        threadPool.remove(taskThreads.remove(task));
    }

    // 쓰레드 풀 종료
    public void shutdown() {
        threadPool.shutdownNow();
        // Each stop calls terminate, which removes the entry from this map during iteration;
        // ConcurrentHashMap iterators tolerate that.
        for(TaskThread taskThread: taskThreads.values()) {
        	taskThread.stop();
        }
        for(Runnable r: threadQueue) {
        	if(r instanceof Task) {
        		((Task)r).terminate();
        	}
        	r.notify();
        }
        threadQueue.clear();
    }

    public int getExecutionCount() {
        // This is the executor's approximate total of tasks ever scheduled, not the number
        // currently running.
        return (int)threadPool.getTaskCount();
    }
}
