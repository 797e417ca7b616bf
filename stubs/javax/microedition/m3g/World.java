// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * The root of a scene, with the camera it is rendered from.
 */
public class World extends Group {
	private Camera activeCamera;

	/** Sets the camera the world is rendered from; NullPointerException for null. */
	public void setActiveCamera(Camera camera) {
		if (camera == null)
			throw new NullPointerException();
		activeCamera = camera;
	}

	/** Returns the active camera, or null. */
	public Camera getActiveCamera() {
		return activeCamera;
	}

	Object3D create() {
		return new World();
	}

	void copyTo(Object3D copy) {
		super.copyTo(copy);
		((World) copy).activeCamera = activeCamera;
	}
}
