package org.prirerel;

import android.os.Handler;
import android.os.Looper;

import org.prirerel.interaction.InteractionListener;

/**
 * Process-wide session holder: the main-thread handler and the listener told about user activity.
 */
public class AppSession {

	private static Handler mainHandler;
	private static InteractionListener interactionListener;

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null && Looper.getMainLooper() != null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * Null until a screen registers itself.
	 */
	public static InteractionListener getInteractionListener() {
		return interactionListener;
	}

	public static void setInteractionListener(InteractionListener listener) {
		interactionListener = listener;
	}
}
