/*
 * Holds a point's x and y, plus two-element min and max arrays.
 */
package HSAR;

public class PointPair {

	public float x, y;
	public float[] min = new float[2];
	public float[] max = new float[2];
}
