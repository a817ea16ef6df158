/*
 * Looks up a string resource, returning null instead when the context or the view is null.
 */
package org.prirerel.resources;

import android.content.Context;
import android.view.View;

public class StringResources {

	public static String getString(Context ctx, View caller, int resid) {
		if (ctx != null && caller != null) {
			return ctx.getString(resid);
		}
		return null;
	}
}
