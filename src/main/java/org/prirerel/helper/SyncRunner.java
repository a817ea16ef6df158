/*
 * Runs a callback on the main thread and blocks the calling thread until it finishes. On the main
 * thread itself the callback runs inline, and when no main Handler exists nothing runs.
 */
package org.prirerel.helper;

import android.os.Handler;

public class SyncRunner<T> {

	private final Source<T> source;
	private boolean done = false;
	
	public SyncRunner(Source<T> source){
		this.source = source;
	}
	
	public static interface Source<K> {
		
	}
	
	public static interface Callback {
		public void execute();
	}
	
	public static void runOnMainThread(Callback callback){
		new SyncRunner<Object>(null).postToMain(callback);
	}
	
	private void postToMain(final Callback callback){
		if(callback==null)
			return;
		
		Runnable run = new Runnable(){

			@Override
			public void run() {
				// The lock and done flag pair with waitUntilDone, so the waiting thread resumes
				// only after execute has returned.
				synchronized(SyncRunner.this){
					callback.execute();
					done = true;
					SyncRunner.this.notify();
				}
			}
			
		};
		Handler mainHandler = MainHandler.getMainHandler();
		if(mainHandler == null)
			return;
		// Posting and then waiting from the main thread would deadlock, because its looper could
		// never run the posted task.
		if (Thread.currentThread() != mainHandler.getLooper().getThread()) {
		    mainHandler.post(run);
		    waitUntilDone();
		}
		else {
		    run.run();
		}
	}
	
	// Blocks the calling thread until the posted callback has run.
	private void waitUntilDone(){
		synchronized(this){
			while(!done){
				try{
					wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
	
}
