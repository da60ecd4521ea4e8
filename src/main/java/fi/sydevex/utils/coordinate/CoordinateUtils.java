package fi.sydevex.utils.coordinate;

/**
 * Conversions between WGS84 degrees and the Finnish uniform grid (KKJ zone 3, EPSG:2393): a
 * Gauss-Krueger projection of the Hayford ellipsoid, central meridian 27E, scale 1, false easting
 * 3500000, x north and y east. The datums are joined by the 7-parameter Helmert shift of
 * EPSG:2393 (position vector rotations). Heights are taken as zero.
 */
public class CoordinateUtils {

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;
    private static final double HAYFORD_A = 6378388.0;
    private static final double HAYFORD_F = 1 / 297.0;

    private static final double CENTRAL_MERIDIAN = Math.toRadians(27);
    private static final double FALSE_EASTING = 3500000.0;

    // KKJ to WGS84: metres, arc seconds and parts per million
    private static final double DX = -96.062, DY = -82.428, DZ = -121.753;
    /**
     * Arc seconds are turned into radians. The small rotations go straight into the matrix as
     * angles, without sine or cosine.
     */
    private static final double RX = Math.toRadians(4.801 / 3600), RY = Math.toRadians(0.345 / 3600),
            RZ = Math.toRadians(-1.376 / 3600);
    /**
     * 1.496 ppm gives a factor of 1.000001496.
     */
    private static final double SCALE = 1 + 1.496e-6;

    /**
     * Takes x (north) and y (east) in the latitude and longitude slots and returns latitude and
     * longitude in WGS84 degrees.
     */
    public static CoordinatePoint convertKKJxyToWGS84lalo(CoordinatePoint point) throws CoordinateConversionFailed {
        // Grid x and y become Hayford latitude and longitude, then earth-centred metres. These are
        // shifted to WGS84 and read back as degrees.
        double[] kkj = gaussKruegerInverse(point.getLatitude(), point.getLongitude());
        double[] c = toGeocentric(kkj[0], kkj[1], HAYFORD_A, HAYFORD_F);
        // Position vector rotation with the signs as written. The opposite direction uses the
        // transposed matrix.
        double x = SCALE * (c[0] - RZ * c[1] + RY * c[2]) + DX;
        double y = SCALE * (RZ * c[0] + c[1] - RX * c[2]) + DY;
        double z = SCALE * (-RY * c[0] + RX * c[1] + c[2]) + DZ;
        double[] wgs = toGeodetic(x, y, z, WGS84_A, WGS84_F);
        return new CoordinatePoint(Math.toDegrees(wgs[0]), Math.toDegrees(wgs[1]));
    }

    /**
     * Takes latitude and longitude in WGS84 degrees and returns x (north) and y (east) in the
     * latitude and longitude slots.
     */
    public static CoordinatePoint convertWGS84lolaToKKJxy(CoordinatePoint point) throws CoordinateConversionFailed {
        double[] c = toGeocentric(Math.toRadians(point.getLatitude()), Math.toRadians(point.getLongitude()), WGS84_A, WGS84_F);
        // Reverses the shift in the opposite order. Offsets and scale come off first, then the
        // transposed rotation with flipped signs undoes the small-angle rotation.
        double x = (c[0] - DX) / SCALE;
        double y = (c[1] - DY) / SCALE;
        double z = (c[2] - DZ) / SCALE;
        double[] kkj = toGeodetic(x + RZ * y - RY * z, -RZ * x + y + RX * z, RY * x - RX * y + z, HAYFORD_A, HAYFORD_F);
        double[] xy = gaussKruegerForward(kkj[0], kkj[1]);
        return new CoordinatePoint(xy[0], xy[1]);
    }

