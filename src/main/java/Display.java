import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The display: one full-screen canvas painted from a 176x220 offscreen image, the screen history,
 * the event and key queues, and the one display thread that runs events, keys and frames.
 */
public final class Display {
	public static MIDlet midlet;

	private static final int WIDTH = 176;
	private static final int HEIGHT = 220;
	private static final int FRAME_MS = 40;

	private static final Object lock = new Object();
	private static volatile Screen current = null;
	private static final Vector history = new Vector();
	private static final Vector events = new Vector();
	private static final Vector keys = new Vector();
	private static int [] heldCodes = new int[8];
	private static int [] heldActions = new int[8];
	private static int [] heldRepeats = new int[8];
	private static int heldCount = 0;
	private static Thread thread = null;
	private static volatile boolean running = false;
	private static volatile boolean suspended = false;
	private static boolean shown = false;
	private static boolean visible = true;
	private static volatile View canvas = null;
	private static Image image = null;

	/**
	 * The canvas: draws the offscreen image and hands keys and visibility to Display.
	 */
	private static final class View extends Canvas {

		View() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode) {
			keyEvent(keyCode, 0);
		}

		protected void keyRepeated(int keyCode) {
			keyEvent(keyCode, 1);
		}

		protected void keyReleased(int keyCode) {
			keyEvent(keyCode, 2);
		}

		protected void showNotify() {
			setVisible(true);
		}

