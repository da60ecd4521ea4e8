/*
 * Calls each ApiConnection request with the arguments the app uses and checks the parsed results:
 * geocoding, routes by departure and by arrival, stop departures, line stops, disruption warnings
 * and a rejected walk speed. Each test calls StandIn.start first and then uses the shared instance
 * from getInstance.
 */
package com.prilatia.reittiopasapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvario.StandIn;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The app's requests through ApiConnection, as its tasks call them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiConnectionTest {
	static final String PISPALAN_VALTATIE_30 = "23.718,61.5045", TEISKONTIE_35 = "23.81,61.5055";

	ApiConnection api;

	@Before
	public void setUp() {
		StandIn.start();
		api = ApiConnection.getInstance();
	}

	@Test
	public void geocodeListsEveryMatchOrNone() throws Exception {
		ArrayList<JSONObject> two = api.adressTranslate("hämeenkatu");
		assertEquals(2, two.size());
		assertEquals("Hämeenkatu 1, Tampere", JSONHandler.getProperName(two.get(0)));
		// An address with no match gives an empty list, not null or an exception.
		assertTrue(api.adressTranslate("Olematonkatu").isEmpty());
	}

	@Test
	public void routeByDepartureWalksRidesAndWalks() throws Exception {
		// Arguments are from, to, date as yyyyMMdd, time as HHmm, time type, then walk speed (as
		// the last test shows) and two further options.
		JSONArray routes = api.findRoute(PISPALAN_VALTATIE_30, TEISKONTIE_35, "20250310", "0803", "departure", "70", "default", "all");
		assertTrue(routes.length() > 1);
		for (int i = 0; i < routes.length(); i++) {
			RouteData route = JSONHandler.JSONArrayToRouteData(routes.getJSONArray(i));
			assertEquals(3, route.numberOfLegs);
			assertEquals("walk", route.legs.get(0).getString("type"));
			assertEquals("1", route.legs.get(1).getString("code"));
			assertEquals("walk", route.legs.get(2).getString("type"));
			// Times are fixed-width yyyyMMddHHmm digit strings, so string order is time order:
			// 202503100805 sorts after 202503100803.
			assertTrue(route.depTime.compareTo("202503100803") >= 0);
			assertTrue(route.firststop.compareTo(route.laststop) < 0);
		}
	}

	@Test
	public void routeByArrivalArrivesInTime() throws Exception {
		JSONArray routes = api.findRoute(PISPALAN_VALTATIE_30, TEISKONTIE_35, "20250310", "0900", "arrival", "70", "default", "all");
		// The last route in the array is taken as the one arriving latest; it must arrive after
		// 08:50 and no later than 09:00.
		RouteData latest = JSONHandler.JSONArrayToRouteData(routes.getJSONArray(routes.length() - 1));
		assertTrue(latest.arrTime.compareTo("202503100900") <= 0);
		assertTrue(latest.arrTime.compareTo("202503100850") > 0);
	}

	@Test
	public void stopListsDeparturesFromTheTime() throws Exception {
		// Unlike findRoute, the time comes before the date here.
		ArrayList<JSONObject> stops = api.stopInformation("0001", "0800", "20250310");
		assertEquals(1, stops.size());
		assertEquals("Keskustori", stops.get(0).getString("name_fi"));
		JSONArray departures = stops.get(0).getJSONArray("departures");
		assertTrue(departures.length() > 0);
		for (int i = 0; i < departures.length(); i++) {
			// Departure times are HHmm read as an int, so 0800 becomes 800 and 0805 becomes 805.
			assertTrue(departures.getJSONObject(i).getInt("time") >= 800);
		}
	}

	@Test
	public void lineQueryGivesStopsInOrder() throws Exception {
		ArrayList<JSONObject> lines = api.lineInformation("1 1");
		assertEquals(1, lines.size());
		JSONArray stops = lines.get(0).getJSONArray("line_stops");
		assertEquals("Pispala", stops.getJSONObject(0).getString("name"));
		assertEquals("TAYS", stops.getJSONObject(stops.length() - 1).getString("name"));
	}

	@Test
	public void warningsHaveInfoThenCurrentDisruptions() throws Exception {
		Element root = api.getWarnings();
		// The walk visits every sibling node, text nodes included, so the parsed warnings must
		// hold no whitespace between elements for the INFO check and the count of two to hold.
		Node info = root.getFirstChild();
		assertEquals("INFO", info.getNodeName());
		int disruptions = 0;
		for (Node n = info.getNextSibling(); n != null; n = n.getNextSibling()) {
			assertFalse(n.getTextContent().isEmpty());
			disruptions++;
		}
		assertEquals(2, disruptions);
	}

	@Test
	public void userInputErrorReachesTheCaller() throws Exception {
		try {
			// Walk speed 10 instead of 70 is the only change from the departure test.
			api.findRoute(PISPALAN_VALTATIE_30, TEISKONTIE_35, "20250310", "0803", "departure", "10", "default", "all");
			// fail() throws AssertionError, which is an Error, so the catch below does not swallow
			// it.
			fail();
		} catch (Exception e) {
			// The message doubles as the assertion message, so a failure shows what actually came
			// back.
			assertTrue(e.getMessage(), e.getMessage().startsWith("User input error: walk_speed"));
		}
	}
}
