/*
 * Serializable record of a point-of-interest category: id, icon name, title.
 */
package org.prirerel.smartmapsoffline;

import java.io.Serializable;

public class PoiCategory implements Serializable {
    public int id;
    public String iconName;
    public String title;
}
