// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * A mesh node with no geometry; made by Loader (M3G has no public no-argument constructor).
 */
public class Mesh extends Node {
	Mesh() {
	}

	Object3D create() {
		return new Mesh();
	}
}
