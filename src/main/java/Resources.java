import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/**
 * Game data by resource id, read from the jar's /res folder and kept until released. Ids and
 * files: 0, 1 blank PNG (blank.png); 2-13 level node lists (level.txt); 15, 18, 20-25 sprite
 * sets (sprites.txt, regions of the blank sheet.png); 16, 17 English and Spanish strings; 26
 * language list; 27 menu data; 28-31, -2, -3, -4 sounds (silence.wav); 46-49 tracks; 50-53 car
 * models (car.txt); 54, 55 node lists. Other files are named after their id (16.txt ...). Text
 * files are UTF-8, one entry a line, '#' lines are comments; each file's header tells its format.
 * Every method that touches the stored data is synchronized: LoadTask loads on a background
 * thread while the display thread draws.
 */
public final class Resources {
	/** When non-null as the language list 26 loads, its rows (name, code, prompt, title) go here */
	public static String[][] stringTable = null;

	/** Lowest id; the data of id is data[id - FIRST] */
	private static final int FIRST = -4;
	private static final Object[] data = new Object[60];
	/** Resources kept by selectResource until clearSlot */
	private static final boolean[] pinned = new boolean[60];
	/** String table that getString reads, 16 or 17 */
	private static int strings = 16;
	/** Sprite id to {set, width, height, anchorX, anchorY, sheetY}; from sprites.txt on first use */
	private static short[][] sprites = null;
	/** The blank sheet every sprite is a region of */
	private static Image sheet = null;

	/**
	 * Loads a resource; loading a loaded one again is harmless. Loading 16 or 17 makes it the
	 * string table of getString; loading 26 puts a new array of its rows in stringTable when
	 * stringTable is not null.
	 *
	 * @param id resource id
	 */
	public static synchronized void loadResource(int id) {
		if(id<FIRST || id-FIRST>=data.length)
			return;
		if(data[id-FIRST]==null)
			data[id-FIRST] = read(id);
		if(id==16 || id==17)
			strings = id;
		if(id==26 && stringTable!=null && data[id-FIRST]!=null) {
			String[][] rows = (String[][]) data[id-FIRST];
			stringTable = new String[rows.length][];
			System.arraycopy(rows, 0, stringTable, 0, rows.length);
		}
	}

	/**
	 * Frees a resource, unless selectResource keeps it.
	 *
	 * @param id resource id
	 */
	public static synchronized void releaseResource(int id) {
		if(id>=FIRST && id-FIRST<data.length && !pinned[id-FIRST])
			data[id-FIRST] = null;
	}

	/**
	 * Keeps a resource: loads it and holds it through releaseResource until clearSlot. The race
	 * keeps its HUD picture (0) this way; releaseGameResources clears slots 0 and 1 after it.
	 *
	 * @param id resource id
	 */
	public static synchronized void selectResource(int id) {
		loadResource(id);
		if(id>=FIRST && id-FIRST<data.length)
			pinned[id-FIRST] = true;
	}

	/**
	 * Ends the hold of selectResource on a resource (a slot) and frees it.
	 *
	 * @param slot resource id
	 */
	public static synchronized void clearSlot(int slot) {
		if(slot>=FIRST && slot-FIRST<data.length) {
			pinned[slot-FIRST] = false;
			data[slot-FIRST] = null;
		}
	}

	/**
	 * Chooses the string table of a language, a row of the language list (0 English: 16, 1
	 * Spanish: 17); the other table is freed, the chosen one loads when first read.
	 *
	 * @param language language index
	 */
	public static synchronized void setLanguage(int language) {
		int id = language==1 ? 17 : 16;
		if(id!=strings)
			releaseResource(strings);
		strings = id;
	}

	/**
	 * Runs a task on a new background thread.
	 *
	 * @param task task
	 */
	public static void runTask(Runnable task) {
		new Thread(task).start();
	}

	/**
	 * Returns a text of the current string table, loading the table again if it was released.
	 *
	 * @param id    string id
	 * @return      the text, "" for an unknown id
	 */
	public static synchronized String getString(int id) {
		if(data[strings-FIRST]==null)
			loadResource(strings);
		String[] t = (String[]) data[strings-FIRST];
		return t!=null && id>=0 && id<t.length && t[id]!=null ? t[id] : "";
	}

