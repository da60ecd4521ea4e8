/*
 * Writes a SearchParameters holding from, to and a cycle type into memory through Java object
 * serialization, then reads it back. The getParamsArr values must match.
 */
package com.prilatia.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search parameters go between screens and into alarms serialized; a cycle search's parameters
 * come back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchParametersTest {

	@Test
	public void cycleSearchParametersSurviveSerialization() throws Exception {
		SearchParameters params = new SearchParameters();
		// org.json's parser accepts unquoted keys and single-quoted strings.
		params.setFrom(new JSONObject("{name:'Pispalan valtatie 30',coords:'23.718,61.5045'}"));
		params.setTo(new JSONObject("{name:'Teiskontie 35',coords:'23.81,61.5055'}"));
		params.setCycleType("klerotarmac");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(params);

		SearchParameters read = (SearchParameters) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Arrays compare by identity, so both are wrapped as lists to compare them element by
		// element.
		assertEquals(Arrays.asList(params.getParamsArr()), Arrays.asList(read.getParamsArr()));
	}
}
