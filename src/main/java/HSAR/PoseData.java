/*
 * Holds a pose: an id, a scale, and translation and rotation arrays.
 */
package HSAR;

public class PoseData {

	public int id;
	
	public float scale;
	
	public float[] translation;
	
	public float[] rotation;
}
