/*
 * Holds feature points in parallel xs and ys arrays, each MAX_POINTS (100) long, plus match count
 * and quality.
 */
package HSAR;

public class FeatureResult {

	public float[] xs = new float[MAX_POINTS];
	public float[] ys = new float[MAX_POINTS];
	public int matchCount;
	public float quality;
	public int pointCount;
	
	public static final int MAX_POINTS = 100;
}
