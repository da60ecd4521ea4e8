package fi.sydevex.utils.coordinate;

/**
 * A pair of coordinates: latitude and longitude for WGS84, or x (north) and y (east) in the same
 * two slots for KKJ.
 */
public class CoordinatePoint {

    /**
     * Final fields make a point immutable, and both converters return a new point. Both systems
     * use the same slot order, so a KKJ point keeps north in latitude.
     */
    private final double latitude;
    private final double longitude;

    public CoordinatePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
