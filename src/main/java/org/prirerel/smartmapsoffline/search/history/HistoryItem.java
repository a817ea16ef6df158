/*
 * Holds one ItemSearch row as public fields named after its columns, which HistoryDao copies to
 * and from.
 */
package org.prirerel.smartmapsoffline.search.history;

/**
 * Search history item
 */
public class HistoryItem {

	/**
	 * Filled only by fromCursor from _id; insert ignores it.
	 */
	public long rowId;
    public long modified;
    /**
     * These flags may be null; insert treats null as false.
     */
    public Boolean isPoi;

    public Boolean cityFilled;
    public Boolean streetFilled;
    public Boolean buildingFilled;
	public String mName;
    
    public long id1;
    public String title1;
    public double lon1;
    public double lat1;
    public String type1;
    
    public long id2;
    public String title2;
    public double lon2;
    public double lat2;
    public String type2;

    public long id3;
    public String title3;
    public double lon3;
    public double lat3;
    public String type3;

    public long id4;
    public String title4;
    public double lon4;
    public double lat4;
    public String type4;

}
