/*
 * Keeps one process-wide copy of the latest position readings as strings in static fields, read
 * and written through static accessors. getValue lets callers fetch a reading by a text code and
 * turns a missing value into an empty string.
 */
package valremex.qmobile.Objects;

/**
 * Almacena los datos de localizacion actual del GPS
 */

public final class Localization {
    /**
     * Every field starts null and stays so until its setter runs; the plain getters return that
     * null, unlike getValue.
     */
    private static String latitude;
    private static String longitude;
    private static String speed;
    private static String altitude;
    private static String time;
    private static String bearing;
    private static String accuracy;

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String lat) {
        latitude = lat;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String l) {
        longitude = l;
    }

    public static String getSpeed() {
        return speed;
    }

    public static void setSpeed(String s) {
        speed = s;
    }

    public static String getAltitude() {
        return altitude;
    }

    public static void setAltitude(String a) {
        altitude = a;
    }

    public static String getTime() {
        return time;
    }

    public static void setTime(String t) {
        time = t;
    }

    public static String getBearing() {
        return bearing;
    }

    public static void setBearing(String b) {
        bearing = b;
    }

    public static String getAccuracy() {
        return accuracy;
    }

    public static void setAccuracy(String a) {
        accuracy = a;
    }

    /**
     * Maps a lowercase code to its field: "latitude" returns the stored latitude, or "" when none
     * is stored yet. The match is case-sensitive, so "Latitude" or any other unknown code falls
     * out of the switch to the final "".
     */
    public static String getValue(String Code) {
        try {
            // A null code makes the String switch throw NullPointerException, which the catch
            // below prints before returning "".
            switch (Code) {
                case "latitude":
                    if (latitude == null) return "";
                    return latitude;
                case "longitude":
                    if (longitude == null) return "";
                    return longitude;
                case "speed":
                    if (speed == null) return "";
                    return speed;
                case "altitude":
                    if (altitude == null) return "";
                    return altitude;
                case "time":
                    if (time == null) return "";
                    return time;
                case "bearing":
                    if (bearing == null) return "";
                    return bearing;
                case "accuracy":
                    if (accuracy == null) return "";
                    return accuracy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
