package org.prirerel.interaction;

/**
 * Told about each user action, e.g. a keystroke in a search box.
 */
public interface InteractionListener {
	void onUserInteraction();
}
