package org.prirerel.smartmapsoffline.drawer;

/**
 * One row of the navigation drawer: a title, an icon resource and an optional counter text.
 */
public class DrawerItem {
    private String title;
    private int icon;
    private String counter;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getCounter() {
        return counter;
    }

    public boolean hasCounter() {
        return counter != null;
    }
}
