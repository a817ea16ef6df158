/*
 * Static shortcut to the main-thread Handler held by AppSession.
 */
package org.prirerel.helper;

import android.os.Handler;

import org.prirerel.AppSession;

public class MainHandler {

	public static Handler getMainHandler(){
		return AppSession.getMainHandler();
	}
	
}
