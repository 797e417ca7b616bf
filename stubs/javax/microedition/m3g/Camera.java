// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * A camera node; its projection is checked and not kept, nothing is drawn.
 */
public class Camera extends Node {
	/**
	 * Sets a perspective projection (fovy in degrees). IllegalArgumentException unless
	 * 0 < fovy < 180 and aspectRatio, near and far are positive.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f)
			throw new IllegalArgumentException();
	}

	Object3D create() {
		return new Camera();
	}
}
