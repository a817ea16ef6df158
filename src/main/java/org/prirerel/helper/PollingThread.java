/*
 * Polls a task on its own thread: each round calls doWork if the task reports work, otherwise
 * doIdle, then sleeps for the interval.
 */
package org.prirerel.helper;

public class PollingThread extends Thread {

	public static interface PollTask{
		public boolean hasWork();
		public boolean doWork();
		public boolean doIdle();
	}

	private final PollTask task;
	private final long interval;
	/**
	 * Volatile, so a setFinished call from another thread is seen at the loop's next check.
	 */
	private volatile boolean finished = false;
	
	public PollingThread(PollTask task, long interval){
		this.task = task;
		this.interval = interval;
	}
	
	public void setFinished(boolean finished){
		this.finished = finished;
	}
	
	public boolean isFinished(){
		return finished;
	}
	
	public void run(){
		boolean cont = true;
		while(!finished && cont){
			if(task.hasWork())
				cont = task.doWork();
			else
				cont = task.doIdle();
			
			if(cont){
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Also set when a task call returned false, so isFinished reports the end in both cases.
		finished = true;
	}
}
