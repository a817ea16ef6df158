/*
 * A serializable record of a point: type, title, coordinates and id, plus a distance value that
 * list adapters display.
 */
package org.prirerel.smartmapsoffline;

import java.io.Serializable;

public class Poi implements Serializable{

    public String type;
    public String title;
    public double latitude;
    public double longitude;
    public long id;

    public double distance;
}
