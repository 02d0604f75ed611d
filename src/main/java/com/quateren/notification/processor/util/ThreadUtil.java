package com.quateren.notification.processor.util;

import com.quateren.notification.processor.MessageProcessor;
import com.quateren.thread.util.FlexiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tracks started FlexiThreads by runnable so a runnable resumes on the same thread, and can
 * monitor them.
 */
public class ThreadUtil {

	/**
	 * Set up in init as synchronized wrappers. The setters store whatever is passed, unwrapped.
	 */
	static List threadList;
	static GenericThreadPool threadPool;
	/**
	 * keep track of runnables and its corresponding threads.
	 * so that we could resume runnable on the same thread.
	 */
	static Map runnableThreadMap;
	
	static Logger logger = Logger.getLogger(ThreadUtil.class);
	static Thread monitorThread;
	
	static{
		// Runs init when the class loads, so the collections and thread pool exist before any
		// method is used.
		init();
	}
	
	/**
	 * monitor all threads and start any that was never started; a finished thread cannot be started again.
	 * @param intervalSeconds time interval in seconds
	 */
	public static void runMonitor(final int intervalSeconds){
		
		new Thread(){
			public void run(){
				// This loop never ends. Each call to runMonitor starts one more monitor thread,
				// and an interrupt is only logged.
				while( true ){
					logger.debug("START Monitoring Thread loop");
					FlexiThread flexiThread;
					//take status of all threads and make sure that they are running.
					for (int i=0; i< threadList.size(); i++ ) {
						flexiThread = (FlexiThread)threadList.get(i);
						keepRunning(flexiThread);
					}
					try {
						// Interval in milliseconds. For example, 30 seconds gives 30000.
						Thread.sleep((intervalSeconds*1000));
					} catch (InterruptedException e) {
						logger.error("InterruptedException occured",e);
					}
					logger.debug("END Monitoring Thread loop");
				}
			}
		}.start();
		
	}
	
	public static void keepRunning(FlexiThread flexiThread){
		if( flexiThread.getState() == Thread.State.NEW ){
			logger.debug("RESTARTING flexiThread::" + flexiThread.getName() + ":status:" + getStatus(flexiThread));
			flexiThread.start();
		}
		logThreadInfo(flexiThread);
	}

	/**
	 * log flexithread 
	 * @param flexiThread
	 */
	private static void logThreadInfo( FlexiThread flexiThread ){
		Runnable processor = flexiThread.getRunnable();
		if (processor instanceof MessageProcessor) {
			MessageProcessor messageProcessor = (MessageProcessor) processor;
			logger.debug("MONITORING flexiThread::"
					+ flexiThread.getName() + ":status:"
					+ getStatus(flexiThread) + ":state:"
					+ messageProcessor.getState());
		}else{
			logger.debug("MONITORING flexiThread::"
					+ flexiThread.getName() + ":status:"
					+ getStatus(flexiThread));
		}
	}
	
	/**
	 * logs the information about all threads.
	 */
	public static void log() {
		FlexiThread flexiThread;
		for (int i=0; i< threadList.size(); i++ ) {
			flexiThread = (FlexiThread)threadList.get(i);
			logThreadInfo(flexiThread);
		}
	}	

	public static String getStatus(FlexiThread flexiThread) {
		// Alive is checked first. "unknown" covers threads that are unstarted or finished and not
		// interrupted.
		if (flexiThread.isAlive())
			return "Alive";
		else if (flexiThread.isInterrupted())
			return "Interrupted";
		return "unknown";
	}

	public static Map getRunnableThreadMap() {
		return runnableThreadMap;
	}

	public static void setRunnableThreadMap(Map runnableThreadMap) {
		ThreadUtil.runnableThreadMap = runnableThreadMap;
	}

	public static List getThreadList() {
		return threadList;
	}

	public static void setThreadList(List threadList) {
		ThreadUtil.threadList = threadList;
	}
	
	public static void initThreadPool(){
		threadPool = new GenericThreadPool();
	}
	
	/**
	 * Null when the pool is missing or the borrow fails.
	 */
	public static FlexiThread borrowPooledThread(){
		if( threadPool==null ){
			return null;
		}
		return threadPool.borrowThread();
	}

	public static void returnPooledThread(FlexiThread thread){
		if( threadPool==null ){
			return;
		}
		threadPool.returnThread(thread);
	}

	/**
	 * Replaces the collections, so every thread tracked before is forgotten.
	 */
	public static synchronized void init() {
		threadList = Collections.synchronizedList(new ArrayList());
		runnableThreadMap = Collections.synchronizedMap(new HashMap());
		initThreadPool();
	}

	public static FlexiThread getRunningThread(Runnable runnable) {
		return (FlexiThread) runnableThreadMap.get(runnable);
	}

	/**
	 * run a thread.
	 * @param thread thread
	 */
	public static void run(FlexiThread thread) {
		// Adds on every call, so running the same runnable twice lists its thread twice.
		threadList.add(thread);
		runnableThreadMap.put(thread.getRunnable(), thread);
		// A live thread is not restarted. It only gets the runnable set by the caller.
		if (!thread.isAlive()) {
			thread.start();
		}
	}

	/**
	 * run runnable in seperate thread.
	 * @param runnable The object implementing runnable interface
	 */
	public static void run(Runnable runnable) {
		run(runnable, false);
	}

	public static void run(Runnable runnable, boolean usePool) {

		// A runnable seen before reuses its earlier thread, even when usePool is true, unless that
		// thread has finished: a finished thread cannot be started again.
		FlexiThread runnerThread = getRunningThread(runnable);

		// if thread doesnot exist then create a new thread and start its
		// execution
		if (runnerThread == null || runnerThread.getState() == Thread.State.TERMINATED) {
			if( usePool ){
				runnerThread = borrowPooledThread();
				if( runnerThread == null ){
					runnerThread = new FlexiThread();
				}
			}else{
				runnerThread = new FlexiThread();
			}
		}
		runnerThread.setRunnable(runnable);
		run(runnerThread);
	}

}
