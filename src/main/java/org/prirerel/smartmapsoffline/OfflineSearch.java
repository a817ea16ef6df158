/*
 * Runs offline lookups against a map's SQLite file, nameFile + ".smdb" in the given directory, and
 * turns rows into Poi or PoiCategory objects. Each database method opens the file, runs one query,
 * reads the cursor and closes the file, swallowing exceptions so a failure yields an empty or
 * partial list, or false. search serves a drill-down where parentId is the city id for streets and
 * the street id for houses, and hasStreets and hasBuildings tell whether that next level has rows.
 * The POI queries share one bounding-box SQL shape, a language column checked by hasColumn with an
 * "en" fallback, and distanceMeters; loadMaps reads a SettingsStore and the directory instead.
 */
package org.prirerel.smartmapsoffline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.smartmapsoffline.database.SettingsStore;

/**
 * Holds only static methods and no fields, so calls share no state besides the database files on
 * disk and the SettingsStore handed to loadMaps.
 */
public class OfflineSearch {

    /**
     * Walks the cursor from its first row, building one Poi per row with id, name as title and
     * coordinates, and closes the cursor when done; a null cursor gives an empty list. type starts
     * as "" so that sortByTypeAndTitle puts plain towns and cities ahead of villages tagged with a
     * nearest city.
     */
    private static ArrayList<Poi> readResults(Context ctx, Cursor cursor, File dirPath, String nameFile, PlaceType pt) {
        ArrayList<Poi> result = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    Poi item = new Poi();
                    item.id = cursor.getLong(cursor.getColumnIndex("id"));
                    item.title = cursor.getString(cursor.getColumnIndex("name"));
                    item.type = "";
                    // The nearest-city suffix applies only when the query selected a nearestcity
                    // column, the search is for cities and the row is a village or hamlet. Street
                    // queries never select nearestcity, so the short-circuit skips the city_type
                    // read for them.
                    if(cursor.getColumnIndex("nearestcity")>-1 && pt == PlaceType.City
                            && (cursor.getString(cursor.getColumnIndex("city_type")).equals("village")
                            || cursor.getString(cursor.getColumnIndex("city_type")).equals("hamlet"))){
                        // A null nearestcity leaves the title as the bare name and the type as "".
                        if( !cursor.isNull(cursor.getColumnIndex("nearestcity"))){
                            item.type = cursor.getString(cursor.getColumnIndex("nearestcity"));
                            // The stored distance is in metres and is shown in kilometres with
                            // "#.00", which keeps two decimals but no leading zero: 12500 gives
                            // "12.50", while 500 gives ".50". The unit word after it comes from
                            // the kilometer_value string resource.
                            double dist = cursor.getDouble(cursor.getColumnIndex("nearestcitydistance"))*0.001;
                            DecimalFormat df = new DecimalFormat("#.00");
                            item.title += " (" + cursor.getString(cursor.getColumnIndex("nearestcity")) + ", " +df.format(dist)+ " " + ctx.getString(R.string.kilometer_value) + ")";
                        }
                    }
                    item.latitude = lat;
                    item.longitude = lon;
                    //Use the city part as the type
                    if(cursor.getColumnIndex("citypart") > -1){
                        item.type = cursor.getString(cursor.getColumnIndex("citypart"));
                    }

                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Picks one SQL text and argument array from mode and pt, runs it, reads the rows through
     * readResults and then sorts: cities by type then title, streets by title, houses left in
     * query order. Only City, Street and House have cases, and House appears only under
     * ByOneLetter and First50. Any exception is caught, the file closed and result returned as it
     * stands, which is the empty list if the query or the reading failed.
     */
    public static ArrayList<Poi> search(Context ctx, File dirPath, String nameFile, PlaceType pt, SearchMode mode, long parentId, String searchString) {
        ArrayList<Poi> result = new ArrayList<>();
        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String sql = "";
            String[] args = null;

            // Databases with the nearestcity column get the wider queries that also include
            // villages and hamlets and carry the nearest-city fields that readResults formats;
            // other files list only towns and cities.
            boolean hasNearestCity = hasColumn(myDatabase, "city", "nearestcity");
            switch (mode) {
                case All:
                    switch (pt) {
                        case City:
                            // Additionally is an alias of name, so both LIKE tests compare name:
                            // the first pattern finds the text at the start of any word after a
                            // space, the second at the start of the whole name.
                            sql = "select id, name,name as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (name LIKE ? OR Additionally LIKE ?) order by name  ASC";
                            if(hasNearestCity){
                                sql = "select id, name,name as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where (name LIKE ? OR Additionally LIKE ?) and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }
                            // Normalises case before matching: "mOSCOW" becomes "Moscow", giving
                            // the patterns "% Moscow%" and "Moscow%". An empty searchString makes
                            // substring throw, which the catch turns into an empty result.
                            searchString = searchString.substring(0, 1).toUpperCase() + searchString.trim().substring(1).toLowerCase();
                            args = new String[]{"% " + searchString + "%", searchString + "%"};
                            break;
                        case Street:
                            // parentId is the city id chosen at the previous level; it is written
                            // into the SQL text, while the name patterns go through placeholders.
                            sql = "select id, name,citypart,name as Additionally,longitude,latitude from street where city=" + parentId + " and (name LIKE ? OR Additionally LIKE ?) LIMIT 200";
                            searchString = searchString.substring(0, 1).toUpperCase() + searchString.trim().substring(1).toLowerCase();
                            args = new String[]{"% " + searchString + "%", searchString + "%"};
                            break;
                    }
                    break;
                case ByOneLetter:
                    switch (pt) {
                        case City:
                            sql = "select id, name,name as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (name LIKE ? OR Additionally LIKE ?) order by name  ASC LIMIT 200";
                            if(hasNearestCity){
                                sql = "select id, name,name as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where name LIKE ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }
                            // Prefix match on the uppercased input, so "k" becomes "K%". SQLite's
                            // LIKE folds case only for ASCII letters by default, so for other
                            // alphabets this prefix matches only names that begin with the capital
                            // letter.
                            args = new String[] {searchString.toUpperCase() + "%"};
                            break;
                        case Street:
                            sql = "select id, name,citypart,name as Additionally,longitude,latitude from street where city=" + parentId + " and name LIKE ?    LIMIT 200";
                            args = new String[] {searchString.toUpperCase() + "%"};
                            break;
                        case House:
                            // CAST(name AS INTEGER) takes the leading digits of a house number, so
                            // "2", "10" and "12a" sort as 2, 10, 12 rather than as text, where
                            // "10" would come before "2".
                            sql = "select * from building where street =" + parentId + " and name LIKE ? order by CAST(name AS INTEGER)  ASC";
                            args = new String[] {searchString.toUpperCase() + "%"};
                            break;
                    }
                    break;
                case First50:
                    switch (pt) {
                        case City:
                            // First50 takes no search text: cities are capped at 500 rows, streets
                            // at 5000, and houses are not capped.
                            sql = "select * from city where city_type in ('town','city') order by name  ASC LIMIT 500";
                            if(hasNearestCity){
                                sql = "select * from city where city_type in ('town','city','village','hamlet') LIMIT 500";
                            }
                            args = new String[] {};
                            break;
                        case Street:
                            sql = "select * from street where city =" + parentId + "  LIMIT 5000";
                            args = new String[] {};
                            break;
                        case House:
                            sql = "select * from building where street =" + parentId + " order by CAST(name AS INTEGER)";
                            args = new String[] {};
                            break;
                    }
                    break;
                case Saved:
                    switch (pt) {
                        case City:
                            // Saved re-reads one city by its id, passing searchString as that id.
                            sql = "select id, name,name as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and id = ? order by name  ASC";
                            if(hasNearestCity){
                                sql = "select id, name,name as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where id = ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            }
                            args = new String[] {searchString};
                            break;
                    }
                    break;
            }

            Cursor cursor = myDatabase.rawQuery(sql, args);
            result = readResults(ctx, cursor, dirPath, nameFile, pt);

            // Rows with type "", which includes every town and city, sort ahead of villages and
            // hamlets grouped under their nearest-city name; titles order each group.
            if (pt == PlaceType.City){
                sortByTypeAndTitle(result);
            }
            //Sort streets
            if (pt == PlaceType.Street){
                Collections.sort(result, new Comparator<Poi>() {
                    @Override
                    public int compare(Poi o1, Poi o2) {
                        return o1.title.compareTo(o2.title);
                    }
                });
            }
            myDatabase.close();
        }catch (Exception ex){
            if (myDatabase != null){
                myDatabase.close();
            }
        }

        return result;
    }

    /**
     * Lists every POI inside the box whose typeid and subtype match a poitype row, naming its type
     * from the lang column or from "en". Each Poi gets the haversine distance from (latitude,
     * longitude), a title of "name (type)" or the type alone when the name is empty, and the type
     * name as type. The list keeps database order; an exception, such as a null name, ends the
     * scan and returns whatever was collected so far.
     */
    public static ArrayList<Poi> findPois(File dirPath, double latitude, double longitude, String nameFile, String lang, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        ArrayList<Poi> result = new ArrayList<>();

        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // The coordinates are concatenated before String.format runs, which works because
            // Double.toString never contains '%'. The %s left is the poitype column holding the
            // type name in the chosen language. BETWEEN needs its smaller bound first:
            // minLatitude must not exceed maxLatitude, nor minLongitude maxLongitude, or no rows
            // match.
            String sql = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in " +
                    " (   select id from poi where latitude between " +  minLatitude + " and " + maxLatitude + " " +
                    " intersect" +
                    "   select id from poi where longitude between " + minLongitude + " and " + maxLongitude + " ) and t.typeid=p.typeid and p.subtype = t.tagvalue";



            String[] args = null;

            // The language code becomes a column name in the SQL text, so it is first checked
            // against poitype's columns; a code with no such column falls back to the English
            // column.
            boolean hasLangColumn = hasColumn(myDatabase, "poitype", lang);
            String sql1 = String.format(sql, lang);
            if (!hasLangColumn){
                sql1 = String.format(sql, "en");
            }
            Cursor cursor = myDatabase.rawQuery(sql1, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    Poi item = new Poi();
                    // Distance in metres from the caller's point to this POI.
                    item.distance = distanceMeters(latitude, longitude, lat, lon);
                    // A POI with an empty name is titled by its type alone, for example
                    // "Pharmacy", while a named one reads like "Central (Pharmacy)".
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.title = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        item.type =  cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        item.title = cursor.getString(cursor.getColumnIndex("name")).toString() + " ("+
                                cursor.getString(cursor.getColumnIndex("TypeName")).toString()+")";
                         item.type =  cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    item.longitude = lon;
                    item.latitude = lat;
                    result.add(item);
                }
                cursor.close();
            }

            myDatabase.close();
        } catch (Exception ex) {
            if (myDatabase != null){
                myDatabase.close();
            }
        }

        return result;
    }

    /**
     * Same box and language handling as findPois, narrowed to a single typeid; type again holds
     * the localized type name.
     */
    public static ArrayList<Poi> findPoisByType(File dirPath, double latitude, double longitude, String nameFile, String lang, int typeId, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        ArrayList<Poi> result = new ArrayList<>();

        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String sql = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in " +
                    " (   select id from poi where latitude between " +  minLatitude + " and " + maxLatitude + " " +
                    " intersect" +
                    "   select id from poi where longitude between " + minLongitude + " and " + maxLongitude + " )" +
                    " and p.typeid=%s and t.typeid=p.typeid and p.subtype = t.tagvalue";



            String[] args = null;

            boolean hasLangColumn = hasColumn(myDatabase, "poitype", lang);
            // The second %s receives typeId as its decimal text, so typeId 7 adds "p.typeid=7" to
            // the query.
            String sql1 = String.format(sql, lang, typeId);
            if (!hasLangColumn){
                sql1 = String.format(sql, "en", typeId);
            }
            Cursor cursor = myDatabase.rawQuery(sql1, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    Poi item = new Poi();
                    item.distance = distanceMeters(latitude, longitude, lat, lon);
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.title = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        item.type =  cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        item.title = cursor.getString(cursor.getColumnIndex("name")).toString() + " ("+
                                cursor.getString(cursor.getColumnIndex("TypeName")).toString()+")";
                        item.type =  cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    item.longitude = lon;
                    item.latitude = lat;
                    result.add(item);
                }
                cursor.close();
            }

            myDatabase.close();
        } catch (Exception ex) {
            if (myDatabase != null){
                myDatabase.close();
            }
        }

