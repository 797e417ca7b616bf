/*
 * Boots the game once, with user.home moved to a fresh temporary directory so that the "file"
 * record stores are written there. The tests then run in name order, from a to d, against that one
 * running MIDlet, and each test starts from the screen the one before left. The last test destroys
 * the app and starts main in a child JVM with the same home. It then checks the child's output,
 * which is written to a file.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 3: a first start from launch to the main menu, hide and show, leaving, and a second start
 * (a new JVM on the same record stores). One flow: each test goes on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Shared by both JVMs: the child gets it as user.home, so it reads the record stores the first
	 * start wrote.
	 */
	static File home;

	@BeforeClass
	public static void boot() throws Exception {
		home = Files.createTempDirectory("phone").toFile();
		// Set before boot so that the record stores are created under the temporary directory.
		System.setProperty("user.home", home.getPath());
		Phone.boot("file");
	}

	@Test
	public void a_firstStartAsksTheLanguageAndStoresIt() throws Exception {
		Phone.waitFor("language menu", () -> Phone.isMenu(-1) && Phone.shown());
		assertEquals("English", Phone.text(Phone.menu().getItem(0)));
		assertEquals("Español", Phone.text(Phone.menu().getItem(1)));
		Phone.pick(1);
		Phone.waitFor("sound question", () -> Phone.isMenu(40));
		// The choice is stored as soon as it is picked: index 1 (Spanish) is already in record "L"
		// before the sound answer.
		assertArrayEquals(new byte[] {1}, Display.readRecord("L"));
		assertEquals("Sí", Phone.text(Phone.menu().getItem(0)));
	}

	@Test
	public void b_soundYesThenTheSplashesThenTheMainMenuWithMusic() {
		long start = System.currentTimeMillis();
		Phone.pick(0);
		List<Object> pictures = new ArrayList<>();
		Phone.waitFor("main menu", () -> {
			Screen s = Display.current();
			// Each Splash is compared by identity, so it is added once however many polls see it,
			// and the last two entries are the last two splashes shown.
			if(s instanceof Splash && (pictures.isEmpty() || pictures.get(pictures.size() - 1) != s))
				pictures.add(s);
			return Phone.isMenu(32);
		}, 15000);
		assertTrue(System.currentTimeMillis() - start >= 6900);
		assertEquals(Integer.valueOf(36), Phone.get(pictures.get(pictures.size() - 2), "picture"));
		assertEquals(Integer.valueOf(1), Phone.get(pictures.get(pictures.size() - 1), "picture"));
		assertTrue(Sound.isOn());
		assertEquals(28, AppController.splashTrackId);
	}

	@Test
	public void c_hideAndShowBringTheSameMenuAndMusicBack() throws Exception {
		// Kept so that the check after startApp shows the resumed screen is this very object.
		TextMenu menu = Phone.menu();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Display.current());
		assertEquals(-1, AppController.splashTrackId);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the menu", () -> Display.current() == menu);
		assertEquals(28, AppController.splashTrackId);
	}

	@Test
	public void d_leavingSavesAndASecondStartSkipsTheLanguage() throws Exception {
		// Vibrate off, as the options menu leaves it
		GameState.optionOn = false;
		// Leaving must come first, because the child JVM reads what this writes to the record
		// stores.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Duser.home=" + home, "StartTest").redirectErrorStream(true)
				.redirectOutput(new File(home, "out")).start();
		// Blocks until the child's System.exit; its stdout and stderr are both in the file "out".
		p.waitFor();
		String out = new String(Files.readAllBytes(new File(home, "out").toPath()), "UTF-8");
		// Menu 40 shows the language menu was skipped, "Continuar" that Spanish was kept, and
		// false that the cleared vibrate setting was saved.
		assertTrue(out, out.contains("first menu 40, Continuar, vibrate false"));
	}

	/** The second start: prints the first menu shown, a text and the saved vibrate setting. */
	public static void main(String[] args) {
		try {
			Phone.boot("file");
			Phone.waitFor("a menu", () -> Phone.menu() != null && Phone.shown(), 10000);
			int first = Phone.menu().id;
			Phone.pick(1);
			Phone.waitFor("main menu", () -> Phone.isMenu(32), 15000);
			System.out.println("first menu " + first + ", " + Resources.getString(10) + ", vibrate "
					+ GameState.optionOn);
		} finally {
			// Runs even when a wait throws, so the parent's waitFor returns and "out" is complete.
			System.exit(0);
		}
	}
}
