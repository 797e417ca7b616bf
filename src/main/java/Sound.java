import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects: one MMAPI player at a time, made from a WAV sound resource. The
 * players are driven by a short-lived thread of their own, so a missing or stuck audio device
 * never blocks the game; every failure is ignored.
 */
public final class Sound {
	private static boolean on = false;
	private static final Object lock = new Object();
	private static Thread thread = null;
	/** Pending request: null none, a byte[] to play, PAUSE or STOP */
	private static Object request = null;
	private static int requestLoops = 0;
	private static final Object PAUSE = new Object();
	private static final Object STOP = new Object();
	private static volatile Player player = null;

	/**
	 * Turns sound on or off; off stops and frees what plays.
	 *
	 * @param enabled <code>true</code> for on
	 */
	public static void setEnabled(boolean enabled) {
		on = enabled;
		if(!enabled)
			stop();
	}

	/**
	 * Tells whether sound is on.
	 *
	 * @return <code>true</code> when on
	 */
	public static boolean isOn() {
		return on;
	}

	/**
	 * Stops the previous sound and, when sound is on, plays a sound resource.
	 *
	 * @param id    sound resource id
	 * @param loops times to play, -1 for ever
	 */
	public static void play(int id, int loops) {
		Object data = null;
		if(on) {
			try {
				data = Resources.getResourceData(id);
			} catch(Throwable t) {}
		}
		post(data instanceof byte[] ? data : PAUSE, loops);
	}

	/**
	 * Stops what plays.
	 */
	public static void pause() {
		post(PAUSE, 0);
	}

	/**
	 * Stops and frees what plays.
	 */
	public static void stop() {
		post(STOP, 0);
	}

	/**
	 * Hands a request to the sound thread, started when none runs; a newer request replaces one
	 * not yet taken.
	 */
	private static void post(Object what, int loops) {
		synchronized(lock) {
			if(thread==null && player==null && !(what instanceof byte[]))
				return;
			request = what;
			requestLoops = loops;
			if(thread==null) {
				thread = new Thread() {
					public void run() {
						serve();
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * The sound thread: carries out the requests in turn, and ends when none is left.
	 */
	private static void serve() {
		while(true) {
			Object what;
			int loops;
			synchronized(lock) {
				if(request==null) {
					thread = null;
					return;
				}
				what = request;
				loops = requestLoops;
				request = null;
			}
			Player p = player;
			try {
				if(p!=null)
					p.stop();
			} catch(Throwable t) {}
			if(what==PAUSE)
				continue;
			player = null;
			try {
				if(p!=null)
					p.close();
			} catch(Throwable t) {}
			if(what==STOP)
				continue;
			try {
				p = Manager.createPlayer(new ByteArrayInputStream((byte []) what), "audio/x-wav");
				player = p;
				p.realize();
				p.prefetch();
				p.setLoopCount(loops);
				p.start();
			} catch(Throwable t) {}
		}
	}
}