    /**
     * Radians at zero height to earth-centred metres.
     */
    private static double[] toGeocentric(double lat, double lon, double a, double f) {
        // First eccentricity squared. For Hayford, f = 1/297 gives about 0.00672.
        double e2 = f * (2 - f);
        // Prime vertical radius of curvature at this latitude.
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] { n * Math.cos(lat) * Math.cos(lon), n * Math.cos(lat) * Math.sin(lon),
                n * (1 - e2) * Math.sin(lat) };
    }

    /**
     * Earth-centred metres to latitude and longitude in radians, iterating the latitude.
     */
    private static double[] toGeodetic(double x, double y, double z, double a, double f) {
        double e2 = f * (2 - f);
        double p = Math.sqrt(x * x + y * y);
        // Starting latitude as if the height were zero.
        double lat = Math.atan2(z, p * (1 - e2));
        // Always ten passes with no convergence check. Changing the count changes every result
        // slightly.
        for (int i = 0; i < 10; i++) {
            double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            double h = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1 - e2 * n / (n + h)));
        }
        // atan2 keeps the quadrant, so longitude lies between -pi and pi radians.
        return new double[] { lat, Math.atan2(y, x) };
    }

    // Krueger series on the Hayford ellipsoid, to the fourth power of n
    private static final double N = HAYFORD_F / (2 - HAYFORD_F);
    /**
     * The first eccentricity, the square root of e2 in toGeocentric.
     */
    private static final double E = Math.sqrt(HAYFORD_F * (2 - HAYFORD_F));
    /**
     * Rectifying radius: A1 times xi gives metres along the meridian.
     */
    private static final double A1 = HAYFORD_A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
    /**
     * Entry j-1 multiplies the sin(2j xi0) and sinh(2j eta0) terms of the forward series.
     */
    private static final double[] FORWARD = {
            N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16 + 41 * N * N * N * N / 180,
            13 * N * N / 48 - 3 * N * N * N / 5 + 557 * N * N * N * N / 1440,
            61 * N * N * N / 240 - 103 * N * N * N * N / 140,
            49561 * N * N * N * N / 161280 };
    /**
     * Same layout as FORWARD. These terms are subtracted in gaussKruegerInverse.
     */
    private static final double[] INVERSE = {
            N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96 - N * N * N * N / 360,
            N * N / 48 + N * N * N / 15 - 437 * N * N * N * N / 1440,
            17 * N * N * N / 480 - 37 * N * N * N * N / 840,
            4397 * N * N * N * N / 161280 };

    /**
     * Latitude and longitude in radians to x (north) and y (east) metres.
     */
    private static double[] gaussKruegerForward(double lat, double lon) {
        // Longitude relative to the central meridian, in radians.
        double l = lon - CENTRAL_MERIDIAN;
        // Conformal latitude
        double q = asinh(Math.tan(lat)) - E * atanh(E * Math.sin(lat));
        double beta = Math.atan(Math.sinh(q));
        // Transverse sphere coordinates before the ellipsoid correction.
        double xi0 = Math.atan2(Math.sin(beta), Math.cos(beta) * Math.cos(l));
        double eta0 = atanh(Math.cos(beta) * Math.sin(l));
        double xi = xi0, eta = eta0;
        for (int j = 1; j <= 4; j++) {
            // Every term uses the starting xi0 and eta0, never the running sums.
            xi += FORWARD[j - 1] * Math.sin(2 * j * xi0) * Math.cosh(2 * j * eta0);
            eta += FORWARD[j - 1] * Math.cos(2 * j * xi0) * Math.sinh(2 * j * eta0);
        }
        // There is no false northing. Longitude 27E maps to y = 3500000.
        return new double[] { A1 * xi, A1 * eta + FALSE_EASTING };
    }

    /**
     * x (north) and y (east) metres to latitude and longitude in radians.
     */
    private static double[] gaussKruegerInverse(double x, double y) {
        // Removes the false easting, and A1 turns metres back into unitless xi and eta.
        double xi = x / A1, eta = (y - FALSE_EASTING) / A1;
        double xi0 = xi, eta0 = eta;
        for (int j = 1; j <= 4; j++) {
            // Each term uses the uncorrected xi and eta, mirroring the forward series.
            xi0 -= INVERSE[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            eta0 -= INVERSE[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double beta = Math.asin(Math.sin(xi0) / Math.cosh(eta0));
        double l = Math.atan2(Math.sinh(eta0), Math.cos(xi0));
        // From the conformal latitude back to the geodetic one
        double q0 = asinh(Math.tan(beta));
        double q = q0;
        // Fixed-point iteration for the isometric latitude: always ten passes, with no tolerance
        // check.
        for (int i = 0; i < 10; i++) {
            q = q0 + E * atanh(E * Math.tanh(q));
        }
        return new double[] { Math.atan(Math.sinh(q)), l + CENTRAL_MERIDIAN };
    }

    private static double asinh(double v) {
        // Written out here because java.lang.Math has no asinh or atanh.
        return Math.log(v + Math.sqrt(v * v + 1));
    }

    private static double atanh(double v) {
        // Defined only for |v| < 1. At 1 the logarithm is infinite.
        return 0.5 * Math.log((1 + v) / (1 - v));
    }

}
