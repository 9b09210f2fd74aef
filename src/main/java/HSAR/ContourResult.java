/*
 * Holds a contour result: point count, confidence, and coordinate and point arrays.
 */
package HSAR;

public class ContourResult {
    public int count;
    public float confidence;
    public float[] coords;
    public float[] points;
}
