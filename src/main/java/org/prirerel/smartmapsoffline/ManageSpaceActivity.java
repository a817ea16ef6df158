/*
 * Activity that finishes itself inside onCreate, so launching it closes it without ever setting a
 * content view.
 */
package org.prirerel.smartmapsoffline;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //end the activity
        finish();

    }



}
