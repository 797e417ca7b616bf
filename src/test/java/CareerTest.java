import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issues 6 and 7: a career from a new game: the garage's model choice (its 3D state), stage
 * messages, upgrades, opponents, the race (lights, driving, back and Continue, hide), the finish
 * and its results, a purchase, a single stage, and reset game. One flow: each test goes on from
 * the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	@BeforeClass
	public static void start() {
		Phone.start(0, false);
		Phone.pick(11, 34);
		Phone.pick(18, 0);
		Phone.garage(3);
	}

	static boolean shown(CarPart car, int id) {
		Group g = (Group) Phone.get(car, "group");
		return (id == 0 ? g : (Node) g.find(id)).isRenderingEnabled();
	}

	static void message(int id) {
		Phone.waitFor("message " + id, () -> Phone.popup() == 1
				&& Phone.garageItem(1, 0).equals(Resources.getString(id)));
		Phone.key(Phone.FIRE);
	}

	/** Up from the first model shows model 3, locked: its spoiler shows and choosing it says so. */
	@Test
	public void a_modelChoiceSwitchesModelsAndShowsTheLockedOne() {
		Node spoiler = (Node) GameCanvas.world.find(105);
		assertFalse(spoiler.isRenderingEnabled());
		Phone.key(Phone.UP);
		Phone.waitFor("model 3", () -> GameCanvas.selectedPart == 3 && spoiler.isRenderingEnabled());
		assertTrue(shown(GameCanvas.carParts[3], 0));
		assertFalse(shown(GameCanvas.carParts[0], 0));
		Phone.key(Phone.FIRE);
		message(156);
		Phone.key(Phone.DOWN);
		Phone.waitFor("model 0", () -> GameCanvas.selectedPart == 0 && !spoiler.isRenderingEnabled());
	}

	@Test
	public void b_stageMessageThenUpgradesTooDearOrMaxed() {
		Phone.key(Phone.FIRE);
		message(108);
		Phone.garage(2);
		Phone.key('5');
		message(76);
		GameCanvas.tuneLevels[0] = 4;
		Phone.key('5');
		message(75);
		GameCanvas.tuneLevels[0] = 0;
	}

	@Test
	public void c_opponentsThenTheLightsThenTheCarDrives() {
		Phone.key(Phone.FIRE);
		Phone.garage(4);
		assertEquals("1. " + Resources.getString(91) + "\n" + Resources.getString(109),
				Phone.garageItem(0, 0));
		Phone.key(Phone.FIRE);
		Phone.waitFor("race", () -> Display.current() instanceof GameState);
		Phone.hold(Phone.UP, true);
		float car = GameState.car.distance, rival = GameState.opponents[0].distance;
		Phone.waitFor("last light", () -> GameState.car.driveState == 2);
		assertEquals(car, GameState.car.distance, 0);
		assertEquals(rival, GameState.opponents[0].distance, 0);
		assertEquals(1, GameState.opponents.length);
		assertEquals(2, Hud.leftCounter);
		assertEquals(2, Hud.rightCounter);
		Phone.waitFor("driving", () -> GameState.car.distance > car + 100
				&& (Integer) Phone.get(Hud.class, "speedValue") > 20);
		Phone.hold(Phone.UP, false);
	}

	@Test
	public void d_backGoesToTheMainMenuAndContinueReturnsToTheRace() {
		CarPart car = GameState.car;
		int time = GameState.elapsedMillis;
		Phone.back();
		Phone.pick(10, 0);
		Phone.waitFor("race", () -> Display.current() instanceof GameState);
		assertSame(car, GameState.car);
		assertTrue(time > 0 && GameState.elapsedMillis >= time);
	}

	@Test
	public void e_aHideDuringTheRaceRestartsItAfterTheMainMenu() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(GameState.restartFlag);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("main menu", () -> Phone.isMenu(32));
		Phone.pick(10, 0);
		Phone.waitFor("race from the lights", () -> Display.current() instanceof GameState);
		assertTrue(GameState.car.driveState < 3 && GameState.elapsedMillis == 0);
	}

	/**
	 * Overtaking shows a "$100" banner and the speed in km/h; a win pays the prize and the bonus
	 * and advances a stage.
	 */
	@Test
	public void f_theBonusShowsThenTheFinishHandsTheResultsOver() {
		GameState race = (GameState) Display.current();
		Phone.drive(true, () -> GameState.pendingScore() > 0);
		Image shown = Image.createImage(176, 220), want = Image.createImage(176, 220);
		Hud.firstDraw = true;
		race.paintScreen(shown.getGraphics());
		assertEquals(100, Phone.get(Hud.class, "bannerValue"));
		int speed = Math.abs((int) ((Integer) Phone.get(Hud.class, "speedValue") * 2.09f));
		want.getGraphics().fillRect(0, 0, 176, 220);
		GameState.digitFont.drawText(Hud.speedBoxX, Hud.speedBoxY, String.format("%03d", speed), 0,
				want.getGraphics());
		int[] a = new int[27 * 8], b = new int[27 * 8];
		shown.getRGB(a, 0, 27, Hud.speedBoxX, Hud.speedBoxY, 27, 8);
		want.getRGB(b, 0, 27, Hud.speedBoxX, Hud.speedBoxY, 27, 8);
		assertArrayEquals(b, a);
		Phone.finishRace(true);
		int time = GameState.car.value;
		assertEquals(GameState.elapsedMillis, time);
		assertEquals(time, GameCanvas.bestTimes[0]);
		assertEquals(Phone.get(race, "bonus"), GameCanvas.money);
		assertEquals(0, GameState.carIndex);
		assertEquals("1. You\n" + Phone.time(time) + "\n + $" + (3000 + GameCanvas.money),
				Phone.garageItem(0, 0));
		assertTrue(Phone.garageItem(0, 1).matches("2. " + Resources.getString(91) + "\n.*\n \\+ \\$0"));
		assertEquals(1, GameCanvas.stageIndex);
	}

	/** A language chosen from the main menu on the results leaves the prize and the stage as they were. */
	@Test
	public void fa_aLanguageChangeOnTheResultsPaysNoMore() {
		Phone.garage(5);
		int budget = (Integer) Phone.get(GameCanvas.class, "budget");
		Phone.back();
		Phone.pick(12, 36);
		Phone.pick(22, -1);
		Phone.pick(0);
		Phone.waitFor("options", () -> Phone.isMenu(36));
		Phone.back();
		Phone.pick(10, 0);
		Phone.garage(5);
		assertEquals(budget, Phone.get(GameCanvas.class, "budget"));
		assertEquals(1, GameCanvas.stageIndex);
	}

	/**
	 * Back to the main menu and Continue return to the upgrades; there No buys nothing, Yes takes
	 * the price, raises the level, shows its wear and is saved.
	 */
	@Test
	public void g_anUpgradeAsksYesOrNo() {
		Phone.garage(5);
		Phone.key(Phone.FIRE);
		Phone.garage(2);
		Phone.back();
		Phone.pick(10, 0);
		Phone.garage(2);
		int budget = (Integer) Phone.get(GameCanvas.class, "budget");
		// Up from the engine goes round to the bodywork
		Phone.key(Phone.UP);
		for(int answer = 3; answer >= 2; answer--) {
			Phone.key('5');
			Phone.waitFor("question", () -> Phone.popup() == 2);
			assertEquals("Fit side skirts for 3000$?", Phone.garageItem(1, 0));
			Phone.key(Phone.DOWN);
			Phone.waitFor("No", () -> ((TextMenu[]) Phone.get(GameCanvas.class, "menus"))[1]
					.selectedIndex == 3);
			if(answer == 2)
				Phone.key(Phone.UP);
			Phone.key(Phone.FIRE);
			Phone.waitFor("answer", () -> Phone.popup() == 0);
		}
		assertEquals(1, GameCanvas.tuneLevels[3]);
		assertEquals(budget - 3000, Phone.get(GameCanvas.class, "budget"));
		assertTrue(shown(GameCanvas.carParts[0], 202));
		assertFalse(shown(GameCanvas.carParts[0], 201));
		Phone.waitFor("saved", () -> {
			byte[] g = Phone.record("G");
			return (g[4] << 24 | (g[5] & 255) << 16 | (g[6] & 255) << 8 | g[7] & 255) == budget - 3000;
		});
	}

	/** Stage 1 is open once won; the single stage pays half and returns to the main menu. */
	@Test
	public void h_aSingleStagePaysHalf() {
		Phone.back();
		Phone.pick(86, 44);
		assertFalse(Phone.menu().getItem(1).enabled);
		Phone.pick(0);
		Phone.garage(2);
		Phone.key(Phone.FIRE);
		Phone.garage(4);
		Phone.key(Phone.FIRE);
		Phone.finishRace(true);
		int prize = (3000 + GameCanvas.money) * (100 + 5 * GameCanvas.tuneLevels[3]) / 100 / 2;
		assertTrue(Phone.garageItem(0, 0).endsWith("\n + $" + prize));
		Phone.garage(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("main menu", () -> Phone.isMenu(32));
		assertEquals(1, GameCanvas.stageIndex);
	}

	/** Reset game ends the career and its save; the records stay. */
	@Test
	public void i_resetGameClearsTheCareerButNotTheRecords() {
		int best = GameCanvas.bestTimes[0];
		Phone.pick(12, 36);
		Phone.pick(19, 0);
		Phone.waitFor("options", () -> Phone.isMenu(36) && !Phone.menu().getItem(0).enabled);
		assertFalse(GameCanvas.recordExists("G", false));
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(0, GameCanvas.tuneLevels[3]);
		assertEquals(best, GameCanvas.bestTimes[0]);
		Phone.back();
		assertEquals(-1, Phone.find(Phone.menu(), "Continue"));
	}
}
