/**
 * Small maths helpers shared by the race, the HUD and the garage: sine and cosine in degrees,
 * index wrapping, 2D normalisation and clamping, plus scratch vectors reused to avoid
 * allocations.
 */
public final class Geom {

	/**
	 * Scratch 2D vectors (x, y) used by the HUD, and a 3D vector (x, y, z) for
	 * Transformable.getTranslation.
	 */
	public static final float[] tangent = new float[2], normal = new float[2], tmpVector = new float[3];

	/**
	 * Cosine of an angle in degrees.
	 *
	 * @param degrees angle
	 * @return cosine
	 */
	public static float cos(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	/**
	 * Sine of an angle in degrees.
	 *
	 * @param degrees angle
	 * @return sine
	 */
	public static float sin(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	/**
	 * Wraps an index into 0 .. count - 1, also for negative indexes: wrapIndex(-1, 10) is 9.
	 *
	 * @param index index
	 * @param count number of entries; 0 or less gives 0
	 * @return index modulo count, never negative
	 */
	public static int wrapIndex(int index, int count) {
		if(count<=0)
			return 0;
		index %= count;
		return index<0 ? index+count : index;
	}

	/**
	 * Scales a 2D vector (x, y) to length 1; a zero vector is left as it is.
	 *
	 * @param v vector, changed in place
	 */
	public static void normalize(float[] v) {
		float length = (float) Math.sqrt(v[0]*v[0]+v[1]*v[1]);
		if(length>0) {
			v[0] /= length;
			v[1] /= length;
		}
	}

	/**
	 * Limits a value to a range.
	 *
	 * @param v   value
	 * @param min lowest result
	 * @param max highest result
	 * @return v held within min .. max
	 */
	public static float clamp(float v, float min, float max) {
		return v<min ? min : (v>max ? max : v);
	}
}
