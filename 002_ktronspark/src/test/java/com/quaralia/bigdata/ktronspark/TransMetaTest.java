/*
 * Checks that TransMeta, built from a .ktr file path, exposes the expected connections, enabled
 * hops, typed steps and error-handling links, and that a path to no file makes the constructor
 * throw an unchecked exception.
 */
package com.quaralia.bigdata.ktronspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaralia.bigdata.ktronspark.meta.StepErrorHandlingMeta;
import com.quaralia.bigdata.ktronspark.meta.TransMeta;
import com.quaralia.bigdata.ktronspark.step.impl.IsNullStep;
import com.quaralia.bigdata.ktronspark.step.impl.TableInputStep;
import com.quaralia.bigdata.ktronspark.step.impl.TableOutputStep;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TransMetaTest {

	@Test
	public void parsesConnectionsEnabledHopsStepsAndErrorLinks() throws Exception {
		// The classpath resource is turned into a URI and then a filesystem path, because the
		// constructor takes a path string rather than a stream.
		TransMeta meta = new TransMeta(getClass().getResource("/ktr/meta.ktr").toURI().getPath());

		// only the transformation's own connections, the encoded password decoded
		assertEquals(new HashSet<>(Arrays.asList("lab", "enc")), meta.getDatabases().keySet());
		assertEquals("lab", meta.getDatabases().get("lab").getPassword());
		assertEquals("secret", meta.getDatabases().get("enc").getPassword());
		assertEquals(Integer.valueOf(3307), meta.getDatabases().get("enc").getPort());

		// the disabled hop is dropped, and with it the step it alone reached
		assertEquals(Arrays.asList("In"), meta.getStartHops());
		assertFalse(meta.getToHops().containsKey("Off"));
		// Both remaining enabled hops lead into "Out".
		assertEquals(2, meta.getToHops().get("Out").size());
		assertEquals(new HashSet<>(Arrays.asList("In", "Check", "Out")), meta.getStepMetas().keySet());
		assertTrue(meta.getStepMetas().get("In").getStep() instanceof TableInputStep);
		assertTrue(meta.getStepMetas().get("Check").getStep() instanceof IsNullStep);
		assertTrue(meta.getStepMetas().get("Out").getStep() instanceof TableOutputStep);

		// The file defines exactly one error-handling link, from "Check" to "Out".
		assertEquals(1, meta.getStepErrorHandlingMetas().size());
		StepErrorHandlingMeta error = meta.getStepErrorHandlingMetas().get(0);
		assertEquals("Check", error.getSourceStep());
		assertEquals("Out", error.getTargetStep());
	}

	@Test(expected = RuntimeException.class)
	public void rejectsAMissingFile() {
		// This test passes for RuntimeException or any subclass of it.
		new TransMeta("no/such/file.ktr");
	}
}
