package org.prirerel.smartmapsoffline;

import java.io.Serializable;

/**
 * Serializable record of an id, a file name and a title.
 */
public class MapFile2 implements Serializable {
    public int id;
    public String fileName;
    public String title;
}
