import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: the saved game's round trip, two players on one phone, and the end of the career.
 * One flow: each test goes on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

	@BeforeClass
	public static void start() {
		Phone.start(0, false);
	}

	/** What saveGame writes, loadGame reads back (here before any saved game was loaded). */
	@Test
	public void a_saveThenLoadRestoresTheGame() {
		GameCanvas.stageIndex = 5;
		GameCanvas.tuneLevels[1] = 2;
		GameCanvas.partOwned[3] = true;
		GameState.optionOn = false;
		GameCanvas.bestTimes[4] = 61000;
		GameCanvas.bestMoney = 450;
		GameCanvas.saveGame();
		GameCanvas.resetRound();
		GameCanvas.resetWear();
		GameCanvas.resetStats();
		GameState.optionOn = true;
		assertTrue(GameCanvas.loadGame());
		assertEquals(5, GameCanvas.stageIndex);
		assertEquals(2, GameCanvas.tuneLevels[1]);
		assertTrue(GameCanvas.partOwned[3]);
		assertFalse(GameState.optionOn);
		assertEquals(61000, GameCanvas.bestTimes[4]);
		assertEquals(450, GameCanvas.bestMoney);
	}

	/** Player 2 (not steering) is slower: the results list player 1 first, then the main menu. */
	@Test
	public void b_twoPlayersRaceInTurnsAndCompareTimes() {
		Phone.pick(85, 44);
		Phone.pick(0);
		for(int player = 0; player < 2; player++) {
			Phone.garage(3);
			Phone.key(Phone.FIRE);
			Phone.finishRace(player == 0);
			Phone.garage(5);
			assertEquals(player + 1,
					((TextMenu[]) Phone.get(GameCanvas.class, "menus"))[0].getItemCount());
			Phone.key(Phone.FIRE);
		}
		assertTrue(GameCanvas.playerTimes[0] < GameCanvas.playerTimes[1]);
		assertEquals("1. Player 1\n" + Phone.time(GameCanvas.playerTimes[0]), Phone.garageItem(0, 0));
		assertEquals("2. Player 2\n" + Phone.time(GameCanvas.playerTimes[1]), Phone.garageItem(0, 1));
		Phone.waitFor("main menu", () -> Phone.isMenu(32));
		assertEquals(-1, Phone.find(Phone.menu(), "Continue"));
	}

	/** A single race, or the career, after two players is one player's again. */
	@Test
	public void c_singleRaceAndCareerAfterTwoPlayersAreOnePlayer() {
		Phone.pick(86, 44);
		assertFalse(GameState.twoPlayer);
		Phone.back();
		Phone.pick(85, 44);
		Phone.back();
		Phone.pick(11, 34);
		assertFalse(GameState.twoPlayer);
		Phone.back();
	}

	/** Winning the last stage pays 1000000, unlocks model 3 and ends on the final screen. */
	@Test
	public void d_theLastWinUnlocksModel3AndEndsTheCareer() {
		// A career at its last stage
		AppController.profileLoaded = true;
		GameCanvas.stageIndex = 11;
		GameCanvas.saveGame();
		Phone.pick(11, 34);
		Phone.pick(10, 0);
		Phone.garage(2);
		Phone.key(Phone.FIRE);
		Phone.garage(4);
		// A player who bought every upgrade
		java.util.Arrays.fill(GameCanvas.tuneLevels, (byte) 4);
		Phone.key(Phone.FIRE);
		Phone.finishRace(true);
		assertEquals(0, GameState.carIndex);
		assertTrue(Phone.garageItem(0, 0).endsWith("\n + $1000000"));
		assertTrue(GameCanvas.partOwned[3]);
		Phone.garage(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("end screen", () -> GameCanvas.screenState == 7 && Phone.popup() == 1
				&& Phone.garageItem(1, 0).equals(Resources.getString(140)));
	}
}
