/*
 * A mutable record of one downloadable map product: catalogue details, an optional billing entry
 * in info, and download progress and state fields that callers write directly. Products sort by
 * groupIndex and then by title, so a sorted list groups entries before ordering them
 * alphabetically.
 */
package org.prirerel.smartmapsoffline;

import java.util.Set;

import org.prirerel.billing.SkuDetails;

public final class SmartMapsProduct implements Comparable {
    public SkuDetails info;

    public String productId;
    public String name;
    public String category;
    public String subfolder;
    public int groupIndex;
    public String filename;
    public String zipFilename;
    public String url;
    public String region;
    public String thumbnailUrl;
    public float version;
    public long fileSize;
    public long zipSize;
    public String checksum;
    public String[] languages;
    public Set<String> tags;
    public boolean featured;

    /**
     * state starts null rather than SmartMapsProduct_State_Unspecified, so readers must handle a
     * null state.
     */
    public ProductState state;

    public long downloadedBytes;
    public boolean cancelled;
    public long downloadId;
    public boolean atUserLocation;
    public boolean hasSubMaps;
    public boolean isFolder;
    public String nameRu;
    public String nameUk;

    /**
     * Orders by group index ascending, using comparisons rather than subtraction, so large indexes
     * cannot overflow. Ties use the billing titles only when both have info, otherwise name,
     * case-insensitive. A null name then throws.
     */
    public int compareByGroupAndTitle(SmartMapsProduct other) {
        // For example, groupIndex 1 against 2 returns -1 before any title is read. With equal
        // groups of 3, the names 'alps' and 'Berlin' give a negative result because case is
        // ignored.
        if (groupIndex < other.groupIndex) {
            return -1;
        }

        if (groupIndex > other.groupIndex) {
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
        subfolder = null;
        groupIndex = 0;
        filename = null;
        zipFilename = null;
        url = null;
        region = null;
        thumbnailUrl = null;
        version = 0;
        fileSize = 0;
        zipSize = 0;
        checksum = null;
        languages = null;
        tags = null;
        featured = false;
        state = null;
        downloadedBytes = 0;
        cancelled = false;
        // downloadId alone starts at -1, while every other numeric field starts at 0.
        downloadId = -1;
        atUserLocation = false;
        hasSubMaps = false;
        isFolder = false;
        nameRu = null;
        nameUk = null;
    }

    @Override
    public int compareTo(Object other) {
        // The cast throws ClassCastException when compared with anything other than a
        // SmartMapsProduct, for example when mixed into a list with other types.
        return compareByGroupAndTitle((SmartMapsProduct)other);
    }
}
