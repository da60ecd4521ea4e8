package com.prilatia.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reference point near Tampere's centre from PROJ: echo "61.4981 23.7610" | cs2cs EPSG:4326 EPSG:2393
 * gives x (north) 6825416.454, y (east) 3327716.708.
 */
public class CoordinationConverterTest {

	@Test
	public void wgs84AndKkjConvertBothWays() {
		double[] kkj = CoordinationConverter.fromWtoKK(new double[] { 61.4981, 23.7610 });
		// The KKJ result must be within half a unit of the PROJ figures; the trip back must be
		// within 1e-5 degrees.
		assertEquals(6825416.454, kkj[0], 0.5);
		assertEquals(3327716.708, kkj[1], 0.5);

		double[] wgs = CoordinationConverter.fromKKtoW(new double[] { 6825416.454, 3327716.708 });
		assertEquals(61.4981, wgs[0], 1e-5);
		assertEquals(23.7610, wgs[1], 1e-5);
	}
}
