// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * A scene graph node: a parent and a rendering-enable flag.
 */
public abstract class Node extends Transformable {
	/** Set and cleared by Group.addChild / removeChild. */
	Group parent;
	private boolean renderingEnabled = true;

	/** Shows or hides this node and its descendants. */
	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	/** Returns the rendering-enable flag (true by default). */
	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	/** Returns the Group holding this node, or null. */
	public Node getParent() {
		return parent;
	}

	void copyTo(Object3D copy) {
		super.copyTo(copy);
		((Node) copy).renderingEnabled = renderingEnabled;
	}
}
