/*
 * Converts dp to pixels by scaling with densityDpi/160, so 10 dp at 480 dpi gives 30 px.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;

public class DensityUtils {


    public static float dpToPx(float dp, Context context){
        return dp * ( context.getResources().getDisplayMetrics().densityDpi / 160f );
    }

}
