// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * An object with a translation, an orientation (angle in degrees about an axis) and a scale.
 */
public abstract class Transformable extends Object3D {
	private final float[] translation = new float[3];
	/** Angle, then the axis x, y, z. */
	private final float[] orientation = new float[4];
	private final float[] scale = { 1.0f, 1.0f, 1.0f };

	/** Sets the translation. */
	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	/** Copies the translation into xyz[0..2]; IllegalArgumentException if xyz is shorter. */
	public void getTranslation(float[] xyz) {
		if (xyz.length < 3)
			throw new IllegalArgumentException();
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	/**
	 * Sets the orientation: angle degrees about (ax, ay, az). IllegalArgumentException for a
	 * zero axis with a non-zero angle.
	 */
	public void setOrientation(float angle, float ax, float ay, float az) {
		if (angle != 0.0f && ax == 0.0f && ay == 0.0f && az == 0.0f)
			throw new IllegalArgumentException();
		orientation[0] = angle;
		orientation[1] = ax;
		orientation[2] = ay;
		orientation[3] = az;
	}

	/** Multiplies the current scale by (sx, sy, sz). */
	public void scale(float sx, float sy, float sz) {
		scale[0] *= sx;
		scale[1] *= sy;
		scale[2] *= sz;
	}

	void copyTo(Object3D copy) {
		super.copyTo(copy);
		Transformable t = (Transformable) copy;
		System.arraycopy(translation, 0, t.translation, 0, 3);
		System.arraycopy(orientation, 0, t.orientation, 0, 4);
		System.arraycopy(scale, 0, t.scale, 0, 3);
	}
}
