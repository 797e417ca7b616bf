import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * The tests' phone: starts the game in MicroEmulator, headless and in this JVM (so the game's
 * statics are the test's), presses its keys as a player does and waits for what it shows.
 */
public final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

	/** Starts the MIDlet from game.jad, with record stores "memory" or "file". */
	static void boot(String rms) {
		org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
				"--propertiesjad", "game.jad", "GameMidlet"});
	}

	/** First start: boots, picks the language (0 English, 1 Spanish), answers the sound question by softkey. */
	static void start(int language, boolean sound) {
		boot("memory");
		waitFor("language menu", () -> menu() != null && menu().id == -1 && shown());
		pick(language);
		waitFor("sound question", () -> isMenu(40));
		key(sound ? SOFT_L : SOFT_R);
		waitFor("main menu", () -> isMenu(32), 15000);
	}

	/** Whether the game's canvas is on the phone's display. */
	static boolean shown() {
		org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return d != null && d.getCurrent() != null;
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** Presses and releases a key, then waits for a frame to take it. */
	static void key(int code) {
		press(code);
		release(code);
		sleep(120);
	}

	/** Presses (down) or releases a key and waits until the game has it so. */
	static void hold(int code, boolean down) {
		if(down)
			press(code);
		else
			release(code);
		waitFor("key " + code, () -> Display.isHeld(Display.actionOf(code)) == down);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		waitFor(what, done, 5000);
	}

	static void waitFor(String what, BooleanSupplier done, long ms) {
		for(long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); sleep(2))
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
	}

	/** The right softkey, back to the main menu. */
	static void back() {
		key(SOFT_R);
		waitFor("main menu", () -> isMenu(32));
	}

	/** The menu shown, or null. */
	static TextMenu menu() {
		Screen s = Display.current();
		return s instanceof TextMenu ? (TextMenu) s : null;
	}

	static boolean isMenu(int id) {
		return menu() != null && menu().id == id;
	}

	/** Moves the focus of the menu shown to an item with the keys and chooses it. */
	static void pick(int index) {
		TextMenu m = menu();
		while(m.selectedIndex != index) {
			int from = m.selectedIndex;
			press(from < index ? DOWN : UP);
			release(from < index ? DOWN : UP);
			waitFor("focus", () -> m.selectedIndex != from);
		}
		key(FIRE);
	}

	/** Chooses the item of the menu shown whose text is the string id. */
	static void pick(int textId, int menuAfter) {
		pick(find(menu(), Resources.getString(textId)));
		if(menuAfter != 0)
			waitFor("menu " + menuAfter, () -> isMenu(menuAfter));
	}

	/** Index of the item with a text, -1 if none. */
	static int find(TextMenu m, String text) {
		for(int i = 0; i < m.getItemCount(); i++)
			if(text(m.getItem(i)).equals(text))
				return i;
		return -1;
	}

	/** The text of an item, its lines joined by '\n'. */
	static String text(MenuItem item) {
		StringBuilder b = new StringBuilder();
		for(Object line : (Object[]) get(item, "lines"))
			b.append(b.length() > 0 ? "\n" : "").append((String) get(line, "text"));
		return b.toString();
	}

	/** A field, private ones too, of an object or (for a Class) a static one. */
	static Object get(Object o, String name) {
		try {
			Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Record 1 of a record store, null when missing. */
	static byte[] record(String name) {
		try {
			return Display.readRecord(name);
		} catch(Exception e) {
			return null;
		}
	}

	/** The garage's popup: 0 none, 1 a message, 2 a question. */
	static int popup() {
		return (Byte) get(GameCanvas.class, "popupMode");
	}

	/** A time as the results show it, mm:ss:hh. */
	static String time(int ms) {
		return String.format("%02d:%02d:%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
	}

	/** Item i of the garage's list (0) or popup (1). */
	static String garageItem(int menu, int i) {
		return text(((TextMenu[]) get(GameCanvas.class, "menus"))[menu].getItem(i));
	}

	/** Waits for a garage screen, closing the messages on the way. */
	static void garage(int screen) {
		waitFor("garage screen " + screen, () -> {
			boolean shown = Display.current() instanceof GameCanvas;
			if(shown && popup() == 1)
				key(FIRE);
			return shown && GameCanvas.screenState == screen && GameCanvas.messageCount == 0 && popup() == 0;
		}, 10000);
	}

	/**
	 * Drives the race in game time until a condition holds: the frames are stopped and the race
	 * is run from here, 100 ms a step, holding up and (if steer) steering back to the line.
	 */
	static void drive(boolean steer, BooleanSupplier until) {
		waitFor("race", () -> Display.current() instanceof GameState);
		GameState race = (GameState) Display.current();
		Display.setSuspended(true);
		sleep(100);
		hold(UP, true);
		int held = 0;
		for(int i = 0; i < 3000 && !until.getAsBoolean(); i++) {
			float lateral = GameState.car.lateral;
			int want = !steer ? 0 : lateral > 0.2f ? LEFT : lateral < -0.2f ? RIGHT : 0;
			if(want != held) {
				if(held != 0)
					hold(held, false);
				if(want != 0)
					hold(want, true);
				held = want;
			}
			race.setFrameDelta(100);
		}
		if(held != 0)
			hold(held, false);
		hold(UP, false);
	}

	/** Drives the race to the finish and waits for the results screen. */
	static void finishRace(boolean steer) {
		drive(steer, () -> GameState.car.value >= 0);
		waitFor("results", () -> Display.current() instanceof GameCanvas
				&& GameCanvas.screenState == 5, 8000);
	}
}