	/**
	 * Returns a text with its parameters filled in: %0 is params[0], %1 params[1] and so on.
	 *
	 * @param id        string id
	 * @param params    parameters
	 * @return          the text
	 */
	public static String formatText(int id, String[] params) {
		String s = getString(id);
		StringBuffer b = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			int p = i+1<s.length() ? s.charAt(i+1)-'0' : -1;
			if(s.charAt(i)=='%' && p>=0 && p<=9) {
				if(params!=null && p<params.length && params[p]!=null)
					b.append(params[p]);
				i++;
			} else
				b.append(s.charAt(i));
		}
		return b.toString();
	}

	/**
	 * Draws a sprite with its anchor at (x, y); a sprite of a set not loaded, an unknown or a
	 * negative id draws nothing.
	 *
	 * @param x     x of the anchor
	 * @param y     y of the anchor
	 * @param id    sprite id
	 * @param g     graphics
	 */
	public static synchronized void drawSprite(int x, int y, int id, Graphics g) {
		short[] s = sprite(id);
		if(s==null || data[s[0]-FIRST]==null)
			return;
		Image img = (Image) data[s[0]-FIRST];
		int w = Math.min(s[1], img.getWidth());
		int h = Math.min(s[2], img.getHeight() - s[5]);
		if(w>0 && h>0)
			g.drawRegion(img, 0, s[5], w, h, 0/*Sprite.TRANS_NONE*/, x-s[3], y-s[4],
					Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Returns a sprite's width plus spacing.
	 *
	 * @param id        sprite id
	 * @param spacing   pixels added
	 * @return          width + spacing
	 */
	public static int glyphWidth(int id, int spacing) {
		return readInt(id, 0) + spacing;
	}

	/**
	 * Returns a sprite metric, known whether or not its set is loaded.
	 *
	 * @param id    sprite id
	 * @param field 0 width, 1 height, 2 anchorX, 3 anchorY
	 * @return      the metric, 0 for an unknown sprite
	 */
	public static synchronized int readInt(int id, int field) {
		short[] s = sprite(id);
		return s!=null && field>=0 && field<4 ? s[field+1] : 0;
	}

	/**
	 * Returns a loaded resource: byte[] for the PNGs, sounds, node lists and menu data, Track[]
	 * for tracks, String[] (by id) for strings, String[][] for the language list, the sheet Image
	 * for a sprite set.
	 *
	 * @param id    resource id
	 * @return      the data, null when not loaded
	 */
	public static synchronized Object getResourceData(int id) {
		return id>=FIRST && id-FIRST<data.length ? data[id-FIRST] : null;
	}

	/**
	 * Reads the objects of a loaded node list resource, new ones each call.
	 *
	 * @param id    resource id (2-13, 50-55)
	 * @return      the objects in file order, none when not loaded or unreadable
	 */
	public static Object3D[] loadObjects(int id) {
		Object b = getResourceData(id);
		if(b instanceof byte[]) {
			try {
				return Loader.load((byte[]) b, 0);
			} catch(IOException e) {}
		}
		return new Object3D[0];
	}

	/**
	 * Reads a resource's file into its stored form; null when missing.
	 */
	private static Object read(int id) {
		if(id==15 || id==18 || (id>=20 && id<=25)) {
			if(sheet==null) {
				byte[] b = bytes("sheet.png");
				try {
					sheet = Image.createImage(b, 0, b.length);
				} catch(RuntimeException e) {}
			}
			return sheet;
		}
		if(id==16 || id==17) {
			Vector v = lines(id + ".txt");
			int n = 0;
			for(int i=0; i<v.size(); i++)
				n = Math.max(n, idOf((String) v.elementAt(i)) + 1);
			String[] t = new String[n];
			for(int i=0; i<v.size(); i++) {
				String line = (String) v.elementAt(i);
				if(idOf(line)>=0)
					t[idOf(line)] = unescape(line.substring(line.indexOf('\t') + 1));
			}
			return t;
		}
		if(id==26) {
			Vector v = lines("26.txt");
			String[][] rows = new String[v.size()][];
			for(int i=0; i<rows.length; i++)
				rows[i] = fields((String) v.elementAt(i));
			return rows;
		}
		if(id>=46 && id<=49) {
			Vector v = lines(id + ".txt");
			Track[] tracks = new Track[v.size()];
			for(int i=0; i<tracks.length; i++) {
				int[] n = ints((String) v.elementAt(i));
				Track t = new Track();
				t.closed = n[0];
				t.startIndex = n[1];
				t.points = new short[(n.length-2)/2][];
				for(int j=0; j<t.points.length; j++)
					t.points[j] = new short[]{(short) n[2+2*j], (short) n[3+2*j]};
				tracks[i] = t;
			}
			return tracks;
		}
		if(id<0 || (id>=28 && id<=31))
			return bytes("silence.wav");
		if(id<=1)
			return bytes("blank.png");
		if(id<=13)
			return bytes("level.txt");
		if(id>=50 && id<=53)
			return bytes("car.txt");
		return bytes(id + ".txt");
	}

	/**
	 * Returns the entry of a sprite, reading the sprite table (sprites.txt: lines "id set width
	 * height anchorX anchorY sheetY") on first use; null for an unknown id.
	 */
	private static short[] sprite(int id) {
		if(sprites==null) {
			Vector v = lines("sprites.txt");
			sprites = new short[0][];
			for(int i=0; i<v.size(); i++) {
				int[] n = ints((String) v.elementAt(i));
				if(n[0]>=sprites.length) {
					short[][] t = new short[n[0]+1][];
					System.arraycopy(sprites, 0, t, 0, sprites.length);
					sprites = t;
				}
				sprites[n[0]] = new short[]{(short) n[1], (short) n[2], (short) n[3], (short) n[4],
						(short) n[5], (short) n[6]};
			}
		}
		return id>=0 && id<sprites.length ? sprites[id] : null;
	}

	/** Returns the bytes of a file in /res, or null. */
	private static byte[] bytes(String name) {
		InputStream in = Resources.class.getResourceAsStream("/res/" + name);
		if(in==null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = in.read(buf))>0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch(IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch(IOException e) {}
		}
	}

	/** Returns the lines of a UTF-8 text file in /res, without empty and '#' lines. */
	private static Vector lines(String name) {
		Vector v = new Vector();
		byte[] b = bytes(name);
		String s;
		try {
			s = b==null ? "" : new String(b, "UTF-8");
		} catch(IOException e) {
			return v;
		}
		for(int start=0; start<s.length(); ) {
			int end = s.indexOf('\n', start);
			if(end<0)
				end = s.length();
			String line = s.substring(start, end > start && s.charAt(end-1)=='\r' ? end-1 : end);
			if(line.length()>0 && line.charAt(0)!='#')
				v.addElement(line);
			start = end + 1;
		}
		return v;
	}

	/** Returns the whitespace-separated integers of a line. */
	private static int[] ints(String s) {
		int[] r = new int[s.length()/2 + 1];
		int n = 0;
		for(int i=0; i<s.length(); ) {
			while(i<s.length() && s.charAt(i)<=' ')
				i++;
			int j = i;
			while(j<s.length() && s.charAt(j)>' ')
				j++;
			if(j>i)
				r[n++] = Integer.parseInt(s.substring(i, j));
			i = j;
		}
		int[] t = new int[n];
		System.arraycopy(r, 0, t, 0, n);
		return t;
	}

	/** Returns the tab-separated fields of a line. */
	private static String[] fields(String s) {
		Vector v = new Vector();
		int start = 0;
		for(int tab; (tab = s.indexOf('\t', start))>=0; start = tab + 1)
			v.addElement(s.substring(start, tab));
		v.addElement(s.substring(start));
		String[] f = new String[v.size()];
		v.copyInto(f);
		return f;
	}

	/** Returns the id before the tab of a string table line, -1 if none. */
	private static int idOf(String line) {
		int tab = line.indexOf('\t');
		try {
			return tab>0 ? Integer.parseInt(line.substring(0, tab).trim()) : -1;
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	/** Replaces the escapes \n, \t and \\ of a text. */
	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c=='\\' && i+1<s.length()) {
				c = s.charAt(++i);
				if(c=='n')
					c = '\n';
				else if(c=='t')
					c = '\t';
			}
			b.append(c);
		}
		return b.toString();
	}
}
