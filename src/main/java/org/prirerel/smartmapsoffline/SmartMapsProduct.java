package org.prirerel.smartmapsoffline;

import java.util.Set;

import org.prirerel.billing.SkuDetails;

/**
 * Raw Comparable. compareTo throws ClassCastException for anything but a SmartMapsProduct.
 */
public final class SmartMapsProduct implements Comparable {
    public SkuDetails info;

    public String productId;
    public String name;
    public String category;
    public String version;
    public int counter;
    public String filename;
    public String imageUrl;
    public String url;
    public String region;
    public String thumbnailUrl;
    public float sizeMb;
    public long fileSize;
    public long lastUpdated;
    public String checksum;
    public String[] languages;
    public Set<String> tags;
    public boolean featured;

    public ProductState state;

    public long downloadedBytes;
    public boolean downloaded;
    public long downloadId;
    public boolean selected;
    public boolean paid;
    public boolean updateAvailable;
    public String parentId;
    public String path;

    /**
     * Orders by counter ascending, using comparisons rather than subtraction, so large counters
     * cannot overflow. Ties use the billing titles only when both have info, otherwise name,
     * case-insensitive. A null name then throws.
     */
    public int compareByCounterAndTitle(SmartMapsProduct other) {
        if (counter < other.counter) {
            return -1;
        }

        if (counter > other.counter) {
            return 1;
        }

        if (info != null && other.info != null) {
            return info.getTitle().compareToIgnoreCase(other.info.getTitle());
        }

        return name.compareToIgnoreCase(other.name);
    }

    public enum ProductState {
        SmartMapsProduct_State_Unspecified,
        SmartMapsProduct_State_Download_Pending,
        SmartMapsProduct_State_Downloading,
        SmartMapsProduct_State_Download_Failed,
        SmartMapsProduct_State_Downloaded,
        SmartMapsProduct_State_Extracting,
        SmartMapsProduct_State_Update_Available,
        SmartMapsProduct_State_Not_Downloadable
    }

    public SmartMapsProduct() {
        info = null;
        productId = null;
        name = null;
        category = null;
        version = null;
        counter = 0;
        filename = null;
        imageUrl = null;
        url = null;
        region = null;
        thumbnailUrl = null;
        sizeMb = 0;
        fileSize = 0;
        lastUpdated = 0;
        checksum = null;
        languages = null;
        tags = null;
        featured = false;
        // state starts null, not SmartMapsProduct_State_Unspecified.
        state = null;
        downloadedBytes = 0;
        downloaded = false;
        // -1 means no download id has been assigned.
        downloadId = -1;
        selected = false;
        paid = false;
        updateAvailable = false;
        parentId = null;
        path = null;
    }

    @Override
    public int compareTo(Object other) {
        return compareByCounterAndTitle((SmartMapsProduct)other);
    }
}