        return result;
    }

    /**
     * Searches the box for POIs whose name matches name in several spellings, with the same
     * language fallback as findPois. Unlike the other two POI queries, type here holds the raw
     * typeid value rather than the type name.
     */
    public static ArrayList<Poi> findPoisByName(File dirPath, double latitude, double longitude, String nameFile, String lang,String name, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        ArrayList<Poi> result = new ArrayList<>();

        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String sql = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in " +
                    " (   select id from poi where latitude between " +  minLatitude + " and " + maxLatitude + " " +
                    " intersect" +
                    "   select id from poi where longitude between " + minLongitude + " and " + maxLongitude + " ) " +
                    "and t.typeid=p.typeid and p.subtype = t.tagvalue " +
                    "and (p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ?)";



            String[] args = null;

            boolean hasLangColumn = hasColumn(myDatabase, "poitype", lang);
            // For name "caFE" the capitalized form is "Cafe", and the five patterns are "%Cafe%",
            // "Cafe%", "%Cafe", "Cafe" and "%caFE%", the last keeping the caller's own casing. An
            // empty name makes substring throw, and the catch returns an empty list.
            String capitalized = name.substring(0, 1).toUpperCase() + name.trim().substring(1).toLowerCase();
            args = new String[]{"%" + capitalized + "%", capitalized + "%", "%" + capitalized, capitalized, "%" + name + "%"};
            String sql1 = String.format(sql, lang);
            if (!hasLangColumn){
                sql1 = String.format(sql, "en");
            }
            Cursor cursor = myDatabase.rawQuery(sql1, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    Poi item = new Poi();
                    item.distance = distanceMeters(latitude, longitude, lat, lon);
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.title = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        item.type =  cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    } else {
                        item.title = cursor.getString(cursor.getColumnIndex("name")).toString() + " ("+
                                cursor.getString(cursor.getColumnIndex("TypeName")).toString()+")";
                        item.type =  cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    }
                    item.longitude = lon;
                    item.latitude = lat;
                    result.add(item);
                }
                cursor.close();
            }

            myDatabase.close();
        } catch (Exception ex) {
            if (myDatabase != null){
                myDatabase.close();
            }
        }

        return result;
    }

    /**
     * Finds towns, cities, villages and hamlets owning a street within about a kilometre of the
     * point in each direction, joining street to city. A city appears once for each of its streets
     * inside the box, and each result carries that street's coordinates and distance, not the
     * city's. Villages and hamlets get the nearest-city suffix when the database has that column,
     * and results come back nearest first. Within about 0.009° of a pole the longitude asin
     * argument exceeds 1 and lonDelta becomes NaN.
     */
    public static ArrayList<Poi> findNearbyCities(Context ctx, File dirPath, double latitude, double longitude, String nameFile, String lang) {
        ArrayList<Poi> result = new ArrayList<>();

        double m = 1000.0d;
        double r = 6378000.0;
        // Longitude offset in degrees for about one kilometre at this latitude
        double lonDelta = Math.asin(m/(r*Math.cos(latitude*Math.PI/180))) * 180 / Math.PI;
        r = 6378245.0d;

        // Latitude offset in degrees for about one kilometre
        double latDelta = Math.asin(m/r) * 180 / Math.PI;

        // The box reaches latDelta each way in latitude (asin(1000/6378245), about 0.00898°) and
        // lonDelta each way in longitude, roughly 2 km by 2 km around the point. At latitude 60°
        // cos is 0.5, so lonDelta is about 0.018°, twice its value at the equator.
        double latPlus = latitude + latDelta;
        double latMinus = latitude - latDelta;
        double lonPlus = longitude + lonDelta;
        double lonMinus = longitude - lonDelta;
        SQLiteDatabase myDatabase = null;

        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // The bounds go in through %s, which uses Double.toString, so the decimal point does
            // not depend on the default locale; very small values come out in exponent form such
            // as "5.0E-4", which SQLite reads as a real number.
            String sql = " select street.latitude as latitude,street.longitude as longitude,city.name as name,city.id as id,city.city_type as city_type from street,city where street.latitude >= %s and street.latitude <=%s and street.longitude >= %s and street.longitude <=%s and city.id = street.city and city.city_type  in ('town','city','village','hamlet')";

            // With nearestcity present the query also selects nearestcity and nearestcitydistance
            // so the loop below can build the suffix.
            boolean hasNearestCity = hasColumn(myDatabase, "city", "nearestcity");
            if(hasNearestCity) {
                sql = " select street.latitude as latitude,street.longitude as longitude,city.name as name,city.id as id,city.city_type as city_type,city.nearestcity as nearestcity,city.nearestcitydistance as nearestcitydistance from street,city where street.latitude >= %s and street.latitude <=%s and street.longitude >= %s and street.longitude <=%s and city.id = street.city and city.city_type  in ('town','city','village','hamlet')";
            }

            String[] args = null;

            String sql1 = String.format(sql, latMinus, latPlus, lonMinus, lonPlus);

            Cursor cursor = myDatabase.rawQuery(sql1, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    Poi item = new Poi();
                    item.distance = distanceMeters(latitude, longitude, lat, lon);
                    item.id = cursor.getLong(cursor.getColumnIndex("id"));
                    item.title = cursor.getString(cursor.getColumnIndex("name"));
                    item.type = "";
                    // Same suffix rule as readResults, keyed on hasNearestCity because this query
                    // names its columns explicitly; a hamlet 3400 m from its nearest city becomes
                    // "Name (City, 3.40 " plus the kilometre label and ")".
                    if(hasNearestCity){
                        if (cursor.getString(cursor.getColumnIndex("city_type")).equals("village") ||
                                cursor.getString(cursor.getColumnIndex("city_type")).equals("hamlet")){
                            if( !cursor.isNull(cursor.getColumnIndex("nearestcity"))){
                                item.type = cursor.getString(cursor.getColumnIndex("nearestcity"));
                                double dist = cursor.getDouble(cursor.getColumnIndex("nearestcitydistance"))*0.001;
                                DecimalFormat df = new DecimalFormat("#.00");
                                item.title += " (" + cursor.getString(cursor.getColumnIndex("nearestcity")) + ", " +df.format(dist)+ " " + ctx.getString(R.string.kilometer_value) + ")";
                            }
                        }
                    }

                    item.latitude = lat;
                    item.longitude = lon;
                    result.add(item);
                }
                cursor.close();
            }

            myDatabase.close();
        } catch (Exception ex) {
            if (myDatabase != null){
                myDatabase.close();
            }
        }
        if (result.size() == 0){
            return  result;
        }

        //Sort cities
        Collections.sort(result, new Comparator<Poi>() {
            @Override
            public int compare(Poi lhs, Poi rhs) {
                // Double.compare orders ascending, nearest first; Collections.sort is stable, so
                // rows at equal distance keep their query order.
                return Double.compare(lhs.distance, rhs.distance);
            }
        });

        return result;
    }

    /**
     * The same conversion as Math.toRadians, written out: 180 degrees gives π.
     */
    private static double toRadians(double deg) {
        return deg / 180.0 * Math.PI;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6372800 m. Example: (50, 30)
     * to (51, 30) gives dLat ≈ 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453 and about 111,226 m;
     * identical points give 0.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6372800.0; // in meters

        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);

        // c is the central angle in radians, from 0 for identical points up to π for antipodal
        // ones.
        double c = 2 * Math.asin(Math.sqrt(a));

        return earthRadius * c;
    }

    /**
     * Reports whether any street row references city parentId, through count(*) > 0; a count of 0,
     * an unopenable file or a failed query all give false.
     */
    public static boolean hasStreets(File dirPath, String nameFile, long parentId) {
        boolean hasStreet = false;
        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor c = myDatabase.rawQuery("select count(*) as cnt from street where city=" + parentId, new String[0] );
            if (c.moveToFirst()){
                hasStreet = c.getInt(c.getColumnIndex("cnt")) > 0;
            }
            c.close();
            myDatabase.close();

        }catch (Exception ex){
            if (myDatabase != null){
                myDatabase.close();
            }
        }
        return hasStreet;
    }

    /**
     * Same check as hasStreets one level down: true only when some building row has street equal
     * to parentId.
     */
    public static boolean hasBuildings(File dirPath, String nameFile, long parentId) {
        boolean hasBuildings = false;
        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor c = myDatabase.rawQuery("select count(*) as cnt from building where street=" + parentId, new String[0] );
            if (c.moveToFirst()){
                hasBuildings = c.getInt(c.getColumnIndex("cnt")) > 0;
            }
            c.close();
            myDatabase.close();

        }catch (Exception ex){
            if (myDatabase != null){
                myDatabase.close();
            }
        }
        return hasBuildings;
    }

    /**
     * Picks the city id that appears most often in street.city, the city with the most streets,
     * and returns its rows with only name and coordinates filled. On a tie the query does not fix
     * which city wins; an empty street table or an error gives an empty list.
     */
    public static ArrayList<Poi> findTopCity(File dirPath, String nameFile) {
        ArrayList<Poi> result = new ArrayList<>();
        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = SQLiteDatabase.openDatabase(dirPath + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String sql = "select * from city where id in " +
                    " (select city  from street group by city order by count(city) desc LIMIT 1)";
            String[] args = null;
            Cursor cursor = myDatabase.rawQuery(sql, args);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    Poi item = new Poi();
                    item.title = cursor.getString(cursor.getColumnIndex("name"));
                    item.longitude = lon;
                    item.latitude = latitude;
                    result.add(item);
                }
                cursor.close();
            }

            myDatabase.close();
        }catch (Exception ex){
            if (myDatabase != null){
                myDatabase.close();
            }
        }
        return result;
    }

    /**
     * Orders by type and then title with String.compareTo, which compares UTF-16 code units, so
     * uppercase Latin letters sort before lowercase and the default locale plays no part.
     */
    private static void sortByTypeAndTitle(ArrayList<Poi> result) {
        Collections.sort(result, new Comparator<Poi>() {
            @Override
            public int compare(Poi lhs, Poi rhs) {
                int cmpType = lhs.type.compareTo(rhs.type);
                if (cmpType != 0) {
                    return cmpType;
                }
                return lhs.title.compareTo(rhs.title);
            }
        });
    }

    /**
     * SELECT with LIMIT 0 reads no rows, yet the cursor still knows the column names, so this only
     * checks whether columnName is among them. Any failure, such as a missing table, reads as
     * false, which sends callers to their fallback SQL.
     */
    private static boolean hasColumn(SQLiteDatabase myDatabase,String tableName, String columnName) {
        try {
            Cursor c = myDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            boolean found = c.getColumnIndex(columnName) != -1;
            c.close();
            return found;
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Loads the POI categories from the Types table in ordershow order, titling each from the lang
     * column or from "en" when Types has no such column; iconName and id come straight from the
     * row. Errors give an empty or partial list.
     */
    public static ArrayList<PoiCategory> loadPoiTypes(File smdbParentDir, String nameFile, String lang) {
        ArrayList<PoiCategory> result = new ArrayList<>();
        SQLiteDatabase myDatabase = null;
        try {

            myDatabase = SQLiteDatabase.openDatabase(smdbParentDir + File.separator + nameFile + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            Cursor c = null;

            boolean hasLangColumn = hasColumn(myDatabase, "Types", lang);
            if(hasLangColumn) {
                c = myDatabase.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", lang), new String[0]);
            }else {
                c = myDatabase.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", "en"), new String[0]);
            }

            if (c != null) {
                while (c.moveToNext()) {
                    PoiCategory item = new PoiCategory();
                    item.title = c.getString(c.getColumnIndex("TypeName")).toString();
                    item.iconName = c.getString(c.getColumnIndex("NameIcon")).toString();
                    item.id = c.getInt(c.getColumnIndex("ID"));
                    result.add(item);
                }
                c.close();
            }

            myDatabase.close();
        } catch (Exception e) {
            if (myDatabase != null){
                myDatabase.close();
            }
        }

        return result;
    }

    /**
     * Builds the list of installed maps in two phases. When the store's mapsJson is null or empty,
     * it loads the catalogue string allMap, collects base names of .map files that have a matching
     * .smdb, saves info for each catalogue entry whose filename matches one of them, and reads
     * mapsJson again. The second phase turns each JSONObject entry of mapsJson into a Poi, keeps
     * it only if its .map and .smdb files exist, and sorts the list by title.
     */
    public static ArrayList<Poi> loadMaps(File mapFilesDir, SettingsStore settingsStore, String lang) {
        ArrayList<Poi> result = new ArrayList<>();

        JSONObject mapsJsonObject = settingsStore.mapsJson;


        if(mapsJsonObject == null || mapsJsonObject.length() == 0) {
            settingsStore.loadAllMap();

            String strJson = settingsStore.allMap;
            if(!TextUtils.isEmpty(strJson)) {
                File[] mapFiles = mapFilesDir.listFiles();
                ArrayList<String> names = new ArrayList<>();

                if (mapFiles != null && mapFiles.length > 0) {

                    for (int i = 0; i < mapFiles.length; i++) {

                        if (mapFiles[i].isFile()) {
                            String fileName = mapFiles[i].getName();

                            if (fileName.endsWith(".map")) {
                                String fileNoExt = "";
                                // The extension is cut at the last dot: "region.map" gives
                                // "region", and the check then needs "region.smdb". A file named
                                // just ".map" has its dot at 0 and yields the empty base name.
                                int dot = fileName.lastIndexOf(".");
                                if (dot > 0) {
                                    fileNoExt = fileName.substring(0, dot);
                                }
                                File smdbFile = new File(mapFilesDir, fileNoExt + ".smdb");

                                if (smdbFile.exists()) {
                                    names.add(fileNoExt);
                                }

                            }
                        }
                    }

                    if (names.size() != 0 && strJson != null) {
                        try {
                            // allMap is parsed as a JSON array of catalogue entries with the keys
                            // filename, pid, zip_fn, v, ru and uk; malformed text or a missing key
                            // throws JSONException, which stops all remaining entries and is only
                            // printed.
                            JSONArray jsonArray = new JSONArray(strJson);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                SmartMapsProduct product = new SmartMapsProduct();


                                String catalogueFileName = obj.getString("filename");
                                boolean isInstalled = false;

                                for (String name : names) {
                                    // Matching ignores case here, while the second phase compares
                                    // filenames exactly.
                                    if (name.equalsIgnoreCase(catalogueFileName)) {
                                        isInstalled = true;
                                    }
                                }
                                if (isInstalled) {
                                    product.productId = obj.getString("pid");
                                    product.filename = obj.getString("filename");
                                    product.zipFilename = obj.getString("zip_fn");
                                    // The version is read as a double and narrowed to float.
                                    product.version = (float) obj.getDouble("v");
                                    product.nameRu = obj.getString("ru");
                                    product.nameUk = obj.getString("uk");

                                    settingsStore.saveMapInfo(product.zipFilename, product.productId, product.version,
                                            product.filename, product.nameRu, product.nameUk);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // mapsJson is read again after the saves, so whatever state saveMapInfo left there
                // is what the second phase lists.
                mapsJsonObject = settingsStore.mapsJson;
            }
        }

        if(mapsJsonObject != null) {

            Iterator<String> it = mapsJsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    // Only keys whose value is a JSONObject become entries; other values in
                    // mapsJson are skipped.
                    if (mapsJsonObject.get(key) instanceof JSONObject) {

                        JSONObject o = mapsJsonObject.optJSONObject(key);
                        Poi poi = new Poi();
                        // The title follows the language: "ru" and "uk" pick those names, ignoring
                        // case, and any other code falls back to the pid.
                        poi.title = lang.equalsIgnoreCase("ru") ? o.getString("ru") : lang.equalsIgnoreCase("uk") ? o.getString("uk") : o.getString("pid");
                        poi.type = o.getString("filename");

                        // The directory is listed again for every key, and the Poi is added when a
                        // .map file whose base name equals the entry's filename exists with a
                        // .smdb file beside it.
                        File[] mapFiles = mapFilesDir.listFiles();

                        if (mapFiles != null && mapFiles.length > 0) {

                            for (int i = 0; i < mapFiles.length; i++) {

                                if (mapFiles[i].isFile()) {
                                    String fileName = mapFiles[i].getName();

                                    if (fileName.endsWith(".map")) {
                                        String fileNoExt = "";
                                        int dot = fileName.lastIndexOf(".");
                                        if (dot > 0) {
                                            fileNoExt = fileName.substring(0, dot);
                                        }
                                        File smdbFile = new File(mapFilesDir, fileNoExt + ".smdb");

                                        if (smdbFile.exists() && fileNoExt.equals(poi.type)) {

                                            result.add(poi);
                                        }

                                    }
                                }
                            }


                        }
                    }
                } catch (JSONException e) {
                    // A missing ru, uk, pid or filename key skips only this entry, since the catch
                    // sits inside the loop.
                    e.printStackTrace();
                }

            }

            //Sort maps
            Collections.sort(result, new Comparator<Poi>() {
                @Override
                public int compare(Poi o1, Poi o2) {
                    return o1.title.compareTo(o2.title);
                }
            });
        }
        return result;
    }
}
