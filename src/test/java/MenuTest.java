import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Issue 4: the menus as a player goes through them from the main menu (English, sound off).
 * One flow: each test starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		Phone.start(0, false);
	}

	static String item(int i) {
		return Phone.text(Phone.menu().getItem(i));
	}

	/**
	 * More Games in "wap" asks the platform for the page; when the request fails it shows the
	 * static page; "off" hides the entry.
	 */
	@Test
	public void a_mainMenuHasNoContinueWithoutProgressAndOpensMoreGames() {
		assertEquals(-1, Phone.find(Phone.menu(), "Continue"));
		Phone.pick(14, 43);
		assertEquals(Resources.getString(36), item(0));
		Phone.key(Phone.FIRE);
		Phone.waitFor("main menu", () -> Phone.isMenu(32));
		MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (o, m, a) -> {
					if(m.getName().equals("platformRequest"))
						throw new SecurityException("denied");
					// The main menu rebuilt on leaving the static page finds More Games off
					if(m.getName().equals("getAppProperty") && Phone.isMenu(43) && a[0].equals("MoreGames_Impl"))
						return "off";
					return m.invoke(real, a);
				}));
		Phone.pick(14, 43);
		Phone.key(Phone.FIRE);
		Phone.waitFor("static page", () -> Phone.isMenu(43) && item(0).equals(Resources.getString(35)));
		Phone.back();
		MIDletBridge.setMicroEmulator(real);
		assertEquals(-1, Phone.find(Phone.menu(), "More games"));
	}

	@Test
	public void b_optionsToggleVibrateAndSound() {
		Phone.pick(12, 36);
		assertFalse(Phone.menu().getItem(0).enabled);
		assertEquals("Vibrate: on", item(2));
		Phone.pick(2);
		Phone.waitFor("vibrate off, saved", () -> item(2).equals("Vibrate: off")
				&& Phone.record("G") != null && Phone.record("G")[1] == 0);
		assertEquals("Sound: off", item(3));
		Phone.pick(3);
		Phone.waitFor("sound on", () -> Phone.isMenu(36) && item(3).equals("Sound: on"));
		assertTrue(Sound.isOn());
		Phone.back();
	}

	@Test
	public void c_resetRecordsClearsTheRecords() {
		GameCanvas.bestTimes[3] = 5000;
		GameCanvas.bestMoney = 700;
		GameCanvas.bonusTotal = 900;
		Phone.pick(12, 36);
		Phone.pick(23, 0);
		Phone.waitFor("records cleared", () -> Phone.isMenu(36) && GameCanvas.bestMoney == 0);
		assertEquals(0, GameCanvas.bestTimes[3]);
		assertEquals(0, GameCanvas.bonusTotal);
		Phone.back();
	}

	@Test
	public void d_aboutShowsTheVersionAndRecordsShowTheTimes() {
		Phone.pick(17, 38);
		assertEquals("Version 1.0.0", item(0));
		Phone.back();
		GameCanvas.bestTimes[0] = 65070;
		Phone.pick(16, 42);
		assertEquals("Best bonus: -", item(0));
		assertEquals("1. " + Resources.getString(144) + "\n01:05:07", item(2));
		assertEquals("2. " + Resources.getString(145) + "\n-", item(3));
		Phone.back();
	}

	@Test
	public void e_newCareerAsksFirstOnlyOverASavedOne() {
		Phone.pick(11, 34);
		assertEquals(1, Phone.menu().getItemCount());
		Phone.pick(18, 0);
		Phone.garage(3);
		Phone.key(Phone.FIRE);
		Phone.garage(2);
		Phone.back();
		Phone.pick(11, 34);
		assertEquals("Continue", item(0));
		Phone.pick(18, 37);
		Phone.pick(9, 34);
		Phone.back();
	}

	/** The left softkey answers yes whatever has the focus: with it on No it starts a new career. */
	@Test
	public void f_yesSoftkeyAnswersYesWithTheFocusOnNo() {
		Phone.pick(11, 34);
		Phone.pick(18, 37);
		Phone.key(Phone.DOWN);
		Phone.waitFor("focus on No", () -> Phone.menu().selectedIndex == 1);
		Phone.key(Phone.SOFT_L);
		Phone.garage(3);
		Phone.back();
	}

	/** Stages not won are locked (in two players, from the second on); model 3 opens them all. */
	@Test
	public void g_stageListsLockTheStagesNotReached() {
		Phone.pick(86, 44);
		for(int i = 0; i < 12; i++)
			assertFalse(Phone.menu().getItem(i).enabled);
		Phone.back();
		Phone.pick(85, 44);
		assertTrue(Phone.menu().getItem(0).enabled);
		assertFalse(Phone.menu().getItem(1).enabled);
		Phone.back();
		GameCanvas.partOwned[3] = true;
		GameCanvas.saveGame();
		Phone.pick(86, 44);
		for(int i = 0; i < 12; i++)
			assertTrue(Phone.menu().getItem(i).enabled);
		Phone.back();
	}

	@Test
	public void h_languageSwitchRebuildsTheMenusInSpanish() {
		Phone.pick(12, 36);
		Phone.pick(22, 0);
		Phone.waitFor("language menu", () -> Phone.menu() != null && Phone.menu().kind == 3);
		Phone.pick(1);
		Phone.waitFor("Spanish options", () -> Phone.isMenu(36) && item(1).equals("Idioma"));
		assertEquals("Opciones", Resources.getString(12));
		Phone.back();
		assertEquals("Continuar", item(0));
	}
}
