/*
 * Checks StampAppTestCase.isValidStamp on points laid along one line at 25.4 dpi, so pixel
 * positions read directly as millimetres. The tests cover the lower and upper distance limits and
 * cases where the point count does not fit.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StampAppTestCaseTest {

	// At 25.4 dpi a pixel is a millimetre.
	private static final float DPI = 25.4f;

	private final EchossLayout layout = new EchossLayout(RuntimeEnvironment.getApplication());

	/** Points along the x axis at the given positions, in mm. */
	private ArrayList<EchossLayout.EchossPoint> points(float... xs) {
		ArrayList<EchossLayout.EchossPoint> points = new ArrayList<>();
		// Every point gets y 10 and size 0.1, so only the x gaps vary.
		for (float x : xs) points.add(layout.new EchossPoint(x, 10f, 0.1f));
		return points;
	}

	@Test
	public void distancesMustLieBetweenTheLimits() {
		// Every pair counts, not just neighbours: here the smallest gap is 8.5 mm and the largest,
		// 0 to 54.8, is 54.8 mm. Both lie within 8.42 and sqrt(2738) + 2.58 ≈ 54.91.
		assertTrue(StampAppTestCase.isValidStamp(points(0, 8.5f, 30, 54.8f), 4, DPI, DPI));
		assertFalse("closer than 8.42 mm", StampAppTestCase.isValidStamp(points(0, 8.4f, 30), 3, DPI, DPI));
		assertFalse("farther than sqrt(2738) + 2.58 mm", StampAppTestCase.isValidStamp(points(0, 30, 55f), 3, DPI, DPI));
	}

	@Test
	public void pointCountMustFitThePattern() {
		assertFalse("one point", StampAppTestCase.isValidStamp(points(0), 1, DPI, DPI));
		assertFalse("more than patternCount", StampAppTestCase.isValidStamp(points(0, 10, 20, 30, 40, 50), 6, DPI, DPI));
	}
}
