/*
 * Runs the garage and menu screens shown between races: a small state machine over screenState,
 * key handling, per-frame animation of a rotating 3D car, and 2D painting of the upgrade,
 * model-choice, opponent, results and story screens. It also keeps a queue of popup messages and
 * saves player progress in a record store. A key goes through handleKeyAction, which edits shared
 * state or calls changeScreen; enterScreen then rebuilds titles, lists, rewards and queued
 * messages for the new screen, setFrameDelta advances rotation, message display and scrolling, and
 * paintScreen draws the result. Everything lives in static fields, so layout metrics computed in
 * enterScreen and moveSelection are read later by the paint methods, and loadScene must run before
 * the 3D view is drawn. The record written by saveGame is read back field by field in the same
 * order by loadGame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares the same budget, upgrade levels, message queue and
 * layout. screenState 0 marks a pending transition, 1 is a screen where keys and frame updates do
 * nothing here, and 2 to 8 pick the paint and key cases; enterScreen indexes screenTitles and
 * menuSizes with screenState minus 2, so it needs a value from 2 to 8.
 */
public final class GameCanvas extends Screen {
	/** Argent de départ */
	public static final int startingBudget = 200;

	/** Ecran affiché */
	public static byte screenState = 0;

	/** Ecran à afficher après la transition, et écran précédent */
	public static byte nextScreen = 0, previousScreen = 0;

	/** Mode du garage */
	public static byte garageMode = 0;

	/** Temps enregistrés pour le mode 2 du garage */
	public static int[] playerTimes = new int[2];

	/** Sprites des chiffres */
	private static final short[] digitGlyphs = { 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81 };