		protected void hideNotify() {
			synchronized(keys) {
				heldCount = 0;
			}
			setVisible(false);
		}
	}

	/**
	 * Shows a screen. A Splash or null is not recorded in the history; a main menu (TextMenu of
	 * kind 0) clears it; a screen already in it cuts it back to below that entry. Then the screen
	 * is pushed on top, or replaces the top. Ends a suspension.
	 *
	 * @param screen    the screen, or null for a black screen
	 * @param push      <code>true</code> to push, <code>false</code> to replace the top
	 */
	public static void show(Screen screen, boolean push) {
		synchronized(lock) {
			if(screen!=null && !(screen instanceof Splash)) {
				int kind = screen instanceof TextMenu ? ((TextMenu) screen).kind : -1;
				if(kind==0)
					history.removeAllElements();
				for(int i=0; i<history.size(); i++) {
					Object o = history.elementAt(i);
					if(o==screen || (kind!=-1 && o instanceof TextMenu && ((TextMenu) o).kind==kind)) {
						history.setSize(i);
						break;
					}
				}
				if(push || history.isEmpty())
					history.addElement(screen);
				else
					history.setElementAt(screen, history.size()-1);
			}
		}
		setCurrent(screen);
	}

	/**
	 * Returns the screen shown.
	 *
	 * @return current screen, or null
	 */
	public static Screen current() {
		return current;
	}

	/**
	 * Drops the top of the history and shows the screen below; with none below, the MIDlet ends.
	 */
	public static void pop() {
		Screen below = null;
		synchronized(lock) {
			if(thread!=null && !running)
				return;
			if(!history.isEmpty())
				history.removeElementAt(history.size()-1);
			if(!history.isEmpty())
				below = (Screen) history.lastElement();
		}
		if(below!=null) {
			// A menu from the menu data is built again, in the current language and state
			if(below instanceof TextMenu && ((TextMenu) below).id>=0) {
				below = TextMenu.createScreen(((TextMenu) below).id);
				synchronized(lock) {
					history.setElementAt(below, history.size()-1);
				}
			}
			setCurrent(below);
			return;
		}
		running = false;
		AppController.instance.handleLifecycle(4);
		midlet.notifyDestroyed();
	}

	/**
	 * Queues an event: the display thread later calls AppController.instance.onEvent(type, source).
	 *
	 * @param type      event type
	 * @param source    event source
	 */
	public static void postEvent(int type, Object source) {
		synchronized(events) {
			events.addElement(new Object[]{new Integer(type), source});
		}
		start();
	}

	/**
	 * Reads record 1 of a record store.
	 *
	 * @param name  record store name
	 * @return      the record
	 * @throws Exception when the store or the record is missing
	 */
	public static byte[] readRecord(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			return rs.getRecord(1);
		} finally {
			close(rs);
		}
	}

	/**
	 * Writes record 1 of a record store, creating the store or the record when missing.
	 *
	 * @param data  record data
	 * @param name  record store name
	 * @throws Exception when the store cannot be written
	 */
	public static void writeRecord(byte[] data, String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			if(rs.getNumRecords()==0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			close(rs);
		}
	}

	/**
	 * Stops (true) the frames until the next show().
	 *
	 * @param suspend <code>true</code> to suspend
	 */
	public static void setSuspended(boolean suspend) {
		suspended = suspend;
	}

	/**
	 * Maps a key code to an action code: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 right softkey,
	 * 7 left softkey, 10 plus the digit for number keys, 0 for none.
	 *
	 * @param keyCode   key code of the canvas
	 * @return          action code
	 */
	public static int actionOf(int keyCode) {
		if(keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9)
			return 10 + keyCode - Canvas.KEY_NUM0;
		if(keyCode==-6)
			return 7;
		if(keyCode==-7)
			return 6;
		int action;
		try {
			action = canvas().getGameAction(keyCode);
		} catch(Exception e) {
			return 0;
		}
		switch(action) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.FIRE:
				return 5;
			default:
				return 0;
		}
	}

	/**
	 * Tells whether a key with the given action is held.
	 *
	 * @param action    action code
	 * @return          <code>true</code> while held
	 */
	public static boolean isHeld(int action) {
		synchronized(keys) {
			for(int i=0; i<heldCount; i++) {
				if(heldActions[i]==action)
					return true;
			}
		}
		return false;
	}

	/**
	 * Passes a change of visibility on to AppController.instance.handleLifecycle (3 shown, 2
	 * hidden); nothing after the MIDlet ended.
	 *
	 * @param visible <code>true</code> when visible
	 */
	public static void setVisible(boolean visible) {
		synchronized(lock) {
			if(Display.visible==visible || (thread!=null && !running))
				return;
			Display.visible = visible;
		}
		if(AppController.instance!=null)
			AppController.instance.handleLifecycle(visible ? 3 : 2);
	}

	/**
	 * The display thread's loop: events, keys, then a frame, about 25 times a second.
	 */
	private static void loop() {
		long last = System.currentTimeMillis();
		while(running) {
			long start = System.currentTimeMillis();
			Object [] queued = take(events);
			for(int i=0; running && i<queued.length; i++) {
				Object [] e = (Object []) queued[i];
				try {
					AppController.instance.onEvent(((Integer) e[0]).intValue(), e[1]);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			queued = take(keys);
			for(int i=0; running && i<queued.length; i++) {
				int [] k = (int []) queued[i];
				Screen s = current;
				try {
					if(s!=null)
						s.onKeyChar(k[0], k[1], k[0]>0 ? (char) k[0] : (char) 0);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			if(!running)
				return;
			long now = System.currentTimeMillis();
			if(suspended || canvas==null) {
				last = now;
			} else {
				Screen s = current;
				try {
					if(s!=null)
						s.setFrameDelta((int) (now - last));
					last = now;
					Graphics g = image.getGraphics();
					if(s==null) {
						g.setColor(0);
						g.fillRect(0, 0, WIDTH, HEIGHT);
					} else
						s.paintScreen(g);
				} catch(Throwable t) {
					last = now;
					t.printStackTrace();
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait>1 ? wait : 1);
			} catch(InterruptedException e) {}
		}
	}

	/**
	 * Empties a queue and returns what it held.
	 */
	private static Object[] take(Vector queue) {
		synchronized(queue) {
			Object [] queued = new Object[queue.size()];
			queue.copyInto(queued);
			queue.removeAllElements();
			return queued;
		}
	}

	/**
	 * Makes a screen current, hides the old one and ends a suspension; the first call puts the
	 * canvas on the MIDlet's display.
	 */
	private static void setCurrent(Screen screen) {
		Screen old;
		boolean first;
		synchronized(lock) {
			first = !shown;
			shown = true;
			canvas();
			old = current;
			current = screen;
			suspended = false;
		}
		if(first)
			javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
		start();
		if(old==screen)
			return;
		if(old!=null)
			old.onVisibilityChanged(false);
		if(screen!=null)
			screen.onVisibilityChanged(true);
	}

	/**
	 * Returns the canvas, created with the black offscreen image on first use.
	 */
	private static Canvas canvas() {
		synchronized(lock) {
			if(canvas==null) {
				image = Image.createImage(WIDTH, HEIGHT);
				Graphics g = image.getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, WIDTH, HEIGHT);
				canvas = new View();
			}
			return canvas;
		}
	}

	/**
	 * Starts the display thread if it is not running.
	 */
	private static void start() {
		synchronized(lock) {
			if(thread!=null)
				return;
			running = true;
			thread = new Thread() {
				public void run() {
					loop();
				}
			};
			thread.start();
		}
	}

	/**
	 * Queues a key press (0) or repeat (1), or ends a hold (2), tracking the held keys.
	 */
	private static void keyEvent(int code, int type) {
		synchronized(keys) {
			int i = 0;
			while(i<heldCount && heldCodes[i]!=code)
				i++;
			if(type==2) {
				if(i<heldCount) {
					heldCount--;
					heldCodes[i] = heldCodes[heldCount];
					heldActions[i] = heldActions[heldCount];
					heldRepeats[i] = heldRepeats[heldCount];
				}
				return;
			}
			int repeat = type;
			if(i<heldCount) {
				repeat = type==0 ? 0 : heldRepeats[i] + 1;
				heldRepeats[i] = repeat;
			} else if(i<heldCodes.length) {
				heldCodes[i] = code;
				heldActions[i] = actionOf(code);
				heldRepeats[i] = repeat;
				heldCount++;
			}
			keys.addElement(new int[]{code, repeat});
		}
	}

	/**
	 * Closes a record store, ignoring failures.
	 */
	private static void close(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch(Exception e) {}
	}
}
