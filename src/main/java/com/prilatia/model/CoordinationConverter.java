/*
 * Static helpers that move points between comma-separated strings, LatLng and two-element arrays,
 * and between coordinate systems through CoordinateUtils.
 */
package com.prilatia.model;

import com.google.android.gms.maps.model.LatLng;

import fi.sydevex.utils.coordinate.CoordinateConversionFailed;
import fi.sydevex.utils.coordinate.CoordinatePoint;
import fi.sydevex.utils.coordinate.CoordinateUtils;

public class CoordinationConverter {
    public static double[] fromStringToDouble(String point){
	String[] split = point.split(",");
	// Swaps the order: "24.9,60.1" gives {60.1, 24.9}, the reverse of fromLaLoToString(LatLng),
	// which writes longitude first. A string without a comma throws
	// ArrayIndexOutOfBoundsException.
	return new double[]{Double.parseDouble(split[1]), Double.parseDouble(split[0])};
    }
    
    public static String fromLaLoToString(LatLng point){
	return point.longitude + "," + point.latitude;
    }
    public static String fromLaLoToString(double[] point){
	// Writes the array in its stored order, unlike the parser above, which swaps the two parts.
	return point[0] + "," + point[1];
    }
    public static double[] fromKKtoW(double[] point){
	CoordinatePoint wgs84;
	try {
	    wgs84 = CoordinateUtils.convertKKJxyToWGS84lalo(new CoordinatePoint(point[0], point[1]));
	} catch (CoordinateConversionFailed e) {
	    e.printStackTrace();
	    // A failed conversion returns null instead of throwing, so callers must check the result
	    // before indexing it.
	    return null;
	}
	return new double[]{wgs84.getLatitude(), wgs84.getLongitude()};
    }
    public static double[] fromWtoKK(double[] point){
	CoordinatePoint xy;
	try {
	    xy = CoordinateUtils.convertWGS84lolaToKKJxy(new CoordinatePoint(point[0], point[1]));
	} catch (CoordinateConversionFailed e) {
	    e.printStackTrace();
	    return null;
	}
	return new double[]{xy.getLatitude(), xy.getLongitude()};
    }
}
