/*
 * A plain data holder for one saved place: title, longitude, latitude, code, created text and
 * colour, each stored by Gson under the short JSON key in its annotation. Equality looks only at
 * the created string.
 */
package org.prirerel.smartmapsoffline;

import com.google.gson.annotations.SerializedName;

public class FavoriteItem {
    @SerializedName("El")
    private String title;

    @SerializedName("En")
    private double longitude;

    @SerializedName("Em")
    private double latitude;

    @SerializedName("Ek")
    private String code;

    @SerializedName("Eo")
    private String created;

    @SerializedName("Ep")
    private int color;

    public String getTitle() {
        return title;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCreated() {
        return created;
    }

    public int getColor() {
        return color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)  return  true;

        if (other == null) return false;

        // Using getClass rather than instanceof means a subclass instance never equals a
        // FavoriteItem.
        if (getClass() != other.getClass()) return false;
        FavoriteItem that = (FavoriteItem) other;
        // Equality rests on created alone. Two items with different titles or coordinates but the
        // same created text are equal, so List.contains or remove treats them as one entry.
        if (!(this.created.equals(that.created)))  return false;

        return true;
    }
}
