package org.prirerel.smartmapsoffline.maps;

import org.prirerel.smartmapsoffline.Poi;

public interface OnMapListener {
	/**
	 * Every caller passes the longitude first.
	 */
	public void selectPlace(String name, double lon, double lat);
	/**
	 * The history list passes null for city, street or building when that level is missing.
	 */
	public void selectPlaces(Poi poi, Poi city, Poi street, Poi building);
}
