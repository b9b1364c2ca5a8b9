/*
 * Checks TaskPool and Task together: a pool with a fixed number of threads runs tasks, each task's
 * run is called again and again until terminate, and a task handed over while every thread is busy
 * waits for one. Latches with a 10-second limit keep each test from hanging while it watches
 * progress on other threads.
 */
package org.valtatec.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class TaskPoolTest
{
    /**
     * Counts preparation calls and counts down a latch on each run, so reaching zero proves run
     * repeated three times; fixedSleep spaces the runs 20 ms apart.
     */
    private static class CountingTask extends Task
    {
        final AtomicInteger preparations = new AtomicInteger();
        final CountDownLatch ranThrice = new CountDownLatch(3);
        
        public void preparation()
        {
            preparations.incrementAndGet();
        }
        
        public void run()
        {
            ranThrice.countDown();
            fixedSleep(20);
        }
    }
    
    private static void await(CountDownLatch latch) throws InterruptedException
    {
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }
    
    @Test
    public void taskRerunsUntilTerminatedAndNextWaitsForThread() throws Exception
    {
        TaskPool pool = new TaskPool(1);
        CountingTask first = new CountingTask();
        CountingTask second = new CountingTask();
        pool.execute(first);
        second.start(pool);
        await(first.ranThrice);
        // Both tasks were handed to the pool, so the count is 2 even though second has no thread
        // yet and has not been prepared.
        assertEquals(2, pool.getExecutionCount());
        assertEquals(0, second.preparations.get());
        
        // Terminating first frees the pool's only thread for second.
        first.terminate();
        await(second.ranThrice);
        // The one thread runs the second task, so the first's loop has ended.
        assertEquals(1, first.preparations.get());
        assertEquals(1, second.preparations.get());
        
        // Shutdown ends the running loop too.
        Thread thread = second.getAttachedThread();
        pool.shutdown();
        // The join is bounded, so a loop that ignores shutdown fails the next assertion instead of
        // hanging.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
    
    @Test
    public void wakeupInterruptsSleepButNotFixedSleep() throws Exception
    {
        // wakeup on a task inside Thread.sleep interrupts it, while fixedSleep runs its full time
        // anyway; the pool's two threads let both tasks run side by side.
        final CountDownLatch sleeping = new CountDownLatch(1);
        final CountDownLatch woken = new CountDownLatch(1);
        Task sleeper = new Task()
        {
            public void run()
            {
                sleeping.countDown();
                try
                {
                    Thread.sleep(60000);
                }
                catch (InterruptedException e)
                {
                    woken.countDown();
                }
            }
        };
        final CountDownLatch fixedStarted = new CountDownLatch(1);
        final CountDownLatch fixedDone = new CountDownLatch(1);
        final AtomicLong slept = new AtomicLong(-1);
        Task fixed = new Task()
        {
            public void run()
            {
                fixedStarted.countDown();
                long start = System.currentTimeMillis();
                fixedSleep(500);
                // compareAndSet keeps only the first run's duration, because run repeats until
                // terminate.
                slept.compareAndSet(-1, System.currentTimeMillis() - start);
                fixedDone.countDown();
            }
        };
        TaskPool pool = new TaskPool(2);
        pool.execute(sleeper);
        pool.execute(fixed);
        await(sleeping);
        sleeper.wakeup();
        await(woken);
        await(fixedStarted);
        fixed.wakeup();
        await(fixedDone);
        // 490 leaves 10 ms of slack under the 500 ms fixedSleep for clock granularity.
        assertTrue(slept.get() >= 490);
        
        sleeper.terminate();
        fixed.terminate();
        pool.shutdown();
    }
}
