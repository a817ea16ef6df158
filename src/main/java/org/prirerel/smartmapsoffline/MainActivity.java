package org.prirerel.smartmapsoffline;

import org.prirerel.smartmapsoffline.maps.BaseActivity;

/**
 * The map screen as opened below API 17; the same screen as BaseActivity.
 */
public class MainActivity extends BaseActivity {
}
