package org.prirerel.smartmapsoffline.map;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Sets the screen brightness of the map screen's window: 0 is darkest, 1 brightest, a negative
 * value gives the system's setting back.
 */
public class BrightnessController {

    private static WeakReference<Activity> activity = new WeakReference<>(null);

    public static void setActivity(Activity current) {
        activity = new WeakReference<>(current);
    }

    public static void setBrightness(float brightness) {
        Activity current = activity.get();
        if (current == null) {
            return;
        }
        WindowManager.LayoutParams attributes = current.getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        current.getWindow().setAttributes(attributes);
    }
}
