// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the project's plain text node lists instead of M3G files.
 */
public class Loader {
	private Loader() {
	}

	/**
	 * Reads a node list from data[offset..]: UTF-8 text, one object a line,
	 * "Class userID parentUserID [x y z]" with Class World, Group, Mesh or Camera; '#' starts a
	 * comment. Each object is added to the last earlier object with its parent user ID (0: no
	 * parent). Returns all objects in file order; IOException for bad data.
	 */
	public static Object3D[] load(byte[] data, int offset) throws IOException {
		String text = new String(data, offset, data.length - offset, "UTF-8");
		Vector objects = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			start = end + 1;
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			Vector f = words(line);
			if (f.size() == 0)
				continue;
			if (f.size() != 3 && f.size() != 6)
				throw new IOException("bad line: " + line);
			Node node = newNode((String) f.elementAt(0));
			try {
				node.setUserID(Integer.parseInt((String) f.elementAt(1)));
				int parentID = Integer.parseInt((String) f.elementAt(2));
				if (f.size() == 6) {
					node.setTranslation(Float.parseFloat((String) f.elementAt(3)),
						Float.parseFloat((String) f.elementAt(4)),
						Float.parseFloat((String) f.elementAt(5)));
				}
				if (parentID != 0)
					findParent(objects, parentID).addChild(node);
			} catch (IllegalArgumentException e) {
				// a bad number (NumberFormatException) or a child addChild refuses
				throw new IOException("bad line: " + line);
			}
			objects.addElement(node);
		}
		Object3D[] result = new Object3D[objects.size()];
		objects.copyInto(result);
		return result;
	}

	/** Splits line at spaces, tabs and other control characters. */
	private static Vector words(String line) {
		Vector words = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < n && line.charAt(i) > ' ')
				i++;
			if (i > start)
				words.addElement(line.substring(start, i));
		}
		return words;
	}

	/** Returns a new node of the named class. */
	private static Node newNode(String name) throws IOException {
		if (name.equals("World"))
			return new World();
		if (name.equals("Group"))
			return new Group();
		if (name.equals("Mesh"))
			return new Mesh();
		if (name.equals("Camera"))
			return new Camera();
		throw new IOException("unknown class: " + name);
	}

	/** Returns the last object in objects with user ID id, which must be a Group. */
	private static Group findParent(Vector objects, int id) throws IOException {
		for (int i = objects.size() - 1; i >= 0; i--) {
			Object3D o = (Object3D) objects.elementAt(i);
			if (o.getUserID() == id) {
				if (o instanceof Group)
					return (Group) o;
				break;
			}
		}
		throw new IOException("no group with user ID " + id);
	}
}