	/** Valeurs de référence pour afficher différents digits */
	private static final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000,
		1000000, 10000000, 100000000, 1000000000 };

	/** Numéro du niveau en cours */
	public static int stageIndex = 0;

	/** Temps découpé en minutes, secondes et centièmes */
	public static int[] timeParts = { 0, 0, 0 };

	/** Nombre d'entrées passées à resolveOpponentTimes */
	private static int opponentCount;

	/** Sprites des bordures de cadre */
	public static final short[] borderGlyphsA = { 25, 22, 23, 24,
		26, 27, 20, 21 };
	/**
	 * Same eight-slot layout as borderGlyphsA, read by drawFrame as top, bottom, left, right, then
	 * four corners; used for the highlighted player row in paintMenu and for the focus frame
	 * around a part icon.
	 */
	public static final short[] borderGlyphsB = { 33, 30, 31, 32,
		34, 35, 28, 29 };
	/**
	 * Indexed by selectedPart in moveSelection to fetch the name text of an unlocked model, so it
	 * needs one entry per model.
	 */
	private static final short[] modelNames = { 49, 50, 48, 166 };
	/**
	 * paintSummary reads the row for GameState.levelIndex of stageNotes and rows 0 to stageIndex minus
	 * 1 of completedNotes: one row per stage, the stage's layer of the summary picture, and for the
	 * current stage the blinking mark 192 after it.
	 */
	private static short[][] stageNotes = { { 180, 192 }, { 181, 192 },
		{ 182, 192 }, { 183, 192 }, { 184, 192 }, { 185, 192 }, { 186, 192 },
		{ 187, 192 }, { 188, 192 }, { 189, 192 }, { 190, 192 }, { 191, 192 } };
	private static short[][] completedNotes = { { 180 }, { 181 }, { 182 },
		{ 183 }, { 184 }, { 185 }, { 186 }, { 187 }, { 188 }, { 189 }, { 190 },
		{ 191 } };
	public static short[] partIconsA = { 171, 172, 173, 174 };
	public static short[] partIconsB = { 175, 176, 177, 178, 179 };
	
	/**
	 * One icon per upgrade type, indexed by tuneIndex; its length of four is the wrap limit in
	 * moveSelection.
	 */
	public static final short[] partIcons = { 166, 168,
		170, 172 };
	/**
	 * Drawn instead of partIcons for the selected upgrade type in paintWearBars.
	 */
	public static final short[] partIconsFocus = { 167,
		169, 171, 173 };
	/**
	 * While set, paintListLines uses these icons with a 24 by 13 frame, and moveSelection narrows
	 * the list text to 116 pixels.
	 */
	public static final short[] partIconsAlt = { 162, 163,
		164, 165 };

	/** Objets de la scène 3D */
	public static World world = null;
	public static Camera camera = null;
	/**
	 * Objects returned by Resources.loadObjects in loadScene; only scanned for the World and a
	 * Camera.
	 */
	public static Object3D[] loadedObjects;
	/**
	 * One CarPart per model, indexed by selectedPart; created in loadScene and set to null by
	 * unloadScene.
	 */
	public static CarPart[] carParts;
	/**
	 * Hidden mesh whose translation is the point every CarPart is attached at.
	 */
	private static Mesh pivotMesh = null;
	/**
	 * carMesh and spoilerMesh turn with carAngle around the z axis; spoilerMesh is shown only
	 * while the selected model is locked.
	 */
	private static Mesh carMesh = null;
	private static Mesh spoilerMesh = null;
	/**
	 * Degrees; loadScene and resetAngle start it at 180 and updateCarAngle adds to it each frame
	 * without wrapping.
	 */
	private static float carAngle = 0.0f;
	/**
	 * While true, setFrameDelta and paintScreen both return at once; loadScene clears it.
	 */
	public static boolean inputLocked = false;
	/**
	 * Set by loadScene before loading so later calls only reselect the model; unloadScene clears
	 * it to force a full reload.
	 */
	public static boolean scenesLoaded = false;
	
	/** Attributs de vue 3D */
	public static float nearClip = 5.0f;
	/**
	 * Far clipping distance passed with nearClip to camera.setPerspective in paint3D.
	 */
	public static float farClip = 500.0f;
	
	/** Set while the garage and HUD resources are loaded (AppController.loadHudResources) */
	public static boolean lastLevel = false;

	/** Meilleurs temps par niveau */
	public static int[] bestTimes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Added into the winner's reward in enterScreen; bestMoney keeps the highest value seen there.
	 */
	public static int money = 0;
	public static int bestMoney;
	/**
	 * Stored last in the save record after bestMoney; resetStats zeroes both.
	 */
	public static int bonusTotal;

	/** State variables */
	public static boolean firstRunFlag = true;
	public static boolean needsRedraw = true;
	/**
	 * Milliseconds added by advanceAnimation and zeroed by enterScreen; paintSummary tests bit 9,
	 * so its blinking sprite toggles every 512 ms.
	 */
	public static int animTick;
	
	/** Messages de l'écran 7 */
	public static final short[] finalMessages = { 140, 141 };
	/**
	 * Parallel to finalMessages: the partInfo row whose icon goes with each message pushed on
	 * screen 7.
	 */
	public static final byte[] finalMessageParts = { 12, 15 };

	/** Messages affichés après chaque niveau */
	public static final short[][] stageMessages = {
		new short[] { 108 },
		new short[0],
		new short[0],
		new short[] { 112 },
		new short[] { 113, 114, 115, 116 },
		new short[0],
		new short[0],
		new short[] { 120, 121, 122 },
		new short[] { 125, 126, 127 },
		new short[] { 129, 130 },
		new short[0],
		new short[] { 133, 134, 135, 136 }
	};
	/**
	 * Same shape as stageMessages row by row: the partInfo row passed to pushMessage for each
	 * message, so each row must be as long as the matching stageMessages row. A stage whose row is
	 * empty skips screen 6 after a win.
	 */
	public static final byte[][] stageMessageParts = {
		new byte[] { 12 },
		new byte[0],
		new byte[0],
		new byte[] { 3 },
		new byte[] { 12, 13, 15, 12 },
		new byte[0],
		new byte[0],
		new byte[] { 12, 12, 15 },
		new byte[] { 12, 14, 12 },
		new byte[] { 12, 15 },
		new byte[0],
		new byte[] { 11, 15, 11, 15 }
	};

	/** Argent du joueur */
	private static int budget;
	
	/** Niveaux d'amélioration sauvegardés pour chaque modèle */
	private static byte[][] partWear = new byte[4][4];

	/** Niveaux d'amélioration de la voiture en cours, et leur copie */
	public static byte[] tuneLevels = new byte[4];
	/**
	 * Backup of tuneLevels taken by applyTuneChoice in garage mode 2; -1 in a slot means no
	 * backup, as at start and after loadGame. saveGame writes the backup in preference to the live level, so
	 * a temporary swap of levels is not saved.
	 */
	private static byte[] savedTuneLevels = { -1, -1, -1, -1 };

	/** Indique si la pièce peut encore être améliorée */
	private static boolean[] partPending = new boolean[4];

	/** Niveaux d'amélioration par défaut de chaque modèle */
	private static byte[][] defaultWear = {
		{ 0, 0, 1, 0 },
		{ 0, 1, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 1, 1, 1, 0 }
	};

	/** Tableaux des noms de statistique */
	private static final short[] statLabels = { 69, 70, 71, 72 };

	/** Déscriptions des améliorations */
	private static final short[][] upgradeTexts = {
		{ 51, 52, 53, 54 },
		{ 55, 56, 57, 58 },
		{ 59, 60, 61, 62 },
		{ 63, 64, 65, 66 }
	};
	/**
	 * Price by upgrade type and current level: the entry at [type][level] buys the next level, so
	 * level 4, the maximum, has no price. For example type 1 at level 2 costs 12000.
	 */
	private static final int[][] upgradeCosts = { { 8000, 20000, 30000, 45000 },
		{ 3000, 6000, 12000, 24000 }, { 5000, 8000, 12000, 24000 },
		{ 3000, 6000, 12000, 24000 } };
	/**
	 * Base reward for each group of four levels, picked with GameState.levelIndex / 4, so levels 0 to 3
	 * use 3000 and levels 8 to 11 use 8000.
	 */
	public static final short[] basePrice = { 3000, 4500, 8000 };
	/**
	 * Percent of the base reward paid per finishing row; the fourth row gets 0. Second place in
	 * level 5 pays 4500 * 50 / 100 = 2250.
	 */
	public static final byte[] priceMultipliers = { 100, 50, 25, 0 };

	/** Descriptions des niveaux */
	private static final short[] screenTitles = { 41, 77, 79, 80, 81, 84 };

	/** Indices dans partInfo pour chaque niveau */
	public static byte[][] partChoices = { { 0 }, { 1, 0 }, { 2, 1, 0 },
		{ 3 }, { 4 }, { 5, 4 }, { 6, 5, 4 }, { 7 }, { 8 },
		{ 9, 8 }, { 10, 9, 8 }, { 11 } };

	/** Texte du nom, texte de description et icône */
	private static final short[][] partInfo = {
		{ 91, 109, 86 },
		{ 92, 110, 89 },
		{ 93, 111, 96 },
		{ 94, 137, 95 },
		{ 95, 117, 97 },
		{ 96, 118, 90 },
		{ 97, 119, 92 },
		{ 98, 138, 91 },
		{ 99, 128, 99 },
		{ 100, 131, 98 },
		{ 101, 132, 93 },
		{102, 139, 94 },
		{ 90, -1, 85 },
		{103, -1, 88 },
		{104, -1, 87 },
		{ 89, -1, 100 } };

	/** Titres de l'écran 6 par groupe de quatre niveaux */
	private static final short[] titleIds = { 81, 82, 83 };

	/** Nombre d'items dans chaque menu */
	private static final byte[] menuSizes = { 2, 2, 2, 2, 2, 2, 0 };

	/** Temps des concurrents */
	private static int[] opponentTimes = new int[4];

	/** Temps du joueur */
	public static int playerTime;

	/** Modèle de voiture choisi */
	public static byte selectedPart;

	/** Modèle choisi avant un changement en mode 2 */
	public static byte savedSelection = -1;

	/** L'index du type d'amélioration */
	private static byte tuneIndex = 0;

	/** Modèles de voiture débloqués */
	public static boolean[] partOwned = { true, true, true, false };

	/** Mode du popup affiché */
	private static byte popupMode;

	/** Type d'item du popup utilisé */
	private static byte[] itemStyles = null;

	/** Mise en page */
	private static int listHeight;
	/**
	 * Horizontal shift of the header sprites on screen 3; enterScreen sets it to 0.
	 */
	private static int labelX;
	/**
	 * clipX to clipH hold the clip saved by drawFrame; intersectClip narrows each border strip
	 * against them, so they only mean something during a drawFrame call.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Height of the upgrade bar panel; enterScreen resets it to 73 and moveSelection shrinks it
	 * when the list text would run into the buttons.
	 */
	private static int panelHeight;
	private static int panelWidth;
	/**
	 * y where content starts under the title; never below 24.
	 */
	private static int headerBottom;
	/**
	 * When false, paintListLines leaves out the framed icon beside the list text.
	 */
	private static boolean hasTitle;
	/**
	 * A +1 or -1 request from a key, applied once to the active menu by advanceAnimation and then
	 * cleared.
	 */
	private static byte scrollDir;
	private static int padding;

	/** Textes des interfaces utilisateur */
	private static ItemStyle titleText = null;
	/**
	 * Sized by menuSizes in enterScreen; only slot 0 is filled, by moveSelection, and getListTop
	 * reads its height.
	 */
	public static ItemStyle[] listTexts = null;
	/**
	 * Slot 0 holds the left softkey text, slot 1 the right; getListBottom creates slot 1 on demand
	 * because the layout depends on its height.
	 */
	public static ItemStyle[] buttonTexts = null;
	/**
	 * Menu 0 is the screen's main list and menu 1 the popup; paintMenu draws only one of them
	 * depending on popupMode.
	 */
	private static TextMenu[] menus = new TextMenu[2];

	static {
		menus[0] = new TextMenu();
		menus[1] = new TextMenu();
	}

	/** File de messages */
	public static short[] messageTexts = new short[6];
	/**
	 * messageTexts, messageIcons and messageParts form a six-slot queue in parallel arrays;
	 * messageCount counts the filled entries from the head.
	 */
	public static short[] messageIcons = new short[6];
	public static short[] messageParts = new short[6];
	public static byte messageCount;

	/** Appellé a la sortie d'un controller */
	public static void unloadScene() {
		// Drops every scene reference and clears scenesLoaded so the next loadScene rebuilds the
		// world; the angle returns to 180.
		world = null;
		pivotMesh = null;
		carMesh = null;
		carParts = null;
		camera = null;
		spoilerMesh = null;
		loadedObjects = null;

		scenesLoaded = false;
		resetAngle();
	}

	private static void resetAngle() {
		carAngle = 180.0f;
	}

	/**
	 * Copies each opponent's time into opponentTimes and takes the player's time from
	 * GameState.car. A -1 is estimated from the speed ratio: with a player time of 60000 and an
	 * opponent 1.2 times faster, the estimate is 60000 / 1.2 = 50000.
	 */
	public static void resolveOpponentTimes(final CarPart[] parts) {
		opponentCount = parts.length;
		opponentTimes = new int[opponentCount];
		playerTime = GameState.car.value;

		for (int i = 0; i < opponentTimes.length; i++) {
			opponentTimes[i] = parts[i].value;

			/** Temps inconnu : déduit du rapport de vitesse avec la voiture du joueur */
			if (opponentTimes[i] == -1) {
				if (GameState.isTurbo() && GameState.speedScale > 1.0f) {
				}
				final float ratio = parts[i].speed / GameState.car.speed;
				opponentTimes[i] = (int) (GameState.car.value / ratio);
			}
		}
	}

	/**
	 * Only forwards to Screen.
	 */
	public final void onKeyChar(int code, final int repeatCount,
		final char c) {
		super.onKeyChar(code, repeatCount, c);
	}

	/**
	 * Marks exactly the part at index as selected and clears all the others; an index outside 0 to
	 * 3 leaves all of them unselected. Does nothing before loadScene.
	 */
	private static void selectPart(final int index) {
		if (carParts == null)
			return;
		for (int i = 0; i < carParts.length; i++) {
			if (index == i)
				carParts[i].setSelected(true);
			else
				carParts[i].setSelected(false);
		}
	}

	/**
	 * The step is 40 * dt degrees clamped to 0..180, so one call turns at most half a turn;
	 * advanceAnimation passes 1 / GameState.getDeltaTime(). Spoiler visibility follows the lock state
	 * of the selected model every frame.
	 */
	private void updateCarAngle(final float dt) {
		carAngle += Geom.clamp(40.0f * dt,
			0.0f, 180.0f);
		applyCarOrientation();

		/** spoilerMesh n'est affiché que pour un modèle non débloqué */
		setSpoilerVisible(!partOwned[selectedPart]);
	}

	/**
	 * Needs all four references, so it does nothing before loadScene or after unloadScene. The
	 * part and carMesh both rotate about the z axis by carAngle.
	 */
	private static void applyCarOrientation() {
		if (carParts != null && carMesh != null && partOwned != null && spoilerMesh != null) {
			carParts[selectedPart].setAngle(carAngle);
			carMesh.setOrientation(carAngle, 0.0f, 0.0f, 1.0f);
			if (!partOwned[selectedPart])
				spoilerMesh.setOrientation(carAngle, 0.0f, 0.0f, 1.0f);
		}
	}

	/**
	 * On a repeat call only the selection and orientation are refreshed. Otherwise scenesLoaded is
	 * set first, then the world is loaded, meshes are looked up by user ID, four CarParts are
	 * built and attached, and the world is handed to GameState.setupWorld. Any exception returns early
	 * with scenesLoaded already true.
	 */
	private void loadScene() {
		if (scenesLoaded) {
			selectPart(selectedPart);
			applyCarOrientation();
			return;
		}

		scenesLoaded = true;
		try {
			inputLocked = false;

			/** Alloue les modèles de voiture */
			if (carParts == null)
				carParts = new CarPart[4];

			loadedObjects = null;
			GameState.resetLevel();

			// The scan stops at the first World; a Camera found before it is replaced by the one
			// found under ID 104.
			loadedObjects = (Object3D[]) Resources.loadObjects(55);

			/** Boucle de recherche des objects */
			for (int i = 0; i < loadedObjects.length; i++) {
				if (loadedObjects[i] instanceof World) {
					world = (World) loadedObjects[i];
					break;
				}
				if (loadedObjects[i] instanceof Camera)
					camera = (Camera) loadedObjects[i];
			}
			camera = (Camera) world.find(104);
			
			/** Mesh servant de point d'ancrage des modèles */
			pivotMesh = (Mesh) world.find(102);
			// Only a marker; its translation, read into the shared Geom.tmpVector, positions
			// every model.
			pivotMesh.setRenderingEnable(false);

			carMesh = (Mesh) world.find(101);
			spoilerMesh = (Mesh) world.find(105);
			spoilerMesh.setRenderingEnable(false);
			// Scales the spoiler to one sixteenth on each axis; a load runs this once per mesh
			// lookup.
			spoilerMesh.scale(0.0625f, 0.0625f, 0.0625f);
			carMesh.setRenderingEnable(true);
			float[] tmpVector = Geom.tmpVector;
			pivotMesh.getTranslation(tmpVector);

			/** Crée et place les modèles de voiture */
			final CarPart[] parts = carParts;
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new CarPart();
			}
			parts[0].addPart(50, -1, false);
			parts[1].addPart(51, -1, false);
			parts[2].addPart(52, -1, false);
			parts[3].addPart(53, -1, false);
			for (int i = 0; i < parts.length; i++) {
				parts[i].attach(tmpVector, 0.0f, world);
				// On the model-choice screen each model shows its own saved level of upgrade type
				// 3; elsewhere only the chosen model gets the current tuneLevels[3].
				if (screenState == 3)
					parts[i].setWear(partWear[i][3]);
			}

			if (screenState != 3)
				parts[selectedPart].setWear(tuneLevels[3]);

			selectPart(selectedPart);

			carAngle = 180.0f;
			GameState.setupWorld(world, GameState.cameraMode);
		} catch (final Exception ex) {
			return;
		}
	}

	/**
	 * Called every frame, also before the scene exists, hence the null check.
	 */
	private static void setSpoilerVisible(final boolean visible) {
		if (spoilerMesh == null)
			return;
		spoilerMesh.setRenderingEnable(visible);
	}

	/**
	 * Dessine un nombre a l'écran
	 *
	 * @param x
	 *            Position horizontale
	 * @param y
	 *            Position verticale
	 * @param number
	 *            Nombre affiché
	 * @param size
	 *            Nombre de chiffres
	 * @param sprites
	 *            Sprites des chiffres
	 * @param g
	 *            Contexte graphique
	 */
	private static void drawNumber(int x, int y, int number, int size,
		final short[] sprites, final Graphics g) {
		// Writes exactly size digits from the most significant, so leading zeros appear: 305 with
		// size 4 draws 0, 3, 0, 5. Each digit indexes digitGlyphs through powersOfTen, so number
		// must be non-negative and below 10 to the power size for the digits to stay 0 to 9, and
		// size at most 10. x advances by each glyph's width.
		while (--size >= 0) {
			final int divisor = powersOfTen[size];
			final int glyph = number / divisor;

			/** Dessine le chiffre */
			number -= glyph * divisor;
			ae_draw:
			Resources.drawSprite(x, y, sprites[glyph], g);

			/** Mets a jour la largeur */
			x += Resources.glyphWidth(sprites[glyph], 0);
		}
	}

	/**
	 * Stocke le temps en minutes, secondes et centièmes à partir du temps en
	 * millisecondes
	 *
	 * @param milliseconds
	 *            Temps en ms
	 */
	public static void splitTimeParts(final int milliseconds) {
		// 125430 ms gives 2 minutes, 5430 ms left gives 5 seconds, and 430 / 10 gives 43
		// hundredths. Results go into the shared timeParts, so callers read it right after this
		// call.
		timeParts[0] = milliseconds / 60000;
		final int shift = milliseconds - timeParts[0] * 60000;
		timeParts[1] = shift / 1000;
		timeParts[2] = (shift - timeParts[1] * 1000) / 10;
	}

	/**
	 * Change l'écran actuel
	 *
	 * @param newScreen
	 *            Nouvel écran
	 * @param fadeIn
	 *            Change l'écran immédiatement (<code>true</code>) ou après la
	 *            transition (<code>false</code>)
	 * @param override
	 *            Remet à zéro l'état du garage et la file de messages
	 */
	public static final void changeScreen(final byte newScreen,
			final boolean fadeIn, final boolean override) {
		// A different screen always clears the popup. Asking for the current screen is ignored
		// unless fadeIn is true and AppController.instance is not in state 1 or 2, which is how key 6
		// rebuilds a screen in place.
		if (newScreen != screenState)
			popupMode = 0;
		else if (!fadeIn
				|| AppController.instance.runtimeState == 1
				|| AppController.instance.runtimeState == 2)
			return;

		// Resets the transition fields, the garage mode and the message queue, and stops the game.
		if (override) {
			nextScreen = 0;
			previousScreen = 0;
			needsRedraw = true;
			garageMode = 0;
			flushMessages();
			AppController.raceActive = false;
		}

		/** Change l'état de l'écran */
		if (fadeIn) {
			// Immediate switch: screenState takes the new value and event 8 is posted.
			screenState = newScreen;
			Display.postEvent(8, null);
		} else {
			needsRedraw = true;

			/** Mets à jour l'écran */
			previousScreen = screenState;
			// Deferred switch: screenState stays 0 while the target waits in nextScreen and the
			// old screen in previousScreen, the queue is emptied and event 16 is posted.
			nextScreen = newScreen;
			screenState = 0;
			flushMessages();
			Display.postEvent(16, null);
		}
	}

	/**
	 * Logique d'application des événements du menu
	 *
	 * @param keyCode
	 *            Touche de la manette
	 */
	public final void handleKeyAction(final int keyCode) {
		/** La touche 6 recharge l'écran, sauf sur les écrans 4 et 8 sans popup */
		if (screenState != 1
			&& (popupMode != 0 || screenState != 4 && screenState != 8)
			&& keyCode == 6) {
			// Key 6 rebuilds the current screen, except on screen 1, and on screens 4 and 8 while
			// no popup is open, where their own cases handle it.
			changeScreen(screenState, true, false);
			return;
		}

		/** Popup de message */
		if (screenState != 1 && popupMode == 1) {
			// popupMode 1 is a message popup: up and down only scroll, and any confirm key closes
			// it through confirmTuning, which buys nothing in this mode. On screen 6, closing the
			// last message leads to screen 2; remaining messages are shown by advanceAnimation.
			switch (keyCode) {
			case 1:
			case 12:
				scrollDir = 1;
				return;
			case 2:
			case 18:
				scrollDir = -1;
				return;
			case 5:
			case 7:
			case 15:
				confirmTuning();
				if (screenState == 6 && messageCount == 0) {
					changeScreen((byte) 2, false, false);
					return;
				}
				break;
			default:
				return;
			}
		} else {
			/** Popup de confirmation */
			if (popupMode == 2) {
				// popupMode 2 is a yes/no popup whose choices are items 2 and 3, items 0 and 1
				// being the question and a blank line. Moving between them recolors the item being
				// left with the color showPopup gives later items.
				switch (keyCode) {
				case 1:
				case 12:
					if (menus[1].selectedIndex == 3) {
						menus[1].getItem(3).setAttribute(12, 0x9CBEFF);
						menus[1].select(2);
						return;
					}
					scrollDir = 1;
					return;

				case 2:
				case 18:
					if (menus[1].selectedIndex == 2) {
						menus[1].getItem(2).setAttribute(12, 0x9CBEFF);
						menus[1].select(3);
					}
					scrollDir = -1;
					return;

				case 5:
				case 7:
				case 15:
					// On screen 2 the answer decides an upgrade purchase; on screen 3 it picks the
					// levels: item 2 applies the model's default levels and any other its saved
					// ones.
					if (screenState == 2) {
						confirmTuning();
						return;
					}
					applyTuneChoice(menus[1].selectedIndex == 2);
					return;

				default:
					return;
				}
			}

			/** Action en fonction de l'écran */
			switch (screenState) {
			case 1:
				return;

			/** Menu des améliorations */
			case 2:
				// Upgrade screen: up and down cycle the upgrade type, key 5 moves on to the
				// opponents screen, and a purchase is offered only while that type is still
				// pending this round.
				switch (keyCode) {
				case 1:
				case 12:
					moveSelection(-1);
					return;

				case 2:
				case 18:
					moveSelection(1);
					return;

				case 5:
					changeScreen((byte) 4, false, false);
					return;

				case 7:
				case 15:
					if (partPending[tuneIndex]) {
						tryUpgrade();
						return;
					}
					break;

				default:
					return;
				}
				break;

			/** Choix du modèle de voiture */
			case 3:
				// Model-choice screen; in career mode (garageMode 0) a move also posts event 30.
				switch (keyCode) {
				case 1:
				case 12:
					moveSelection(-1);
					if (garageMode == 0) {
						Display.postEvent(30, this);
						return;
					}
					break;

				case 2:
				case 18:
					moveSelection(1);
					if (garageMode == 0) {
						Display.postEvent(30, this);
						return;
					}
					break;

				case 5:
				case 7:
				case 15:
					if (partOwned[selectedPart]) {
						/** Vérifie si des améliorations sont sauvegardées pour ce modèle */
						boolean isBroken = false;
						// A model counts as having saved upgrades if any of its four levels is
						// above zero.
						for (int i = 0; i < partWear[selectedPart].length; i++) {
							if (partWear[selectedPart][i] > 0) {
								isBroken = true;
								break;
							}
						}

						if (garageMode == 0) {
							/** Propose de reprendre les améliorations sauvegardées */
							if (partOwned[3] && isBroken) {
								// The question is asked only in career mode once model 3 is
								// unlocked and saved levels exist; popupMode 2 routes the answer
								// to applyTuneChoice.
								final String[] labels = { Resources.getString(163),
									new String(" "), Resources.getString(8),
									Resources.getString(9) };
								final short[] icons = { 85, -1, -1, -1 };
								showPopup(1, labels, icons, true,
									null, false, null, null, null, 2);
								popupMode = 2;
								return;
							}

							applyTuneChoice(true);
							return;
						}

						// Other garage modes always load the saved levels.
						applyTuneChoice(false);
						return;
					}
					// A locked model pushes message 156 with the icon of partInfo row 12.
					pushMessage(156, 12);
					return;

				default:
					return;
				}
				break;

			case 4:
			case 8:
				// Opponents screen (4) and summary screen (8): confirm goes from 4 to screen 1 and
				// from 8 back to 4; key 6 returns to the upgrade screen from either.
				switch (keyCode) {
				case 1:
				case 12:
					scrollDir = 1;
					return;
				case 2:
				case 18:
					scrollDir = -1;
					break;
				case 5:
				case 7:
				case 15:
					if (screenState == 4) {
						changeScreen((byte) 1, false, false);
						return;
					}
					changeScreen((byte) 4, false, false);
					return;
				case 6:
					if (screenState == 4) {
						changeScreen((byte) 2, false, false);
						return;
					}
					changeScreen((byte) 2, false, false);
					return;
				default:
					break;
				}
				break;

			case 5:
			case 6:
			case 7:
				switch (keyCode) {
				case 1:
				case 12:
					scrollDir = 1;
					break;
				case 2:
				case 18:
					scrollDir = -1;
					break;
				case 5:
				case 7:
				case 15:
					// Screen 6 returns to upgrades and screen 7 rebuilds itself. On results (5),
					// garage mode 2 runs a second recorded attempt from screen 3 until both
					// playerTimes are set, then resets to screen 0. In career mode
					// GameState.carIndex, the player's row with 0 first, decides: a win leads to
					// screen 6 when stageMessages has entries for the new stageIndex, else 2, and
					// past the last stage to screen 7; a loss goes to 2. Other modes reset to
					// screen 0.
					if (screenState == 6)
						changeScreen((byte) 2, false, false);
					else if (screenState == 7)
						changeScreen(screenState, true, false);
					else if (garageMode == 2) {
						if (playerTimes[1] == -1)
							changeScreen((byte) 3, false, false);
						else
							changeScreen((byte) 0, true, true);
					} else if (garageMode == 0) {
						if (GameState.carIndex == 0) {
							if (stageIndex < AppController.STAGE_TITLES.length) {
								if (stageMessages[stageIndex].length > 0)
									changeScreen((byte) 6, false, false);
								else
									changeScreen((byte) 2, false, false);
							} else
								changeScreen((byte) 7, false, false);
						} else
							changeScreen((byte) 2, false, false);
					} else
						changeScreen((byte) 0, true, true);
					break;
				default:
					break;
				}
				return;

			default:
				break;
			}
		}
	}

	/**
	 * Logique mettant à jour les états de niveau
	 */
	public final void setFrameDelta(final int dt) {
		/** Ignore les entrées quand le contrôleur est en attente */
		if (inputLocked)
			return;

		/** Borne le temps écoulé entre 1 et 200 */
		final int clampedDt = dt < 1 ? 1 : dt;
		// Keeps the step between 1 and 200 ms: a 350 ms stall counts as 200 and 0 counts as 1.
		final int clock = clampedDt > 200 ? 200 : clampedDt;

		// Only screens 2 to 8 animate.
		switch (screenState) {
		case 1:
			return;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			advanceAnimation(clock);
			break;
		default:
			break;
		}
	}

	/**
	 * Dessine l'écran du menu en cours
	 *
	 * @param g
	 *            Contexte graphique
	 */
	public final void paintScreen(final Graphics g) {
		// Draws nothing while input is locked; an open popup is painted over whatever the screen
		// drew.
		if (inputLocked)
			return;

		switch (screenState) {
		case 2:
			paintCarList(g);
			break;
		case 3:
			paintTuning(g);
			break;
		case 4:
			paintPanel(g);
			break;
		case 5:
			paintMessage(g);
			break;
		case 6:
			paintResults(g);
			break;
		case 7:
			paintConfirm(g);
			break;
		case 8:
			paintSummary(g);
			break;
		default:
			break;
		}

		/** Popup */
		if (screenState != 0 && popupMode != 0)
			paintMenu(1, g);
	}

	/** Met à zéro les valeurs du joueur */
	public static void resetRound() {
		// Starts a new run with startingBudget, every upgrade at level 0 and purchasable, model 0
		// and the first stage.
		budget = startingBudget;
		for (int i = 0; i < partPending.length; i++) {
			tuneLevels[i] = 0;
			partPending[i] = true;
		}
		selectedPart = 0;
		stageIndex = 0;
		GameState.levelIndex = 0;
		needsRedraw = true;
	}

	/** Met à zéro les améliorations sauvegardées */
	public static void resetWear() {
		// Locks model 3 again and clears every saved level.
		partOwned[3] = false;
		for (int i = 0; i < partWear.length; i++) {
			for (int j = 0; j < partWear[i].length; j++)
				partWear[i][j] = 0;
		}
	}

	/** Met à zéro les statistiques */
	public static void resetStats() {
		for (int i = 0; i < bestTimes.length; i++)
			bestTimes[i] = 0;
		bestMoney = 0;
		bonusTotal = 0;
	}

	/**
	 * Lit un entier
	 *
	 * @param buffer
	 *            Données à parser
	 * @param offset
	 *            Index de la donnée
	 *
	 * @return Entier parsé
	 */
	private static final int readInt(final byte[] buffer, final int offset) {
		// Big-endian, the inverse of writeInt; masking each byte with 0xff stops sign extension,
		// so bytes 0, 0, 0, -56 read back as 200.
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
				| (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
	}

	/**
	 * Applique les niveaux d'amélioration du modèle choisi
	 *
	 * @param fix
	 *            Niveaux par défaut (<code>true</code>) ou niveaux sauvegardés
	 *            (<code>false</code>)
	 */
	private void applyTuneChoice(final boolean fix) {
		// fix true copies the model's default levels; false copies its saved levels, and in garage
		// mode 2 first backs up the current ones into savedTuneLevels. Career flow then goes to
		// screen 6; garage mode 2 stops the game and goes to screen 1.
		if (fix) {
			for (int i = 0; i < tuneLevels.length; i++)
				tuneLevels[i] = defaultWear[selectedPart][i];
		} else {
			for (int i = 0; i < tuneLevels.length; i++) {
				if (garageMode == 2)
					savedTuneLevels[i] = tuneLevels[i];
				tuneLevels[i] = partWear[selectedPart][i];
			}
		}

		if (garageMode != 2) {
			Display.postEvent(30, this);
			changeScreen((byte) 6, false, false);
		} else {
			AppController.raceActive = false;
			changeScreen((byte) 1, false, false);
		}
	}

	/**
	 * Mets à jour la sauve-partie
	 */
	public static void saveGame() {
		// Record layout, 92 of the 128 bytes used: input flag, vibrate flag, stage, model, budget
		// (4), four pairs of level and pending flag, sixteen saved levels, four unlock flags,
		// twelve 4-byte best times, then bestMoney and bonusTotal. loadGame must read in this
		// exact order.
		final byte[] buffer = new byte[128];

		int index = 0;

		/** Indicateurs globaux */
		buffer[index++] = (byte) (AppController.profileLoaded ? 1 : 0);

		/** Données des paramètres & du joueur */
		buffer[index++] = (byte) (GameState.optionOn ? 1 : 0);
		buffer[index++] = (byte) stageIndex;
		// During a garage-mode-2 model change the original choice in savedSelection is stored
		// instead of the one on show.
		buffer[index++] = savedSelection > -1 ? savedSelection : selectedPart;
		index = writeInt(buffer, index, budget);

		/** Niveaux d'amélioration */
		for (int i = 0; i < tuneLevels.length; i++) {
			buffer[index++] = savedTuneLevels[i] > -1 ? savedTuneLevels[i]
					: tuneLevels[i];
			buffer[index++] = (byte) (partPending[i] ? 1 : 0);
		}

		/** Améliorations sauvegardées par modèle */
		for (int i = 0; i < partWear.length; i++) {
			for (int j = 0; j < partWear[i].length; j++)
				buffer[index++] = partWear[i][j];
		}

		/** Modèles débloqués & statistiques du joueur */
		for (int i = 0; i < partOwned.length; i++)
			buffer[index++] = (byte) (partOwned[i] ? 1 : 0);

		for (int i = 0; i < bestTimes.length; i++)
			index = writeInt(buffer, index, bestTimes[i]);

		index = writeInt(buffer, index, bestMoney);
		writeInt(buffer, index, bonusTotal);

		try {
			// AppController.profileLoaded is set only once the write succeeds; failures are swallowed and
			// leave it unchanged.
			Display.writeRecord(buffer, "G");
			AppController.profileLoaded = true;
		} catch (final Exception ex) {
		}
	}

	/**
	 * Vérifie qu'une sauve-partie existe et la supprime si demandé
	 *
	 * @param saveName
	 *            Nom de la sauve-partie
	 * @param destroy
	 *            Supprimer la sauve-partie
	 *
	 * @return <code>true</code> si la sauve-partie est présente,
	 *         <code>false</code> autrement
	 */
	public static boolean recordExists(final String saveName,
			final boolean destroy) {
		// Opening with createIfNecessary false throws when the store is missing, which is reported
		// as false. The store is closed before any delete, since MIDP refuses to delete an open
		// record store.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(saveName, false);
		} catch (final Throwable ex) {
			/** Sauve-partie non trouvée */
			return false;
		}
		if (store == null)
			return false;
		try {
			store.closeRecordStore();

			/** Supprime la sauve-partie si le paramètre vaut <code>true</code> */
			if (destroy)
				RecordStore.deleteRecordStore(saveName);

			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	/**
	 * Lis la donnée du joueur et reconstruit les données
	 *
	 * @return <code>true</code> S'il a été possible de charger l'ancienne
	 *         sauve-partie
	 */
	public static boolean loadGame() {
		// Fields are read in saveGame's order. savedSelection and every savedTuneLevels slot become
		// -1, so no backup outlives a load. An exception part-way returns false with the fields
		// read so far already changed.
		if (!recordExists("G", false))
			return false;

		try {
			final byte[] buffer = Display.readRecord("G");
			int b = 0;

			/** Indicateurs globaux */
			AppController.profileLoaded = buffer[b++] == 1;

			/** Donnée du joueur */
			GameState.optionOn = buffer[b++] == 1;
			stageIndex = buffer[b++];
			selectedPart = buffer[b++];
			savedSelection = -1;
			budget = readInt(buffer, b);
			b += 4;

			/** Niveaux d'amélioration */
			for (int i = 0; i < tuneLevels.length; i++) {
				tuneLevels[i] = buffer[b++];
				savedTuneLevels[i] = -1;
				partPending[i] = buffer[b++] == 1;
			}

			/** Améliorations sauvegardées par modèle */
			for (int i = 0; i < partWear.length; i++) {
				for (int j = 0; j < partWear[i].length; j++)
					partWear[i][j] = buffer[b++];
			}

			/** Modèles débloqués */
			for (int i = 0; i < partOwned.length; i++)
				partOwned[i] = buffer[b++] == 1;

			/** Données statistiques du joueur */
			for (int i = 0; i < bestTimes.length; i++) {
				bestTimes[i] = readInt(buffer, b);
				b += 4;
			}
			bestMoney = readInt(buffer, b);
			b += 4;
			bonusTotal = readInt(buffer, b);
		} catch (final Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Ecrit un entier dans le buffer
	 *
	 * @param buffer
	 *            Buffer de destination
	 * @param index
	 *            Index
	 * @param value
	 *            Valeur insérée
	 *
	 * @return Index suivant
	 */
	private static int writeInt(final byte[] buffer, int index, final int value) {
		// Stores value most significant byte first and returns the index after it, so calls chain;
		// 200 is stored as 0, 0, 0, (byte) 200.
		buffer[index++] = (byte)(((value >> 24) & 0xFF));
		buffer[index++] = (byte)(((value >> 16) & 0xFF));
		buffer[index++] = (byte)(((value >> 8) & 0xFF));
		buffer[index++] = (byte)(value & 0xFF);
		return index;
	}

	/**
	 * Rendu M3G de la scène du garage
	 *
	 * @param g
	 *            Contexte graphique
	 */
	private void paint3D(final Graphics g) {
		// GameState.updateState runs before drawing. If binding the 3D target fails nothing is drawn;
		// once bound, releaseTarget runs in finally even when rendering throws.
		GameState.updateState();

		final Graphics3D g3D = Graphics3D.getInstance();
		try {
			g3D.bindTarget(g);
		} catch (final OutOfMemoryError errorMessage) {
			return;
		} catch (final Throwable t) {
			return;
		}

		try {
			/** Paramètre initial de vue */
			final int anchor = getFooterY();
			// anchor is the viewport height from getFooterY, which is list bottom minus list top
			// minus 24, so startY works out to 24: the view starts 24 pixels down and ends where
			// the list text begins. The aspect ratio is width over that height.
			final int startY = getListBottom() - getListTop(screenState == 2)
				- anchor;

			final int viewWidth = GameState.screenWidth;
			camera.setPerspective(37.0f, viewWidth / (float) anchor,
				nearClip, farClip);
			g3D.setViewport(0, startY, viewWidth, anchor);
			g3D.render(world);
		} catch (final Exception ex) {
			return;
		} finally {
			g3D.releaseTarget();
		}
	}

	/**
	 * Avance l'animation et le défilement des menus
	 *
	 * @param dt
	 *            Temps écoulé
	 */
	private void advanceAnimation(final int dt) {
		/** Met à jour le temp d'affichage */
		animTick += dt;
		System.currentTimeMillis();

		/** M3G - Tourne la voiture */
		try {
			// Rotation failures, Error included, are caught so a failing 3D step does not stop
			// menu updates.
			updateCarAngle(1.0f / GameState.getDeltaTime());
		} catch (final Exception ex) {
		} catch (final Error er) {
		}

		// With a popup open the popup scrolls; without one the next queued message becomes a
		// popup, so queued messages appear one after another as each is closed.
		TextMenu menu = menus[0];
		if (popupMode != 0)
			menu = menus[1];
		else
			showNextMessage();

		/** Gérer le défilement */
		if (scrollDir != 0) {
			if (scrollDir < 0)
				menu.scrollUp();
			else
				menu.scrollDown();
			scrollDir = 0;
		}
	}

	public final void onVisibilityChanged(final boolean visible) {
		super.onVisibilityChanged(visible);
		// Showing the canvas again pauses the race through GameState.pauseGame, and builds the
		// scene again when unloadScene dropped it meanwhile (Continue from the main menu).
		if (visible) {
			loadScene();
			GameState.pauseGame();
		}
	}

	/**
	 * Pré-lance l'écran
	 */
	public final void enterScreen() {
		// Order matters: loadScene first so the models exist, then title, header height, menu
		// metrics and fresh text slots, then the per-screen switch pushes messages or builds
		// popups, and moveSelection(0) at the end fills listTexts[0], which the screen 2 and 3
		// layout reads through getListTop.
		animTick = 0;
		loadScene();

		/** Titre de l'écran */
		String titleString;
		if (screenState == 6) {
			// Screen 6's title depends on the group of four levels and screen 8's on the level
			// itself.
			titleString = Resources.getString(titleIds[GameState.levelIndex / 4]);
		} else if (screenState == 8) {
			titleString = Resources.getString(AppController.STAGE_TITLES[GameState.levelIndex]);
		} else {
			titleString = Resources.getString(screenTitles[screenState - 2]);
		}
		titleText = new ItemStyle(titleString, screenState == 2 ? 132 : 168);
		titleText.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
		padding = 1;
		padding = 5;
		headerBottom = 1 + titleText.height;
		// headerBottom is the title height when it exceeds 24, else 24, so content never starts
		// above y 24.
		if (titleText.height > 24)
			headerBottom = titleText.height;
		else
			headerBottom = 24;
		labelX = 0;
		panelHeight = 73;
		panelWidth = 58;
		for (int i = 0; i < 2; i++)
			menus[i].clear();
		menus[0].setMetric(11, headerBottom);
		scrollDir = 0;
		listTexts = null;
		buttonTexts = null;
		itemStyles = null;
		// Content height below the header minus padding at top and bottom; showPopup caps popup
		// height to it.
		listHeight = getListBottom() - headerBottom - (padding << 1);

		buttonTexts = new ItemStyle[2];

		// A screen whose menuSizes entry is 0, screen 8, gets an empty listTexts.
		listTexts = new ItemStyle[menuSizes[screenState - 2]];
		for (int i = 0; i < listTexts.length; i++)
			listTexts[i] = null;

		for (int i = 0; i < buttonTexts.length; i++)
			buttonTexts[i] = null;
		popupMode = 0;
		menus[1].setMetric(12, 154);

		switch (screenState) {
		/** Le garage continue avec le code du choix de modèle */
		case 2:
			// Screen 2 also posts event 30, then falls through into the screen 3 setup.
			Display.postEvent(30, this);
		case 3:
			menus[0].setMetric(12, 154);

			if (garageMode == 1)
				pushMessage(162, 12);
			else if (screenState == 3) {
				// Garage mode 2 on screen 3 reloads the save and copies the loaded levels into the
				// chosen model's saved slot; the message depends on whether the first attempt time
				// is recorded yet.
				if (garageMode == 2) {
					loadGame();
					for (int i = 0; i < tuneLevels.length; i++)
						partWear[selectedPart][i] = tuneLevels[i];

					if (playerTimes[0] == -1)
						pushMessage(159, 12);
					else
						pushMessage(160, 12);
				} else {
					/** Premier tutoriel */
					if (GameState.levelIndex == 0) {
						// On level 0 both tutorial messages queue in order and show one after the
						// other.
						pushMessage(170, 15);
						pushMessage(67, 15);
					}
				}
			} else if (screenState == 2) {
				/** Message tutoriels */
				switch (GameState.levelIndex) {
				case 0:
					pushMessage(68, 12);
					pushMessage(107, 12);
					break;
				case 4:
					pushMessage(105, 13);
					break;
				case 8:
					pushMessage(106, 14);
					break;
				default:
					break;
				}
			}
			break;

		case 4:
		case 5:
			{
				menus[0].setMetric(14, padding << 1);
				menus[0].setMetric(12, 176 - (padding << 1));

				/** Liste des concurrents du niveau */
				if (screenState == 4) {
					if (garageMode == 0) {
						/** Message tutoriels */
						if (GameState.levelIndex == 0)
							pushMessage(164, 12);
						else if (GameState.levelIndex == 3)
							pushMessage(167, 12);
					}

					// Opponent list: one row per partChoices entry, "n. name" then the description
					// on a second line, with that partInfo row's icon.
					final String[] labels = new String[partChoices[GameState.levelIndex].length];
					final short[] icons = new short[partChoices[GameState.levelIndex].length];

					final int[] widths = { 64, 64 };
					final int[] formats = { 1, 0 };
					final int[] textHeight = { 8, 8 };
					itemStyles = new byte[labels.length];
					for (int i = 0; i < labels.length; i++) {
						labels[i] = "" + (i + 1) + ". "
								+ Resources.getString(partInfo[partChoices[GameState.levelIndex][i]][0]);
						labels[i] += "\n" + Resources.getString(partInfo[partChoices[GameState.levelIndex][i]][1]);

						icons[i] = partInfo[partChoices[GameState.levelIndex][i]][2];
						itemStyles[i] = 1;
					}

					showPopup(0, labels, icons, false, null, true,
						widths, formats, textHeight, 0);
					break;
				}

				/** Résultats de la course */
				AppController.raceActive = false;
				String[] labels;
				int[] times;

				if (garageMode != 2) {
					// A career win on level 7 pushes 124 instead of the usual 142; a non-first
					// finish pushes 78 and, once stageIndex is past 0, tutorial 168 a single time.
					if (GameState.carIndex == 0) {
						if (garageMode == 0) {
							switch (GameState.levelIndex) {
							case 7:
								pushMessage(124, 12);
								break;
							default:
								pushMessage(142, 12);
								break;
							}
						} else
							pushMessage(142, 12);
					} else {
						pushMessage(78, 12);

						/** Message tutoriel */
						if (stageIndex > 0 && firstRunFlag) {
							firstRunFlag = false;
							pushMessage(168, 12);
						}
					}

					// One row more than there are opponents, for the player; times holds opponent
					// times only, since the player's comes from playerTime.
					labels = new String[partChoices[GameState.levelIndex].length + 1];
					times = new int[partChoices[GameState.levelIndex].length];
					for (int i = 0; i < times.length; i++)
						times[i] = opponentTimes[i];
				} else {
					// Garage mode 2 compares the player with their own earlier run: the first
					// result fills playerTimes[0] and lists one row, the second fills
					// playerTimes[1] and lists both.
					if (playerTimes[0] == -1) {
						playerTimes[0] = playerTime;
						labels = new String[1];
						pushMessage(161, 12);
					} else {
						playerTimes[1] = playerTime;
						labels = new String[2];
					}
					times = new int[labels.length];
					for (int i = 0; i < labels.length; i++)
						times[i] = playerTimes[i];
				}

				/** Temps triés par ordre croissant */
				final int[] sortedTimes = insertSorted(times);

				final short[] icons = new short[labels.length];

				/** Couleurs des différentes entrées du popup */
				final int[][] highlight = new int[labels.length][];

				final int[] widths = { 64, 64, 64 };
				final int[] formats = { 1, 2, 1 };
				final int[] textHeight = { 8, 8, 8 };
				itemStyles = new byte[labels.length];
				int listPos = 0;
				int valueIndex = -1;
				// Rows are filled best first. The player's row is GameState.carIndex; every other row
				// takes the next value of sortedTimes, finds the opponent holding it and marks
				// that time -1 so an equal time maps to a different opponent. With times {52000,
				// 48000} and the player second: row 0 is opponent 1, row 1 the player, row 2
				// opponent 0.
				for (int i = 0; i < labels.length; i++) {
					int rowTime;
					final String itemText;
					if (garageMode == 2 || GameState.carIndex != i) {
						/** Prend le temps suivant dans l'ordre */
						for (int j = 0; j < times.length; j++) {
							if (sortedTimes[listPos] == times[j]) {
								valueIndex = j;
								break;
							}
						}

						rowTime = times[valueIndex];
						times[valueIndex] = -1;
						if (garageMode != 2) {
							itemText = Resources.getString(partInfo[partChoices[GameState.levelIndex][valueIndex]][0]);
							itemStyles[i] = 1;
							icons[i] = partInfo[partChoices[GameState.levelIndex][valueIndex]][2];
						} else {
							if (valueIndex == 0)
								itemText = Resources.getString(87);
							else
								itemText = Resources.getString(88);
							icons[i] = 100;
						}

						highlight[i] = new int[] { 0xffffff, 0xffffff,
								0xffff00 };
						listPos++;
					} else {
						/** Entrée du joueur */
						rowTime = playerTime;
						itemText = Resources.getString(89);
						itemStyles[i] = 2;
						icons[i] = 100;
						highlight[i] = new int[] { 0xffffff, 0xffffff,
								0xffff00 };
					}

					/** Temps en minutes, secondes et centièmes */
					splitTimeParts(rowTime);
					// Two-digit fields: 65070 ms shows 01:05:07.
					labels[i] = "" + (i + 1) + ". " + itemText + "\n"
							+ ((timeParts[0] < 10) ? "0" : "") + timeParts[0]
							+ ":" + ((timeParts[1] < 10) ? "0" : "")
							+ timeParts[1] + ":"
							+ ((timeParts[2] < 10) ? "0" : "") + timeParts[2];

					/** Gain selon la place */
					final short levelPrice = basePrice[GameState.levelIndex / 4];
					// Non-last rows earn base * percent / 100 and the last row nothing. The winner
					// instead gets (base + money) * (100 + 5 * type-3 level) / 100: level 0, money
					// 0 and type 3 at level 2 pay 3000 * 110 / 100 = 3300. In turbo mode the
					// player's row adds its percent value.
					int prize = levelPrice * priceMultipliers[i] / 100;

					if (i == labels.length - 1) {
						prize = 0;
					} else if (GameState.carIndex == i) {
						if (bestTimes[GameState.levelIndex] == rowTime)
							prize += 0;

						if (GameState.carIndex == 0)
							prize = (levelPrice + money)
									* (priceMultipliers[GameState.carIndex] + 5 * tuneLevels[3]) / 100;
						if (money > bestMoney)
							bestMoney = money;

						if (GameState.isTurbo())
							prize += priceMultipliers[GameState.carIndex];
					}

					// Career mode shows the amount, with 1000000 in the first row of the final
					// stage; garage mode 1 halves it, so 3300 becomes 1650; garage mode 2 shows
					// none.
					if (garageMode == 0) {
						if (i == 0 && stageIndex == AppController.STAGE_TITLES.length - 1)
							prize = 1000000;
						labels[i] += "\n + $" + prize;
					} else if (garageMode == 1) {
						prize >>= 1;
						labels[i] += "\n + $" + prize;
					}

					/** Ajoute le gain du joueur au budget */
					if (garageMode != 2 && GameState.carIndex == i) {
						// Only the player's row is paid into budget, and every upgrade type
						// becomes purchasable again.
						budget += prize;
						for (int j = 0; j < partPending.length; j++)
							partPending[j] = true;
					}
				}

				showPopup(0, labels, icons, false, highlight, true,
					widths, formats, textHeight, 0);

				/** Passe au niveau suivant si le joueur a gagné */
				if (garageMode == 0 && GameState.carIndex == 0) {
					// A career win advances stageIndex; reaching the stage count unlocks model 3
					// and saves the current levels as the chosen model's saved levels.
					// GameState.levelIndex follows stageIndex.
					++stageIndex;
					if (stageIndex == AppController.STAGE_TITLES.length) {
						partOwned[3] = true;

						/** Sauvegarde les améliorations du modèle */
						for (int i = 0; i < tuneLevels.length; i++)
							partWear[selectedPart][i] = tuneLevels[i];
					}
					GameState.levelIndex = stageIndex;
				}

				Display.postEvent(30, this);
				break;
			}

		case 6:
			// Each message carries the partInfo row from stageMessageParts for its icon; negative
			// IDs are skipped.
			for (int i = 0; i < stageMessages[GameState.levelIndex].length; i++) {
				if (stageMessages[GameState.levelIndex][i] > -1)
					pushMessage(stageMessages[GameState.levelIndex][i],
							stageMessageParts[GameState.levelIndex][i]);
			}
			break;

		case 7:
			for (int i = 0; i < finalMessages.length; i++) {
				if (finalMessages[i] > -1)
					pushMessage(finalMessages[i], finalMessageParts[i]);
			}
			break;
		default:
			break;
		}

		/** Mets à jour l'interface utilisateur */
		moveSelection(0);
		// moveSelection(0) above refreshes listTexts[0] and the panel size without moving the
		// selection.
		needsRedraw = false;
	}

	/**
	 * Trie les valeurs par ordre croissant
	 */
	private static int[] insertSorted(final int[] values) {
		// Builds an ascending copy by insertion, with -1 marking an empty slot. {5, 3, 4}: 5 fills
		// slot 0, 3 shifts it right giving [3, 5, -1], then 4 lands between them giving [3, 4, 5].
		// Only a strictly smaller value shifts, so equal values keep input order.
		final int[] sortedValues = new int[values.length];
		for (int i = 0; i < sortedValues.length; i++)
			sortedValues[i] = -1;
		for (int i = 0; i < values.length; i++) {
			final int value = values[i];
			int j = 0;
			while (j < sortedValues.length) {
				if (sortedValues[j] == -1) {
					/** Place libre, ajoute la valeur */
					sortedValues[j] = value;
					break;
				}
				/** Insère en décalant les valeurs suivantes */
				if (value < sortedValues[j]) {
					for (int k = sortedValues.length - 1; k > j; k--)
						sortedValues[k] = sortedValues[k - 1];
					sortedValues[j] = value;
					break;
				}
				j++;
			}
		}
		return sortedValues;
	}

	/**
	 * Sélection actuelle en mouvement
	 *
	 * @param dir
	 *            Direction de mouvement
	 */
	private void moveSelection(final int dir) {
		// dir is -1, 0 or +1; 0 only rebuilds texts. On screen 2 it cycles tuneIndex over the four
		// types and builds the list text: stat name, then price and "$.", with text 157 on a new
		// line once the type is maxed or bought this round.
		hasTitle = true;
		int width = 164;

		if (screenState == 2) {
			// menus d'améliorations
			tuneIndex += dir;
			if (tuneIndex > partIcons.length - 1)
				tuneIndex = 0;
			else if (tuneIndex < 0)
				tuneIndex = (byte) (partIcons.length - 1);

			/** Description et prix de l'amélioration */
			for (int a = 0; a < 2; a++)
			{
				if (hasTitle)
				{
					if (partIconsAlt != null)
						width = 116;
					else
						width = 139;
				}

				/** Obtient le prix établi */
				String price = null;
				if (tuneLevels[tuneIndex] < 4)
					price = "" + upgradeCosts[tuneIndex][tuneLevels[tuneIndex]];

				listTexts[0] = new ItemStyle(
					Resources.getString(
					statLabels[tuneIndex])
					+ (tuneLevels[tuneIndex] >= 4 ? ("\n" + Resources
					.getString(157))
					: (" " + price + "$." + (partPending[tuneIndex] ? "" : ("\n" + Resources
					.getString(157))))), width);
				// The text is built at most twice: if header, panel and list text fit above
				// getListBottom the method returns; otherwise panelHeight shrinks to the room
				// left, and hasTitle turns false if it still does not fit, which drops the icon
				// frame.
				final int listTop = headerBottom + getListTop(false);
				final int listBottom = getListBottom();
				if (listTop + panelHeight <= listBottom)
					return;

				/** Réduit le panneau pour laisser la place au texte */
				panelHeight = listBottom - listTop;
				if (listTop + panelHeight > listBottom)
					hasTitle = false;
			}
			return;
		}
		if (screenState == 3) {
			// Garage mode 2 records, once, the model first shown, so saveGame can store it.
			if (garageMode == 2 && savedSelection == -1)
				savedSelection = selectedPart;
			selectedPart += dir;

			// Wraps within 0..3: moving up from 0 shows model 3.
			if (selectedPart < 0)
				selectedPart = 3;
			else if (selectedPart > 3)
				selectedPart = 0;

			/** Affiche le modèle choisi */
			selectPart(selectedPart);
			applyCarOrientation();

			/** Nom du modèle, ou texte de modèle non débloqué */
			String description;
			if (partOwned[selectedPart])
				description = Resources.getString(modelNames[selectedPart]);
			else
				description = Resources.getString(156);

			// Text width is measured and capped at 164 pixels.
			int width2 = ItemStyle.defaultFont.stringWidth(description);
			if (width2 > 164)
				width2 = 164;
			listTexts[0] = new ItemStyle(description, width2);

			// The panel shrinks so header, panel and list text fit above the buttons.
			if (headerBottom + panelHeight + getListTop(false) > getListBottom())
				panelHeight = getListBottom() - headerBottom
					- getListTop(false);
		}
	}

	private void paintSummary(final Graphics g) {
		paintBackground(g);

		// y is the middle of the content area between header and list bottom; all summary sprites
		// are drawn centered on x 88 at this y.
		int y = headerBottom
			+ ((getListBottom() - headerBottom) >> 1);

		Resources.drawSprite(88, y, -40, g);

		for (int i = 0; i < stageIndex; i++) {
			for (int j = 0; j < completedNotes[i].length; j++)
				Resources.drawSprite(88, y, completedNotes[i][j], g);
		}
		for (int i = 0; i < stageNotes[GameState.levelIndex].length; i++) {
			/** Le dernier sprite clignote */
			if (i < stageNotes[GameState.levelIndex].length - 1
				|| ((animTick) >> 9) % 2 == 1)
				Resources.drawSprite(88, y, stageNotes[GameState.levelIndex][i], g);
		}

		paintButtons(g, true, 46, 6);
	}

	/**
	 * Ecran de choix du modèle de voiture
	 */
	private void paintTuning(final Graphics g) {
		paintBackground(g);
		paint3D(g);

		/** Niveaux par défaut, ou sauvegardés s'il y en a */
		byte[] verts = defaultWear[selectedPart];
		// Saved levels replace the defaults only when model 3 is unlocked or in garage mode 2, and
		// only if at least one of them is above zero.
		if (partOwned[3] || garageMode == 2) {
			for (int i = 0; i < partWear[selectedPart].length; i++) {
				if (partWear[selectedPart][i] > 0) {
					verts = partWear[selectedPart];
					break;
				}
			}
		}
		paintWearBars(g, verts, false);
		paintHeader(g);
		paintListLines(g, getListBottom() - getListTop(false), false);

		paintButtons(g, true, 46, -1);
	}

	private void paintResults(final Graphics g) {
		paintBackground(g);
		paintButtons(g, true, 46, -1);
	}

	private void paintConfirm(final Graphics g) {
		paintBackground(g);
		Resources.drawSprite(88, headerBottom, 14, g);
		paintButtons(g, true, 46, -1);
	}

	private void paintPanel(final Graphics g) {
		paintBackground(g);
		paintMenu(0, g);
		// The right button (text 6) shows only while no popup is open.
		paintButtons(g, true, 46, popupMode != 0 ? -1
			: 6);
	}

	private void paintMessage(final Graphics g) {
		paintBackground(g);
		paintMenu(0, g);
		paintButtons(g, true, 46, -1);
	}

	/**
	 * Affiche la liste des améliorations pour le modèle du joueur
	 */
	private void paintCarList(final Graphics g) {
		paintBackground(g);
		paint3D(g);
		paintWearBars(g, tuneLevels, true);
		paintHeader(g);
		paintListLines(g, getListBottom() - getListTop(true), true);

		paintButtons(g, true, 46, -1);
	}

	private void paintHeader(final Graphics g) {
		// Centered on the bar panel, or at 88 plus labelX on screen 3; sprite 47 marks the panel
		// bottom, or on screen 3 the top of the list text.
		int x = panelWidth >> 1;
		final int top = headerBottom;

		if (screenState == 3)
			x = labelX + 88;

		Resources.drawSprite(x, headerBottom, 49, g);

		/** Peindre la ligne du délimiteur */
		final int y = screenState == 3 ? getListBottom()
			- getListTop(false) : top + panelHeight;
		Resources.drawSprite(x, y, 47, g);
	}

	/**
	 * Dessine le fond, le titre et la zone de contenu
	 */
	private static void paintBackground(final Graphics g) {
		// Clears the whole 176 by 220 screen to black. The header sprite moves down by however
		// much the title exceeds 24 pixels, and the title is centered in the header: headerBottom
		// 24 and a 14-pixel title give y 5. Tiles fill the content area only on screens 4, 5 and
		// 6.
		g.setClip(0, 0, 176, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
 
		/** Design du haut de page */
		Resources.drawSprite(0, titleText.height > 24 ? titleText.height - 24 : 0,
			53, g);

		/** Dessine le titre */
		final int y = headerBottom - titleText.height >> 1;
		titleText.draw(g, 4, y, 0xffffff, 0xffffff);

		/** Fond en mosaïque de la zone de contenu */
		if (screenState != 2 && screenState != 3
			&& screenState != 7 && screenState != 8)
			fillTiled(0, headerBottom, 176, getListBottom() - headerBottom, g);
	}

	/**
	 * Dessine les barres des niveaux d'amélioration
	 *
	 * @param vertices
	 *            Niveaux d'amélioration affichés
	 * @param shrink
	 *            Si utilisé pour garage
	 */
	private static void paintWearBars(final Graphics g, final byte[] vertices,
		final boolean shrink) {
		/** Ajoute le budget restant */
		if (screenState == 2) {
			// Budget at the top right, each digit taken as 6 pixels wide plus 13 of margin, with
			// the $ sprite 6 to the left. 3300 has 4 digits, so digits start at 176 - 24 - 13 =
			// 139 and the sign at 133.
			final int numDigits = digitCount(budget);
			final int initialOffset = 176 - numDigits * 6
				- 13;

			/** Dessine le budget et le signe $ */
			Resources.drawSprite(initialOffset - 6, 7, 82, g);
			drawNumber(initialOffset, 7, budget, numDigits, digitGlyphs, g);
		}

		int h = panelHeight;
		int y = headerBottom;

		/** Adapter la taille des barres pour un espace réduit */
		if (shrink) {
			// On the upgrade screen the panel is 16 shorter and 8 lower.
			h -= 16;
			y += 8;
		}

		drawFrame(0, y, panelWidth, h, (byte) 31, false, 100,
			0x1E2A42, false, borderGlyphsA, g);

		/** Espacement entre les barres */
		final int dual = h - 10 >> 2;

		// Rows are (h - 10) / 4 apart, 15 with h 73; the first sits half a step below y plus
		// padding.
		int offset = y + (padding + (dual >> 1));
		int barOffset = 0;

		/** Taille max de la barre */
		int barInset = panelWidth - 30 - (padding << 1);

		// barInset, the bar width, is panelWidth - 30 - 2 * padding, 18 with width 58 and padding
		// 5. Level n fills (barInset - 2) * n / 4, so level 2 fills 8 pixels and level 4 all 16.
		for (byte i = 0; i < tuneLevels.length; i++) {
			/** Icône de la pièce, mise en évidence si sélectionnée */
			if (shrink && i == tuneIndex) {
				if (partIconsFocus != null)
					Resources.drawSprite(15, offset, partIconsFocus[i], g);
				else {
					drawFrame(7, offset - 4, 17, 10,
						(byte) 31, false, 100, 0x734500, false,
						borderGlyphsB, g);
					Resources.drawSprite(15, offset, partIcons[i], g);
				}
			} else
				Resources.drawSprite(15, offset, partIcons[i], g);

			barOffset = (barInset - 2) * vertices[i] / 4;

			g.setColor(0x191B25);
			g.fillRect(30, offset - 4, barInset, 8);
			if (screenState != 3 && !partPending[i])
				g.setColor(0x9CBEFF);
			else
				g.setColor(0x9CBEFF);
			g.fillRect(31, offset - 4 + 1, barOffset, 6);
			g.setColor(0xBED4FF);
			g.fillRect(31, offset - 4 + 1, barOffset, 1);

			/** Niveau suivant de la pièce sélectionnée */
			if (shrink && i == tuneIndex && vertices[i] < 4) {
				if (partPending[i]) {
				}
				// The next level of the selected type is previewed as a darker segment of barInset
				// / 4 after the filled part.
				g.setColor(0x21417D);
				g.fillRect(31 + barOffset, offset - 4 + 1, barInset / 4, 6);
				g.setColor(0x6F84AB);
				g.fillRect(31 + barOffset, offset - 4 + 1, barInset / 4, 1);
			}
			offset += dual;
		}
	}

	/**
	 * Dessine la ligne de séparation et le texte de la liste
	 *
	 * @param sourceY
	 *            Position Y de la ligne (-1 pour la position par défaut)
	 * @param subheader
	 *            Affiche l'icône de la pièce sélectionnée
	 */
	private static void paintListLines(final Graphics g, final int sourceY,
		final boolean subheader) {
		// Draws a dotted separator at sourceY, or below the panel when sourceY is negative, then
		// listTexts[0] 7 pixels lower and centered on x 88.
		int x = 0;
		int listTextY = 0;
		int listTextX = 0;
		if (sourceY > -1)
			listTextY = sourceY;
		else
			listTextY = panelHeight + 24 + 2;

		/** Ligne de séparation */
		for (int i = 0; i < 176; i += 5) {
			Resources.drawSprite(i, listTextY, 51, g);
		}
		listTextY += 7;

		/** Texte centré */
		listTextX = x + 88 - (listTexts[0].width >> 1);
		if (subheader && hasTitle) {
			int widthOverride = 15;
			int heightOverride = 8;

			if (partIconsAlt != null) {
				widthOverride = 24;
				heightOverride = 13;
			}
			// The frame is drawn twice: bitmask 3 gives solid top and bottom with shadow, 28 the
			// sprite sides and corners. Its size is 1.5 by 2 times 15 by 8, or 24 by 13 with
			// partIconsAlt, and the text moves to the right of it.
			final int panelTop = listTextY + (heightOverride >> 2);
			final int panelLeft = x + (widthOverride >> 2);
			drawFrame(panelLeft, panelTop, widthOverride + (widthOverride >> 1),
							heightOverride << 1, (byte) 3, true, 100,
							0x1E2A42, true, borderGlyphsA, g);

			drawFrame(panelLeft, panelTop, widthOverride + (widthOverride >> 1),
					heightOverride << 1, (byte) 28, false, 100,
					0x1E2A42, false, borderGlyphsA, g);
			
			/** Icône de la pièce sélectionnée */
			final int subtextTop = panelTop + heightOverride;
			if (partIconsAlt == null)
				Resources.drawSprite(panelLeft
					+ (widthOverride + (widthOverride >> 1) >> 1), subtextTop,
					partIcons[tuneIndex], g);
			else
				Resources.drawSprite(panelLeft
					+ (widthOverride + (widthOverride >> 1) >> 1), subtextTop,
					partIconsAlt[tuneIndex], g);

			/** Le texte est placé à droite de l'icône */
			listTextX = x + (widthOverride << 1);
			listTextY = subtextTop - heightOverride;
		}

		/** La dernière ligne est affichée dans une autre couleur */
		if (screenState == 2
			&& (!partPending[tuneIndex] || tuneLevels[tuneIndex] >= 4)) {
			// On the upgrade screen, once the type is maxed or bought this round, the last text
			// line, the status text added by moveSelection, is drawn in red and the rest in white.
			listTexts[0].draw(g, listTextX, listTextY, 0xffffff, 0xffffff, 0,
				listTexts[0].lineStarts.length - 1, false);

			listTexts[0].draw(g, listTextX, listTextY, 0xD91A1A, 0xD91A1A,
				listTexts[0].lineStarts.length - 1, listTexts[0].lineStarts.length,
				false);
			return;
		}
		listTexts[0].draw(g, listTextX, listTextY, 0xffffff, 0xffffff);
	}

	/**
	 * Draws menu 0 only without a popup and menu 1 only with one. When content is taller than the
	 * visible height, the clip is trimmed by padding plus half the overflow at each end with more
	 * to show: at the top only the bottom end, at the last position only the top, in between both.
	 */
	public static void paintMenu(final int menu, final Graphics g) {
		/** Ne dessine que le menu actif */
		if (menu == 0 && popupMode != 0
				|| menu == 1 && popupMode == 0)
			return;

		final int height = menus[menu].getHeight();
		final int panelWidth = menus[menu].getWidth();
		final int contentHeight = menus[menu].getContentHeight();
		final int visibleHeight = menus[menu].getVisibleHeight();
		final int scrollOffset = menus[menu].scrollOffset;
		int panelX = 176 - panelWidth >> 1;
		int panelY = headerBottom + padding + (listHeight - height >> 1);

		/** Le menu principal est placé sous l'en-tête */
		if (menu == 0)
			panelY = headerBottom + padding;

		/** Menu de l'écran titre */
		if (screenState == 1)
			panelY = (GameState.splashTime >> 2)
					+ 12 + padding;
		else {
			/** Hauteur qui dépasse de la zone visible */
			int arrowHeight = height - visibleHeight;
			if (arrowHeight < 0)
				arrowHeight = 0;

			int clipTop = panelY - padding;
			int clipHeight = height + (padding << 1);
			if (arrowHeight > 0) {
				if (scrollOffset == 0)
					clipHeight -= padding + (arrowHeight >> 1);
				else if (scrollOffset == contentHeight - visibleHeight) {
					clipTop += padding + (arrowHeight >> 1);
					clipHeight -= padding + (arrowHeight >> 1);
				} else {
					clipTop += padding + (arrowHeight >> 1);
					clipHeight -= (padding << 1) + arrowHeight;
				}
			}
			g.setClip(0, clipTop, 176, clipHeight);

			if (menu == 0) {
				/** Cadre de chaque entrée du menu principal */
				int heightLabel = headerBottom - scrollOffset + (arrowHeight >> 1);
				// Each main-menu item gets a full-width frame by itemStyles: 1 plain, 2
				// highlighted for the player row; frames advance by item height plus gap metric
				// 14, so itemStyles needs an entry per item.
				for (int z = 0; z < menus[menu].getItemCount(); z++) {
					final MenuItem item = menus[menu].getItem(z);
					final int itemHeight = item.getHeight();
					if (itemStyles[z] == 1)
						drawFrame(0, heightLabel, 176,
							itemHeight + (padding << 1),
							(byte) 31, false, 100, 0x1E2A42, false,
							borderGlyphsA, g);
					else if (itemStyles[z] == 2)
						drawFrame(0, heightLabel, 176,
							itemHeight + (padding << 1),
							(byte) 31, false, 100, 0x734500, false,
							borderGlyphsB, g);

					heightLabel += itemHeight + menus[menu].getMetric(14);
				}

				// panelX and panelY are reset to the top left of the content before the items
				// paint.
				panelX = padding;
				panelY = headerBottom + padding;
			} else if (menus[menu].getItemCount() > 0) {
				drawFrame(
					(panelX - padding),
					panelY - padding - scrollOffset + (arrowHeight >> 1),
					panelWidth + (padding << 1),
					contentHeight + (padding << 1), (byte) 31,
					false,
					100,
					0x1E2A42, true, borderGlyphsA, g);
			} else {
				/** Cadre simple pour un menu vide */
				g.setColor(0x9CBEFF);
				g.fillRect(
					(panelX - padding),
					panelY - padding - scrollOffset + (arrowHeight >> 1),
					panelWidth + (padding << 1),
					contentHeight + (padding << 1));
				g.setColor(0x000000);
				g.fillRect(
					(panelX - padding) + 1,
					panelY - padding - scrollOffset + (arrowHeight >> 1) + 1,
					panelWidth + (padding << 1) - 2,
					contentHeight + (padding << 1) - 2);
			}
		}

		// The clip goes back to the full screen before TextMenu.paint draws the items.
		g.setClip(0, 0, 176, 220);
		menus[menu].paint(g, panelX, panelY);
	}

	/**
	 * Remplis la zone choisie par une texture
	 *
	 * @param sourceX
	 *            Source X
	 * @param y
	 *            Y
	 * @param objWidth
	 *            Largeur
	 * @param objHeight
	 *            Hauteur
	 * @param g
	 *            Contexte graphique
	 */
	public static void fillTiled(final int sourceX, final int y,
		final int objWidth, final int objHeight, final Graphics g) {
		// Lays 8-pixel tiles from sourceX, y; the clip stays set to the area afterwards, so later
		// drawing sets its own.
		g.setClip(sourceX, y, objWidth, objHeight);

		for (int x = sourceX; x < sourceX + objWidth; x += 8) {
			for (int y2 = y; y2 < y + objHeight; y2 += 8)
				Resources.drawSprite(x, y2, 52, g);
		}
	}

	/**
	 * Dessine un cadre et remplit son intérieur
	 *
	 * @param sourceX
	 *            Coordonnée X
	 * @param y
	 *            Coordonnée Y
	 * @param objWidth
	 *            Largeur
	 * @param objHeight
	 *            Hauteur
	 * @param bitmask
	 *            Côtés dessinés (1 haut, 2 bas, 4 gauche, 8 droite, 0x10 coins)
	 * @param solid
	 *            Côtés pleins au lieu de sprites
	 * @param widthPercent
	 *            Part de la largeur couverte par les sprites des côtés horizontaux
	 * @param color
	 *            Couleur du remplissage
	 * @param rounded
	 *            Dessine l'ombre du cadre
	 * @param sprites
	 *            Sprites du cadre (<code>null</code> pour un cadre fin)
	 * @param g
	 *            Contexte graphique
	 */
	public static void drawFrame(final int sourceX, final int y,
			final int objWidth, final int objHeight, final byte bitmask,
			final boolean solid, final int widthPercent, final int color,
			final boolean rounded, final short[] sprites, final Graphics g) {
		/** Sauvegarde la découpe actuelle */
		clipX = g.getClipX();
		// The clip is kept in static fields that intersectClip reads for every border strip and
		// that are restored before the corners, so drawFrame calls must not nest.
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		/** Ne dessine rien hors de la découpe */
		boolean background = false;
		// Returns when the frame lies wholly outside the clip.
		if (clipX > sourceX + objWidth || clipX + clipW < sourceX
				|| clipY > y + objHeight || clipY + clipH < y)
			return;

		/** Epaisseur du cadre */
		int velocity = 5;

		/** Cadre fin sans sprites */
		if (sprites == null) {
			// Without sprites the border is 1 pixel, drawn as filled lines: light blue for the
			// default fill color, yellow for any other.
			background = true;
			velocity = 1;

			if (color == 0x1E2A42)
				g.setColor(0x9CBEFF);
			else
				g.setColor(0xffff00);
		} else
			g.setColor(color);
		// Horizontal sprites are laid from both ends toward the middle over half of widthPercent
		// of the width: width 176 at 100 gives 88, so 18 steps of 5 from each side.
		final int fillLength = objWidth * widthPercent / 100 >> 1;

		/** Côté supérieur */
		intersectClip(g, sourceX + velocity, y, objWidth, velocity);
		// Bit 1 top, 2 bottom, 4 left, 8 right, 0x10 corners: 31 draws all, 3 only top and bottom,
		// 28 sides and corners.
		if ((bitmask & 1) != 0) {
			if (!solid && !background) {
				for (int i = 0; i < fillLength; i += 5) {
					Resources.drawSprite(sourceX + 5 + i, y, sprites[0], g);
					Resources.drawSprite(sourceX + objWidth - 10 - i, y, sprites[0], g);
				}
			} else
				g.fillRect(sourceX + velocity, y, objWidth - (velocity << 1),
						velocity);
		}

		/** Côté inférieur */
		intersectClip(g, sourceX + velocity, y + objHeight - velocity, objWidth,
			velocity << 1);
		if ((bitmask & 2) != 0) {
			if (!solid && !background) {
				for (int i = 0; i < fillLength; i += velocity) {
					// rounded adds a shadow sprite one border width below and to the right.
					if (rounded) {
						Resources.drawSprite(sourceX + (velocity << 1) + i, y
							+ objHeight, 148, g);
						Resources.drawSprite(sourceX + objWidth - velocity - i, y
							+ objHeight, 148, g);
					}
					Resources.drawSprite(sourceX + velocity + i, y + objHeight
						- velocity, sprites[1], g);
					Resources.drawSprite(sourceX + objWidth - (velocity << 1) - i, y
						+ objHeight - velocity, sprites[1], g);
				}
			} else
				g.fillRect(sourceX + velocity, y + objHeight - velocity,
					objWidth - (velocity << 1), velocity);
		}

		/** Côté gauche */
		intersectClip(g, sourceX, y + velocity, velocity, objHeight
			- (velocity << 1));
		if ((bitmask & 4) != 0) {
			if (!solid && !background) {
				for (int i = y + velocity; i < y + objHeight - velocity; i += velocity)
					Resources.drawSprite(sourceX, i, sprites[2], g);
			} else
				g.fillRect(sourceX, y + velocity, velocity, objHeight
					- (velocity << 1));
		}

		/** Côté droit */
		intersectClip(g, sourceX + objWidth - velocity, y + velocity, velocity
			<< 1, objHeight - velocity);
		if ((bitmask & 8) != 0) {
			if (!solid && !background) {
				for (int i = y + velocity; i < y + objHeight - velocity; i += velocity) {
					if (rounded)
						Resources.drawSprite(sourceX + objWidth, i + velocity, 148, g);
					Resources.drawSprite(sourceX + objWidth - velocity, i, sprites[3], g);
				}
			} else
				g.fillRect(sourceX + objWidth - velocity, y + velocity,
					velocity, objHeight - (velocity << 1));
		}

		/** Restaure la découpe */
		g.setClip(clipX, clipY, clipW, clipH);

		/** Coins */
		if ((bitmask & 0x10) != 0) {
			if (rounded) {
				Resources.drawSprite(sourceX + objWidth - velocity, y + objHeight
					- velocity, 148, g);
				Resources.drawSprite(sourceX + objWidth - velocity, y, 147, g);
				Resources.drawSprite(sourceX, y + objHeight - velocity, 145, g);
				Resources.drawSprite(sourceX + objWidth - velocity,
					y + objHeight - velocity, 146, g);
			}

			if (!solid && !background) {
				Resources.drawSprite(sourceX, y, sprites[4], g);
				Resources.drawSprite(sourceX + objWidth - velocity, y, sprites[5], g);
				Resources.drawSprite(sourceX, y + objHeight - velocity, sprites[6], g);
				Resources.drawSprite(sourceX + objWidth - velocity, y + objHeight
					- velocity, sprites[7], g);
			} else {
				// Solid or sprite-less corners are filled squares of the border width.
				g.fillRect(sourceX, y, velocity, velocity);
				g.fillRect(sourceX + objWidth - velocity, y, velocity, velocity);
				g.fillRect(sourceX, y + objHeight - velocity, velocity, velocity);
				g.fillRect(sourceX + objWidth - velocity,
					y + objHeight - velocity, velocity, velocity);
			}
		}

		/** Remplit l'intérieur */
		g.setColor(color);
		g.fillRect(sourceX + velocity, y + velocity,
		  objWidth - (velocity << 1), objHeight - (velocity << 1));
	}

	/**
	 * Affiche les boutons en bas de l'écran
	 *
	 * @param dividers
	 *            Affiche le sprite de séparation à la place d'un bouton absent
	 * @param left
	 *            ID texte du bouton gauche (-1 pour le désactiver)
	 * @param right
	 *            ID texte du bouton droit (-1 pour le désactiver)
	 */
	public static void paintButtons(final Graphics g, final boolean dividers,
		final int left, final int right) {

		// Each button is its text width + 10 by text height + 10, and a missing one counts as 10
		// by 8. The left one sits bottom left and the right one bottom right; with dividers a
		// missing button is replaced by sprite 48. A dotted line is drawn at getListBottom when
		// any button shows.
		g.setClip(0, 0, 176, 220);

		if (buttonTexts == null)
			buttonTexts = new ItemStyle[2];

		/** Taille du bouton droit */
		int buttonX1;
		int buttonY1;
		if (right > -1) {
			final String rightText = Resources.getString(right);
			buttonTexts[1] = new ItemStyle(
				rightText,
				ItemStyle.defaultFont.stringWidth(rightText) + 1);
			buttonX1 = buttonTexts[1].width + 10;
			buttonY1 = buttonTexts[1].height + 10;
		} else {
			buttonX1 = 10;
			buttonY1 = 8;
		}

		final short[] paintIds = borderGlyphsA;

		/** Taille du bouton gauche */
		int buttonX2;
		int buttonY2;
		if (left > -1) {
			final String leftText = Resources.getString(left);
			buttonTexts[0] = new ItemStyle(
				leftText,
				ItemStyle.defaultFont.stringWidth(leftText) + 1);
			buttonX2 = buttonTexts[0].width + 10;
			buttonY2 = buttonTexts[0].height + 10;
		} else {
			buttonX2 = 10;
			buttonY2 = 8;
		}

		final int maxY = 220 - buttonY2;
		final int buttonY = 220 - buttonY1;
		final int rightLeft = 176 - buttonX1;

		if (dividers && left < 0)
			Resources.drawSprite(0, maxY, 48, g);
		else if (left > -1) {
			drawFrame(0, maxY, buttonX2, buttonY2,
				(byte) 31, false, 100, 0x1E2A42, false,
				paintIds, g);

			final int btnTextY = maxY + 5;
			buttonTexts[0].draw(g, 5, btnTextY, 0xffffff,
				0xffffff);
		}

		if (right > -1) {
			drawFrame(rightLeft, buttonY, buttonX1,
				buttonY1, (byte) 31,
				false, 100, 0x1E2A42, false, paintIds, g);

			final int textY = buttonY + 5;
			buttonTexts[1].draw(g, rightLeft
				+ 5, textY, 0xffffff, 0xffffff);
		} else if (dividers && left > -1)
			Resources.drawSprite(rightLeft, buttonY, 48, g);

		/** Ligne au-dessus des boutons */
		if (right > -1 || left > -1) {
			final int bottom = getListBottom();
			for (int x = 0; x < 176; x += 5)
				Resources.drawSprite(x, bottom, 38, g);
		}
	}

	/**
	 * Retourne la hauteur de la zone de texte de la liste
	 *
	 * @param paintCar
	 *            Réserve la place de l'icône de la pièce
	 *
	 * @return Hauteur de la zone
	 */
	private static int getListTop(final boolean paintCar) {
		// Height kept for the list text: the text height, or 32 for the part icon when that is
		// taller, plus 10. A 24-pixel text with the icon gives 42.
		int listTop = 0;
		final int textHeight = listTexts[0].height;

		int carHeight = -1;
		if (paintCar)
			carHeight = 16 + (8 << 1);
		if (carHeight > textHeight)
			listTop = carHeight;
		else
			listTop = textHeight;

		return listTop + 10;
	}

	/**
	 * Hauteur de la vue 3D
	 */
	private int getFooterY() {
		// Height of the 3D view: the space between y 24 and the top of the list text.
		return getListBottom() - getListTop(screenState == 2)
				- 24;
	}

	/**
	 * Position y du bas de la zone de contenu
	 *
	 * @return Position Y au-dessus des boutons
	 */
	public static int getListBottom() {
		// Builds the right button text on demand (text 46, or 7 when buttonTexts itself is
		// missing) because the content bottom depends on its height: 220 minus text height + 10
		// minus 5, so a 12-pixel text gives 193.
		if (buttonTexts != null) {
			if (buttonTexts[1] == null) {
				final String rightText = Resources.getString(46);
				buttonTexts[1] = new ItemStyle(
					rightText,
					ItemStyle.defaultFont.stringWidth(rightText) + 1);
			}
		} else {
			buttonTexts = new ItemStyle[2];
			final String rightText = Resources.getString(7);
			buttonTexts[1] = new ItemStyle(
				rightText,
				ItemStyle.defaultFont.stringWidth(rightText) + 1);
		}
		final int b1SizeY = buttonTexts[1].height + 10;

		final int buttonY = 220 - b1SizeY;

		final int listBottom;
		if (8 > b1SizeY)
			listBottom = 207;
		else
			listBottom = buttonY - 5;
		return listBottom;
	}

	/**
	 * Retourne le nombre de digits d'un nombre
	 *
	 * @param number
	 *            Nombre
	 *
	 * @return Nombre de chiffres
	 */
	private static int digitCount(final int number) {
		// Counts decimal digits of the absolute value: 0 to 9 give 1 and 3300 gives 4.
		final int absValue = Math.abs(number);
		if (absValue < 10)
			return 1;

		int digits = 0;
		for (int value = absValue; value > 0; value /= 10)
			digits++;

		return digits;
	}

	/**
	 * Tente d'améliorer une pièce de la voiture
	 */
	private static void tryUpgrade() {
		/** Pièce déjà au niveau maximum */
		if (tuneLevels[tuneIndex] >= 4) {
			// A maxed type shows message 75 in a message popup; an affordable one asks with the
			// formatted price and yes/no under popupMode 2; otherwise message 76 appears. The
			// purchase itself happens in confirmTuning.
			showPopup(1,
				new String[] { Resources.getString(75) },
				new short[] {
					85
				}, true, null, false, null, null, null, 2);
			popupMode = 1;
			return;
		}

		/** Demande confirmation si le budget suffit */
		if (budget >= upgradeCosts[tuneIndex][tuneLevels[tuneIndex]]) {
			final String[] cost = { ""
				+ upgradeCosts[tuneIndex][tuneLevels[tuneIndex]] };
			showPopup(
				1,
				new String[] {
					Resources.formatText(
					upgradeTexts[tuneIndex][tuneLevels[tuneIndex]], cost),
					new String(" "),
					Resources.getString(73),
					Resources.getString(74) },
				new short[] {
					85, -1, -1, -1 }, true, null, false, null, null, null, 2);
			popupMode = 2;
			return;
		}
		showPopup(1,
			new String[] { Resources.getString(76) },
			new short[] {
				85
			}, true, null, false, null, null, null, 2);
		popupMode = 1;
	}

	/**
	 * Achète l'amélioration si elle a été confirmée et ferme le popup
	 */
	private void confirmTuning() {
		// Buys only when answering a yes/no popup with item 2; the price is taken before the level
		// rises. Type 3 also restyles the chosen model. The type stays bought until the next race
		// result. popupMode is cleared in every case.
		if (popupMode == 2 && menus[1].selectedIndex == 2) {
			budget -= upgradeCosts[tuneIndex][tuneLevels[tuneIndex]];
			tuneLevels[tuneIndex]++;

			if (tuneIndex == 3) {
				System.out.println("tuning parts:" + tuneLevels[3]
					+ " selectedPart:" + selectedPart);
				carParts[selectedPart].setWear(tuneLevels[3]);
			}
			partPending[tuneIndex] = false;
			Display.postEvent(30, this);

			/** Mets à jour le texte de la page */
			moveSelection(0);
		}
		popupMode = 0;
	}

	/**
	 * Vide la file de messages
	 */
	public static void flushMessages() {
		while (messageCount > 0)
			popMessage();
	}

	/**
	 * Supprime le premier message de la file
	 */
	private static void popMessage() {
		// Shifts every entry one slot toward the head; the oldest message leaves first.
		if (messageCount > 0) {
			for (int i = 1; i < messageCount; i++) {
				messageTexts[i - 1] = messageTexts[i];
				messageIcons[i - 1] = messageIcons[i];
				messageParts[i - 1] = messageParts[i];
			}

			messageCount--;
		}
	}

	/**
	 * Affiche un message à partir de la file
	 */
	public static void showNextMessage() {
		// Shows the head message as popupMode 1 with its icon and removes it from the queue; the
		// partInfo name is prefixed only when the stored icon is negative.
		if (messageCount > 0) {
			showPopup(
				1,
				new String[] { ""
					+ (messageIcons[0] > -1 ? ""
					: (Resources.getString(partInfo[messageParts[0]][0]) + ": "))
					+ Resources.getString(messageTexts[0]) }, new short[] {
					messageIcons[0] }, true, null, false, null, null, null, 2);
			popupMode = 1;
			popMessage();
		}
	}

	/**
	 * Ajoute un message à la file
	 *
	 * @param messageId
	 *            ID du message
	 * @param partId
	 *            Index dans partInfo de l'icône du message
	 */
	public static void pushMessage(final int messageId, final int partId) {
		// partId is a partInfo row whose icon column is stored with the message. messageCount
		// stops at five, the array length minus one.
		messageTexts[messageCount] = (short) messageId;
		messageIcons[messageCount] = partInfo[partId][2];
		messageParts[messageCount] = (short) partId;

		/** Le dernier emplacement est réécrit quand la file est pleine */
		if (messageCount < messageTexts.length - 1)
			messageCount++;
	}

	/**
	 * Applique une découpe limitée à la découpe sauvegardée
	 */
	private static void intersectClip(final Graphics g, int x, int y, int w,
			int h) {
		/* Découpe le côté gauche */
		if (x < clipX) {
			// A strip starting at x -3 with width 10 under a saved clipX of 0 becomes x 0, width
			// 7; the other edges are trimmed the same way.
			w -= clipX - x;
			x = clipX;
		}

		/* Recadre le côté droit */
		if (x + w > clipX + clipW)
			w -= x + w - clipX - clipW;

		/* Découpe le côté supérieur */
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h > clipY + clipH)
			h -= y + h - clipY - clipH;

		g.setClip(x, y, w, h);
	}

	/**
	 * Remplit un menu avec une série d'items
	 *
	 * @param menu
	 *            Index du menu
	 * @param items
	 *            Textes des items
	 * @param ids
	 *            Icônes des items
	 * @param formats
	 *            Décale et colore les items à partir du troisième
	 * @param variables
	 *            Couleurs de chaque item
	 * @param padding
	 *            Dernier paramètre transmis aux items
	 */
	private static void showPopup(final int menu, final String[] items,
		final short[] ids, final boolean formats, final int[][] variables, final boolean onMouse,
		final int[] hoverTypes, final int[] backgroundColors, final int[] tabOverride, final int padding) {
		// Rebuilds the menu from items and icons. With formats true, items from index 2 are
		// indented 17 and from index 3 recolored, which sets the yes/no choices under a question
		// and a blank line. Visible height is capped at listHeight through metric 13, and layout
		// runs once all items are added.
		menus[menu].clear();

		for (int i = 0; i < items.length; i++) {
			short type = -1;
			if (ids != null)
				type = ids[i];
			final MenuItem item = new MenuItem(
				items[i],
				type,
				menus[menu],
				variables != null ? variables[i] : null,
				variables != null ? variables[i] : null, onMouse, hoverTypes, backgroundColors, tabOverride,
				padding);

			menus[menu].addItem(item);

			if (formats) {
				if (i > 1)
					item.indent = 17;

				if (i > 2)
					menus[menu].getItem(i).setAttribute(12, 0x9CBEFF);
			}
		}

		/** La hauteur visible est limitée à la zone de la liste */
		int panelH = menus[menu].getContentHeight();
		if (panelH > listHeight)
			panelH = listHeight;
		menus[menu].setMetric(13, panelH);

		menus[menu].layout();
	}
}
