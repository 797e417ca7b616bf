// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

/**
 * Base of every M3G object: a user ID, find and duplicate.
 */
public abstract class Object3D {
	private int userID;

	/** Returns the user ID (0 unless set). */
	public int getUserID() {
		return userID;
	}

	/** Sets the user ID. */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * Returns the first object with the given user ID among this object and its descendants
	 * (depth first), or null.
	 */
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	/**
	 * Returns a copy of this object; a Group's copy holds copies of its children. The copy has
	 * no parent.
	 */
	public final Object3D duplicate() {
		Object3D copy = create();
		copyTo(copy);
		return copy;
	}

	/** Returns a new object of this class with default values, for duplicate. */
	abstract Object3D create();

	/** Copies this object's values into copy; subclasses add their own. */
	void copyTo(Object3D copy) {
		copy.userID = userID;
	}
}
