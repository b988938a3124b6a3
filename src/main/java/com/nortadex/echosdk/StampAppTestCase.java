/*
 * Judges whether touch points form a plausible stamp by their spacing in millimetres. isValidStamp
 * converts each pixel coordinate with the given dpi, measures every pair among the first
 * pointCount points, and accepts only when the closest pair is at least 8.42 mm apart and the
 * farthest at most sqrt(2738)+2.58, about 54.91 mm.
 */
package com.nortadex.echosdk;

import java.util.ArrayList;

public class StampAppTestCase {

    protected static boolean isValidStamp(ArrayList<EchossLayout.EchossPoint> snapshot, int pointCount, float xDpi, float yDpi) {
        if (pointCount > EchossManager.patternCount) {
            return false;
        }

        ArrayList<Float> x = new ArrayList<Float>();
        ArrayList<Float> y = new ArrayList<Float>();

        for (EchossLayout.EchossPoint point : snapshot) {
            x.add(point.x);
            y.add(point.y);
        }

        int xSize = x.size();
        int ySize = y.size();

        EchossLog.d("Size : " + pointCount + " / xSize : " + xSize + " / ySize : " + ySize);

        // pointCount is capped at the snapshot size; a smaller count leaves trailing entries, such
        // as -1 padding, out of the comparison.
        if (pointCount >= xSize || pointCount >= ySize) {
            if (xSize > ySize) {
                pointCount = ySize;
            } else {
                pointCount = xSize;
            }
        }

        // One point or none has no pair to measure.
        if (pointCount <= 1) return false;

        // pairwise distances in millimetres
        int len = pointCount * (pointCount - 1) / 2;
        // n points give n(n-1)/2 pairs, e.g. 5 points give 10 distances; pixels divided by dpi
        // times 25.4 gives mm, so 100 px at 254 dpi is 10 mm.
        float[] distances = new float[len];
        int i = 0;
        for (int z = 0; z < pointCount - 1; z++) {
            for (int z1 = z + 1; z1 < pointCount; z1++) {
                float x1 = ((x.get(z)) / xDpi) * 25.4f;
                float y1 = ((y.get(z)) / yDpi) * 25.4f;
                float x2 = ((x.get(z1)) / xDpi) * 25.4f;
                float y2 = ((y.get(z1)) / yDpi) * 25.4f;

                float dist = (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + (y1 - y2) * (y1 - y2));
                distances[i] = dist;
                i++;
                EchossLog.d("Compare " + dist + " -- " + z +
                        " : " + x.get(z) +
                        "," + y.get(z) +
                        " " + z1 +
                        " : " + x.get(z1) +
                        "," + y.get(z1));
            }
        }

        float max = distances[0];
        float min = distances[0];

        for (int z = 1; z < i; z++) {
            if (distances[z] > max)
                max = distances[z];
            if (distances[z] < min)
                min = distances[z];
        }

        if (min < 8.42f) {
            EchossLog.d("Min False -- Min : " + min + " < MinLimit : 8.42");
            return false;
        }

        float maxLimit = (float) (Math.sqrt(2738.0) + 2.58);
        if (max > maxLimit) {
            EchossLog.d("Max False -- Max : " + max + " > MaxLimit : " + maxLimit);
            return false;
        }

        return true;
    }

}
