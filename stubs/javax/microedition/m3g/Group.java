// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node holding child nodes, in the order they were added.
 */
public class Group extends Node {
	private final Vector children = new Vector();

	/**
	 * Adds child. IllegalArgumentException if child is null, already has a parent, is a World,
	 * or is this group or one of its ancestors.
	 */
	public void addChild(Node child) {
		if (child == null || child.parent != null || child instanceof World)
			throw new IllegalArgumentException();
		for (Node n = this; n != null; n = n.parent) {
			if (n == child)
				throw new IllegalArgumentException();
		}
		child.parent = this;
		children.addElement(child);
	}

	/** Removes child; does nothing if it is null or not a child of this group. */
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	/** Returns the number of children. */
	public int getChildCount() {
		return children.size();
	}

	/** Returns child number index (from 0). */
	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++)
			found = getChild(i).find(userID);
		return found;
	}

	Object3D create() {
		return new Group();
	}

	void copyTo(Object3D copy) {
		super.copyTo(copy);
		for (int i = 0; i < children.size(); i++)
			((Group) copy).addChild((Node) getChild(i).duplicate());
	}
}
