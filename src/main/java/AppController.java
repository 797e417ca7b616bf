/*
 * Runs the application's life cycle: startup loading, the language and sound choice, the splash
 * sequence, menu commands and the switch between menus and the game screen. During startup,
 * handleLifecycle(1) runs on its own thread and blocks on progressLock. Menu events handled in
 * onEvent raise the shared progress counter and notify it, while splashStage records how far
 * loading has got. Menu commands go through prepareLevel, which loads resources for the chosen
 * level, and then switchScreen, which shows GameCanvas or GameState. populateMenu and paintMenu
 * read the same static fields to build and draw each menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * Application controller. Manages state transitions, resources, and screens.
 */
public final class AppController {
	/**
	 * Sprite used for the logo and header: 1 when the language code is "es", otherwise 0.
	 */
	private static int logoSprite = 0;
	/**
	 * String resource for the current language: 17 for "es", otherwise 16. loadCoreResources and
	 * unloadCoreResources load and release it together with 22 and 23.
	 */
	private static int stringsResource = 16;
	private String languageCode;
	/**
	 * Entry passed to addEntry on the main menu when More Games is off. It is 5 while a game is in
	 * progress and 4 otherwise.
	 */
	private static int moreGamesPos = 5;
	/**
	 * Index of the chosen row in languages, stored in record "L". -1 means no language has been
	 * stored or chosen yet.
	 */
	private static int language = -1;
	/**
	 * Rows loaded from resource 26. Column 0 is the name shown in the list, 1 the language code, 2
	 * the first item's text and 3 the menu title.
	 */
	private static String [][] languages = null;
	/**
	 * How far the startup thread has got: 1 at start, 4 once the core resources are loaded, 5 once
	 * it waits for the splash sequence to end. It is read and written under progressLock.
	 */
	private static int splashStage = 1;
	/**
	 * Startup handshake counter: 3 once a language is chosen, 4 once the sound menu is shown, 5
	 * once sound is chosen, 6 while splashes run, 7 once they end. The startup thread waits on
	 * progressLock until it reaches each threshold.
	 */
	private static int progress = 1;
	private static Object progressLock = new Object();

	private static final int SPLASH_DEFAULT_MS = 3000;
	private static final int SPLASH_WARNING_MS = 4000;

	/**
	 * Which of the three splashes in onEvent is showing. -1 means none yet, and 2 is the last.
	 */
	private static int splashStep = -1;
	/**
	 * Set when the app is hidden while runtimeState is 1 (loading). switchScreen then posts event
	 * 8 instead of showing a screen, and showScreen clears it.
	 */
	private boolean startupQueued = false;
	/**
	 * False while the app is hidden. Music only starts when it is true; otherwise the track is
	 * kept in pendingSplashMenu.
	 */
	private boolean splashVisible = true;
	/**
	 * Track to play when the app becomes visible again, or -1 for none.
	 */
	private int pendingSplashMenu = -1;
	/**
	 * Screen that was showing when the app was hidden, shown again on resume if nothing else is on
	 * display.
	 */
	private Screen bootMenu = null;
	/**
	 * 1 while loading or switching, 2 once a menu is shown (showScreen), 3 once the game screen is
	 * shown (switchScreen).
	 */
	public int runtimeState = 1;
	/**
	 * True once gameState.start has run for the current race. It is reset whenever game resources
	 * are released or a new race is set up.
	 */
	public static boolean raceActive = false;
	public static boolean profileLoaded = false;
	private GameState gameState = null;
	private GameCanvas gameCanvas = null;
	public static AppController instance;

	public static final boolean ENABLE_SOUND = true;
	/**
	 * Both flags equal ENABLE_SOUND, so they are currently true.
	 */
	private static final boolean ENABLE_SPLASH_SEQUENCE = ENABLE_SOUND;
	private static final boolean ACTIVATE_CALLBACKS = ENABLE_SOUND;

	/**
	 * Milliseconds, from 0 to 500, since the selected menu item last changed. paintMenu uses it to
	 * fade the highlight.
	 */
	public static int splashPulseTicks = 0;
	public static int lastSelectedIndex = 0;
	public static long lastTickMillis = 0;
	/**
	 * Track currently playing, or -1. switchScreen compares against it so an unchanged menu track
	 * is not restarted.
	 */
	public static short splashTrackId = -1;
	/**
	 * String ids of the twelve stage names. The array length is used throughout as the number of
	 * stages, so a stageIndex of 12 or more means every stage is done.
	 */
	public static final short [] STAGE_TITLES = new short[]{
		144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155
	};
	/**
	 * Header height computed in populateMenu and used by paintMenu to place the sprites and the
	 * tiled background.
	 */
	public static int panelHeight;
	/**
	 * One of "off", "static" or "wap" once populateMenu has normalised the MoreGames_Impl
	 * property.
	 */
	public static String moreGamesMode = null;
	public static String moreGamesUri = null;
	private boolean gameAssetsLoaded = false;

	/**
	 * Constructor.
	 */
	public AppController() {

		// Only the most recently built controller is reachable through instance.
		instance = this;
	}
	
	/**
	 * Load Language resources
	 */
	private void loadLanguage() {
		// The language table is read once through the shared Resources.stringTable slot, which is
		// cleared again so later loads do not write into this table.
		if(languages==null) {
			Resources.stringTable = new String[5][];
			Resources.loadResource(26);
			languages = Resources.stringTable;
			Resources.stringTable = null;
		}
		
		// Before a language is chosen (-1), row 0 supplies the code. The comparison is
		// case-insensitive, so "ES" also selects the Spanish strings and logo.
		languageCode = languages[language==-1?0:language][1];
		if(languageCode.toLowerCase().equals("es")) {
			stringsResource = 17;
			logoSprite = 1;
		} else {
			stringsResource = 16;
			logoSprite = 0;
		}

		Resources.loadResource(stringsResource);
	}

	/**
	 * Build the language selection menu.
	 *
	 * @param mode  index of the current language, or -1
	 * @return      language menu
	 */
	private TextMenu buildMenu(int mode) {

		// Load list of languages
		if(languages==null) {
			Resources.stringTable = new String[5][];
			Resources.loadResource(26);
			languages = Resources.stringTable;
			Resources.stringTable = null;
		}

		// Load menu
		TextMenu m = new TextMenu();

		// With mode -1 the title and first item come from row 0. Otherwise they come from the
		// current language's row.
		m.setTitle(languages[mode==-1?0:mode][3], -1);
		// Item 0 gets text only before any language is stored, and is blank afterwards.
		m.setItem(0, language<0 ? languages[mode==-1?0:mode][2] : "", -2, -1, true);
		if(mode>=0)
			m.setItem(1, "", -3, 36, true);
		// Detect system language
		String sysLanguage = System.getProperty("microedition.locale");
		if(sysLanguage!=null) {
			if(sysLanguage.length()>2)
				sysLanguage = sysLanguage.substring(0, 2);
			if(mode==-1) {
				// Only used when no language is known. If several codes match, the last matching
				// row is selected.
				for(int i=0; i<languages.length; i++) {
					if(languages[i][1].startsWith(sysLanguage))
						mode = i;
				}
			}
		}
		// Load languages into menu
		for(int i=0; i<languages.length; i++) {
			MenuItem mi = new MenuItem(languages[i][0], -1, m);
			mi.type = 2;
			m.addItem(mi);
			if(i==mode)
				m.select(i);
		}
		// Once a language exists the menu becomes kind 3. populateMenu then only sets its header
		// metrics, since mode 3 has no case of its own and keeps wrapping on.
		if(language>=0) {
			m.kind = 3;
			populateMenu(m, 3);
		}

		return m;
	}

	/**
	 * Handles all lifecycle events.
	 *
	 * @param type lifecycle type
	 */
	public final void handleLifecycle(int type) {

		switch(type) {
			// Startup. It runs on a thread other than the one delivering menu events, because it
			// waits on progressLock for progress values that onEvent sets.
			case 1:
				if(ENABLE_SOUND)
					Sound.setEnabled(false);
				try {
					// A missing or unreadable "L" record, or an empty one, leaves language at -1
					// so the language menu is shown.
					language = Display.readRecord("L")[0];
				} catch(Exception e) {
					language = -1;
				}
				// Ask for the language if none is stored
				if(language==-1) {
					// Event 1 shows the language menu. When a language is picked, onEvent raises
					// progress to 3, then 4, before this wait can continue.
					Display.postEvent(1, this);
					synchronized(progressLock) {
						while(progress<3) {
							try {
								progressLock.wait();
							} catch(InterruptedException e) {}
						}
					}
				} else {
					// With a stored language, event 3 goes straight into the language-chosen path
					// in onEvent.
					Display.postEvent(3, this);
				}
				
				// Start loading tasks
				Resources.runTask(new LoadTask());

				// Load splash
				Resources.loadResource(18);

				// Load essentials
				loadCoreResources();
				// The first two splash steps need the core resources. If sound was already chosen
				// (progress 5 or more), event 6 starts them now; otherwise the sound handler
				// starts them from step 0.
				synchronized(progressLock) {
					splashStage = 4;
					if(progress>=5)
						Display.postEvent(6, this);
				}

				Resources.loadResource(20);

				TextMenu.owner = this;
				GameCanvas.unloadScene();
				GameCanvas.garageMode = 0;

				// Wait for language and splash
				synchronized(progressLock) {
					// Waits until the sound menu has been answered (progress 5).
					while(progress<=4) {
						try {
							progressLock.wait();
						} catch(InterruptedException e) {}
					}
				}

				// Load splash sounds
				if(ENABLE_SPLASH_SEQUENCE && Sound.isOn()) {
					loadAssets();
				}

				// splashStage 5 tells onEvent to notify once the last splash ends (progress 7) and
				// makes a later language change return to the options menu.
				synchronized(progressLock) {
					splashStage = 5;
					while(progress<7) {
						try {
							progressLock.wait();
						} catch(InterruptedException e) {}
					}
					// Show menu
					showScreen(null);
					// The splash resource 18 is only released after the main menu is on screen.
					// Core resources are then requested again.
					Resources.releaseResource(18);
					loadCoreResources();
				}
				return;
			// App hidden. During loading (runtimeState 1) only startupQueued is set and the
			// display is left untouched.
			case 2:
				splashVisible = false;
				splashTrackId = -1;
				if(runtimeState==1) {
					startupQueued = true;
					return;
				}
				startupQueued = false;
				// From the game screen (state 3) GameState.restartFlag is raised and no screen is
				// kept. From a menu, the current screen is kept for resume.
				if(runtimeState==3) {
					GameState.restartFlag = true;
					bootMenu = null;
				} else
					bootMenu = Display.current();

				Display.show(null, false);
				if(ENABLE_SOUND) {
					Sound.stop();
					return;
				}
				break;
			// App shown again. Any track held back while hidden is played first.
			case 3:
				if(ACTIVATE_CALLBACKS) {
					splashVisible = true;
					if(pendingSplashMenu!=-1) {
						Sound.play(pendingSplashMenu, -1);
						splashTrackId = (short) pendingSplashMenu;
					}
				}
				if(startupQueued) {
					StartupState.resumed = true;
					return;
				}
				// Returning to the game goes through event 8, which reloads the core resources and
				// shows the main menu.
				if(runtimeState==3) {
					Display.postEvent(8, this);
					return;
				}
				if(Display.current()==null) {
					showScreen(bootMenu);
					bootMenu = null;
					return;
				}
				break;
			// Pause sound and save progress whenever this event arrives.
			case 4:
				if(ENABLE_SOUND)
					Sound.pause();
				GameCanvas.saveGame();
				break;
			default:
				break;
		}
	}

	/**
	 * Handles all menu events.
	 *
	 * @param type  event type
	 * @param src   event source
	 */
	public final void onEvent(int type, Object src) {
		// The menu is taken from src, or from the menu that owns src when it is an item. It stays
		// null for other sources, and cases 2 and 9 dereference it.
		TextMenu m = null;
		if(src instanceof TextMenu)
			m = (TextMenu) src;
		else if(src instanceof MenuItem)
			m = ((MenuItem) src).menu;

		// The labelled blocks give three exits: cases that break out of the switch run the
		// language-chosen code, break soundSelected skips to the sound handler, and break
		// nextSplash skips to the splash stepper.
		nextSplash: {
			soundSelected: {
				switch(type) {
					case 0:
						if(ENABLE_SOUND) {
							// Toggles sound and relabels item 3 with string 30 (on) or 31 (off).
							// Turning it on shows a splash while loadAssets runs, then starts
							// track 28 and shows the menu again.
							Sound.setEnabled(!Sound.isOn());
							
							if (m != null){
								MenuItem item = m.getItem(3);
								ItemStyle s = item.style;
								item.setText(Resources.getString(Sound.isOn()?30:31) , s.fontId);
							}
							
							if(Sound.isOn())
							{
								Splash splash = Splash.create(-1); 
								Display.show(splash, true);
								loadAssets();
								
								Sound.play(28, -1);
								splashTrackId = 28;
								
								Display.show(m, true); 
								return;
							}
						}
						return;
					case 1:
						Display.show(buildMenu(language), true);
						return;
					case 2:
						// The selected row becomes the language and is saved as a one-byte "L"
						// record. Write failures are ignored, so the choice lasts only for this
						// run.
						language = m.selectedIndex;
						try {
							Display.writeRecord(new byte[]{(byte) language}, "L");
						} catch(Exception e) {}
						break;
					case 3:
						break;
					case 4:
					case 5:
						// Events 4 and 5 answer the sound menu: 4 turns sound on and 5 turns it
						// off.
						break soundSelected;
					case 6:
						break nextSplash;
					case 7: 
						Display.pop();
						return;
					case 8:
						// Reload the core resources released by prepareLevel for a race, then show
						// the main menu.
						runtimeState = 1;
						Display.show(Splash.create(-1), true);
						
						if(ENABLE_SOUND) {
							splashTrackId = -1;
							Sound.pause();
						}
						
						loadCoreResources();
						showScreen(null);
						return;
					// With a loaded profile and stages left, case 25 shows screen 37. Otherwise it
					// falls through into 21 and starts a new game.
					case 25:
						if(profileLoaded && GameCanvas.stageIndex < STAGE_TITLES.length) {
							Display.show(TextMenu.createScreen(37), true);
							return;
						}
					case 21:
						// Cases 21, 22, 12 and 13 fall through to 9. Each release test also checks
						// its own type, so only the check of the case that was entered applies,
						// and case 21 always releases.
						releaseGameResources();
						GameState.twoPlayer = false;
						GameState.writeRecord = false;
						GameCanvas.garageMode = 0;
						GameCanvas.loadGame();
						GameCanvas.resetRound();
						GameCanvas.recordExists("G", true);
						GameCanvas.saveGame();
						profileLoaded = false;
					case 22:
						GameCanvas.unloadScene();
						if(raceActive && type == 22 && GameCanvas.garageMode != 0)
							releaseGameResources();
					case 12:
						if(raceActive && type == 12 && GameCanvas.garageMode != 1)
							releaseGameResources();
					case 13:
						if(raceActive && type == 13 && GameCanvas.garageMode != 2)
							releaseGameResources();
					case 9:
						{
							runtimeState = 1;
							Display.show(Splash.create(-1), true);
							int level;
							// Level choice: 21 and 25 use stageIndex with screenState 3. 12 and 13
							// use levelIndex, and 22 uses stageIndex. 9 uses the selected menu
							// row, with screenState 3 in garageMode 2 and 2 otherwise.
							if(type == 21 || type == 25) {
								raceActive = false;
								GameCanvas.screenState = 3;
								level = GameCanvas.stageIndex;
							} else if(type == 12 || type == 13 || type == 22) {
								level = GameState.levelIndex;
								if(type == 22)
									level = GameCanvas.stageIndex;
								// Reset state if level changed
								if((type == 22 && GameCanvas.garageMode != 0) || GameCanvas.screenState == 0) {
									GameCanvas.garageMode = 0;
									raceActive = false;
									GameCanvas.needsRedraw = true;
									// A stageIndex at or past the number of stages means every
									// stage is done. Otherwise screenState 6 is used when the level
									// has tracks, and 2 when it has none.
									if(GameCanvas.stageIndex >= STAGE_TITLES.length){
										//has finished the game already
										GameCanvas.screenState = 7;
									}
									else if(GameCanvas.stageMessages[GameCanvas.stageIndex].length > 0)
										GameCanvas.screenState = 6;
									else
										GameCanvas.screenState = 2;
								}
							} else {
								level = m.selectedIndex;
								if(GameCanvas.garageMode != 2)
									GameCanvas.screenState = 2;
								else
									GameCanvas.screenState = 3;
							}
							// Resources must be loaded by prepareLevel before switchScreen starts
							// the race or enters the screen.
							prepareLevel(level);
							switchScreen(level);
							return;
						}
					case 11:
						{	
							// Resets round, wear and the "G" record, clears all screen states so
							// the main menu shows no game in progress, and shows menu 36.
							Display.show(Splash.create(-1), true);
							
							GameCanvas.resetRound();
							GameCanvas.resetWear();
							GameCanvas.recordExists("G", true);
				
							profileLoaded = false;
							GameCanvas.screenState = 0;
							GameCanvas.nextScreen = 0;
							GameCanvas.previousScreen = 0;
							
							Display.show(TextMenu.createScreen(36), true);
							return;
						}
					case 14:
						Display.show(Splash.create(-1), true);
						Display.show(TextMenu.createScreen(41), true);
						return;
					case 15:
						return;
					case 16:
						runtimeState = 1;
						Display.show(Splash.create(-1), true);
						
						if(ENABLE_SOUND) {
							splashTrackId = -1;
							Sound.pause();
						}
						
						// Only previousScreen 1 with nextScreen 5 releases game resources before
						// resuming.
						if((GameCanvas.previousScreen == 1 && GameCanvas.nextScreen == 5)) {
							GameCanvas.screenState = GameCanvas.nextScreen;
							releaseGameResources();
						} else
							GameCanvas.screenState = GameCanvas.nextScreen;
						prepareLevel(GameState.levelIndex);
						switchScreen(GameState.levelIndex);
						return;
					case 18:
						{
							// Toggles the option, relabels item 2 with string 33 (on) or 32 (off)
							// and saves at once.
							GameState.optionOn = !GameState.optionOn;
							
							if (m != null){
								MenuItem item = m.getItem(2);
								ItemStyle s = item.style;
								item.setText(Resources.getString(GameState.optionOn?33:32) , s.fontId);
							}
				
							// GameCanvas.saveGame may reset profileLoaded, so it is saved and
							// restored around the call.
							boolean pl = profileLoaded;
							GameCanvas.saveGame();
							profileLoaded = pl;
							return;
						}
					case 19:
						// A running race's resources are freed before two-player mode starts.
						// garageMode 2 is set after loadGame so the loaded state cannot override
						// it.
						if(raceActive)
							releaseGameResources();

						GameState.twoPlayer = true;
						GameState.writeRecord = false;
						GameCanvas.playerTimes[0] = -1;
						GameCanvas.playerTimes[1] = -1;
						raceActive = false;
						GameCanvas.needsRedraw = true;
						GameCanvas.screenState = 0;
						GameCanvas.loadGame();

						GameCanvas.garageMode = 2;
											
						Display.show(TextMenu.createScreen(44), true);
						return;
					case 20:
						{
							// Single-race setup in garageMode 1. Like case 19 it clears the race
							// flag and shows menu 44.
							GameCanvas.unloadScene();
							if(raceActive)
								releaseGameResources();
							GameCanvas.garageMode = 1;
							GameState.twoPlayer = false;
							raceActive = false;
							GameCanvas.needsRedraw = true;
							GameCanvas.screenState = 0;
							GameCanvas.loadGame();
							Display.show(TextMenu.createScreen(44), true);
							return;
						}
					case 23:
						{	
							Display.show(Splash.create(-1), true);
							
							// Statistics reset; profileLoaded is kept across saveGame as in case
							// 18.
							boolean prl = profileLoaded;
							GameCanvas.resetStats();
							GameCanvas.saveGame();
							profileLoaded = prl;

							Display.show(TextMenu.createScreen(36), true);
							return;
						}
					case 24:
						GameState.twoPlayer = false;
						GameCanvas.garageMode = 0;
						GameCanvas.loadGame();
			
						Display.show(TextMenu.createScreen(34), true);
						return;
					case 26:
						return;
					case 27: // More Games
						try {
							// The display is suspended before handing the URI to the platform. If
							// the request throws, the mode becomes "static" and the fallback
							// screen 43 is shown.
							Display.setSuspended(true);
							Display.midlet.platformRequest(moreGamesUri);
							Display.pop();
							return;
						} catch(Exception e) { 
							// Show fallback static screen if the request fails
							moreGamesMode = "static";
							Display.show(TextMenu.createScreen(43), true);
							return;
						}
					case 28: // Continue game
						// Continue posts the event whose release test in the fall-through chain
						// matches this garageMode: 0 to 22, 1 to 12, 2 to 13.
						switch(GameCanvas.garageMode) {
							case 0:
								Display.postEvent(22, this);
								return;
							case 1:
								Display.postEvent(12, this);
								return;
							case 2:
								Display.postEvent(13, this);
								return;
							default:
								Debug.log("Can not continue!");
								return;
						}
					case 29:
						Display.show(Splash.create(-1), true);
						Display.show(TextMenu.createScreen(42), true);
						return;
					case 30:
						GameCanvas.saveGame();
						return;
					default:
						return;
				}

				// Language chosen
				Display.show(Splash.create(-1), true);
				// The language-chosen path: events 2 and 3 end here. Resource 27 is released and
				// loaded again so it follows the new language.
				Resources.setLanguage(language);
				loadLanguage();
				Resources.releaseResource(27);
				Resources.loadResource(27);
				
				// The results screen (5) is not rebuilt: building it pays the prize and advances the
				// stage.
				if(gameCanvas!=null && GameCanvas.screenState != 5)
					GameCanvas.needsRedraw = true;
				
				// After startup (splashStage 5) a language change only returns to menu 36.
				if(splashStage==5) {
					Display.show(TextMenu.createScreen(36), true);
					return;
				}
				// Setting 3 and then 4 inside one lock means the startup thread wakes seeing 4,
				// which also satisfies its wait for at least 3. Screen 40 is the sound menu.
				synchronized(progressLock) {
					progress = 3;
					progressLock.notify();
					if(!ENABLE_SPLASH_SEQUENCE)
						break soundSelected;
				
					progress = 4;
					Display.show(TextMenu.createScreen(40), true);
				}
				return;
			}

			// Sound choice made
			synchronized(progressLock) {
				if(ENABLE_SPLASH_SEQUENCE)
					Sound.setEnabled(type==4);
				progress = 5;
				progressLock.notify();
				// Splash step 0 (a plain white screen) is skipped only when core resources are
				// ready (splashStage 4). Otherwise step 0 shows first and event 6 continues once
				// loading reaches that point.
				splashStep = splashStage==4 ? 0 : -1;
			}
		}

		// Show the next splash screen, or finish the sequence
		if(splashStep<2) {
			progress = 6;
			splashStep++;
			int [] splashIds = new int[]{-1, 36, logoSprite};
			int [] splashColours = new int[]{0xFFFFFF, 0x00, 0x00};
			int [] splashDelays = new int[]{0, SPLASH_DEFAULT_MS, SPLASH_WARNING_MS};
			Splash splash;
			if(splashStep==1)
				splash = Splash.create(splashIds[splashStep], splashColours[splashStep]);
			else
				splash = Splash.createPlain(splashIds[splashStep], splashColours[splashStep]);
			if(splashStep>0) {
				splash.mode = 6;
				splash.setDelay(splashDelays[splashStep]);
			}
			Display.show(splash, true);
			return;
		}
		// Ending the sequence sets the showing splash's mode to -1 and, once the startup thread is
		// waiting (splashStage 5), wakes it with progress 7.
		if(Display.current() instanceof Splash)
			((Splash)Display.current()).mode = -1;
		
		synchronized(progressLock) {
			progress = 7;
			if(splashStage == 5)
				progressLock.notify();
		}
	}
		
	/**
	 * Populates and prepares the given menu object.
	 *
	 * @param m     text menu object
	 * @param mode  menu type
	 */
	public static void populateMenu(TextMenu m, int mode) {

		// Wrapping is turned off for every menu type except 8 and 3.
		if(mode!=8 && mode!=3) {
			m.setWrap(false);
		}
		if(mode == 0) {
			m.setTitle(" ", -1);
		}
		
		// The header height is derived from two metrics of the logo sprite plus 4, raised
		// to the menu width if that is larger, and never less than 24.
		panelHeight = Resources.readInt(logoSprite, 1) - Resources.readInt(logoSprite, 3) + 4;
		if(m.getWidth() > panelHeight)
			panelHeight = m.getWidth();
		if(panelHeight < 24)
			panelHeight = 24;
		m.setMetric(7, (panelHeight - m.getWidth()+1)>>1);
		m.setMetric(11, 7);
		// The list runs from below the header down to the list bottom reported by GameCanvas.
		int y = m.getWidth() + m.getMetric(11);
		m.setMetric(13, GameCanvas.getListBottom() - y);
		m.setMetric(14, 4);
		
		MenuItem item;
		switch(mode) {
			case 0:
				// A game counts as in progress when stages remain and any of the three screen
				// states is nonzero.
				if(GameCanvas.stageIndex < STAGE_TITLES.length && (GameCanvas.screenState!=0 || GameCanvas.nextScreen!=0 || GameCanvas.previousScreen!=0)){
					moreGamesPos = 5;
				}
				else{
					m.addEntry(0);
					moreGamesPos = 4;
				}
				// Example: "WapStatic" with a blank URI becomes "static", and with a URI it
				// becomes "wap". "wap" without a URI, an unknown value or no property gives "off".
				moreGamesMode = Display.midlet.getAppProperty("MoreGames_Impl");
				if(moreGamesMode == null)
					moreGamesMode = "off";
				else {
					moreGamesMode = moreGamesMode.toLowerCase();
					if(!moreGamesMode.equals("static") &&
							!moreGamesMode.equals("wap") &&
							!moreGamesMode.equals("wapstatic"))
						moreGamesMode = "off";
					else {
						moreGamesUri = Display.midlet.getAppProperty("MoreGames_WAP_URI");
						if(moreGamesMode.equals("wap") && 
								(moreGamesUri == null || moreGamesUri.trim().equals("")))
							moreGamesMode = "off";
						if (moreGamesMode.equals("wapstatic")){
							if(moreGamesUri == null || moreGamesUri.trim().equals(""))
								moreGamesMode = "static";
							else
								moreGamesMode = "wap";
						}
					}
				}
				if(moreGamesMode.equals("off"))
					m.addEntry(moreGamesPos);
				m.select(0);
				return;
			case 2:
				// Garage mode 0 calls addEntry(1) twice, mode 1 once, and mode 2 calls
				// addEntry(2). Without a loaded profile, entry 0 is also passed.
				switch(GameCanvas.garageMode) {
					case 0:
						m.addEntry(1);
						m.addEntry(1);
						break;
					case 1:
						m.addEntry(1);
						break;
					case 2:
						m.addEntry(2);
						break;
					default:
						break;
				}
				if(!profileLoaded)
					m.addEntry(0);
				m.select(0);
				return;
			case 4: // Options menu
				
				// Item 2 shows string 32 while the option is off. Item 3 mirrors the sound state
				// as in onEvent case 0.
				if (!GameState.optionOn) {
					MenuItem opt = m.getItem(2);
					ItemStyle optStyle = opt.style;
					opt.setText(Resources.getString(32) , optStyle.fontId);
				}
				
				if(ENABLE_SOUND) {	
					MenuItem opt = m.getItem(3);
					ItemStyle optStyle = opt.style;
					opt.setText(Resources.getString(Sound.isOn()?30:31) , optStyle.fontId);
				} else {
					m.addEntry(3);
				}
				
				// A type 1 item with string 13 is appended. Without a loaded profile, item 0 is
				// disabled.
				item = new MenuItem(Resources.getString(13), -1, m);
				item.type = 1;
				m.addItem(item);
				
				if(!profileLoaded) {
					m.getItem(0).enabled = false;
					return;
				}
				break;
			case 10: // About menu
				// String 40 is formatted with the MIDlet-Version property and inserted as the
				// first item.
				item = new MenuItem(Resources.formatText(
						40,
						new String[]{
								Display.midlet.getAppProperty("MIDlet-Version"),
						}
						), -1, m);
				m.addEntry(0);
				m.addItem(item, 0);
				break;
			case 11: // More games menu
				// Anything but "static" gives item 0 the platform request action (event 27).
				if(!moreGamesMode.equals("static")) {
					m.setItem(0, "", 27, -1, true);
					m.addEntry(0);
					return;
				}
				m.addEntry(1);
				return;
			case 12:
				switch(GameCanvas.garageMode) {
					case 1:
						m.setTitle(Resources.getString(86), -1);
						// Unless partOwned[3] is set, stages from stageIndex on are disabled. In mode
						// 2, stage 1 onward is always locked while stageIndex is 0.
						if(!GameCanvas.partOwned[0x03]) {
							for(int i = GameCanvas.stageIndex; i < STAGE_TITLES.length; i++){
								m.getItem(i).enabled = false;
							}
						}
						return;
					case 2:
						m.setTitle(Resources.getString(85), -1);
						if(!GameCanvas.partOwned[0x03]) {
							for(int i = (GameCanvas.stageIndex > 0 ? GameCanvas.stageIndex : 1); i < STAGE_TITLES.length; i++){
								m.getItem(i).enabled = false;
							}
						}
						break;
					default:
						break;
				}
				return;
			case 13: // Course records menu
				{
					// Money and bonus show "-" while zero. Each time is split into three parts and
					// zero-padded, for example parts 1, 5 and 30 give "01:05:30".
					m.addItem(new MenuItem((Resources.getString(20)) +
							": " + ((GameCanvas.bestMoney>0)?("" + GameCanvas.bestMoney):"-"), -1, m));
					m.addItem(new MenuItem((Resources.getString(21)) +
							": " + ((GameCanvas.bonusTotal>0)?("" + GameCanvas.bonusTotal):"-"), -1, m));
					
					String time;
					for(int i = 0; i < GameCanvas.bestTimes.length; i++) {
						if(GameCanvas.bestTimes[i] > 0) {
							GameCanvas.splitTimeParts(GameCanvas.bestTimes[i]);
							time = ((GameCanvas.timeParts[0] < 10) ? "0" : "") + GameCanvas.timeParts[0] +
									":" + ((GameCanvas.timeParts[1] < 10) ? "0" : "") + GameCanvas.timeParts[1] +
									":" + ((GameCanvas.timeParts[2] < 10) ? "0" : "") + GameCanvas.timeParts[2];
						} else
							time = "-";
						m.addItem(new MenuItem(("" + (i + 1)) + ". " + Resources.getString(STAGE_TITLES[i]) + "\n" +
								time, -1, m));
					}
				} break;
			default:
				break;
		}
	}
	
	/**
	 * Draws the given menu.
	 *
	 * @param g     Graphics
	 * @param m     text menu object
	 * @param cols  space available for the items
	 */
	public static void paintMenu(Graphics g, TextMenu m, int cols) {
		
		// The fixed 176 by 220 clip assumes that screen size; later widths and softkey drawing use
		// the same bounds.
		g.setClip(0, 0, 176, 220);
		int [] softkeys = new int[]{ -1, -1};
		
		// Nothing is drawn until the splash sequence has ended and startup has reached its last
		// stage.
		if(progress<7 || splashStage<5)
			return;
		
		int title = 0;
		int contentHeight;
		int visibleHeight;
		int top;
		int spare;

		int y, x;

		contentHeight = m.getContentHeight();
		visibleHeight = m.getVisibleHeight();
		top = m.scrollOffset;

		// spare is the unused height below the items and is never negative. With no spare the item
		// clip grows by 5 pixels upward.
		spare = cols - visibleHeight;
		if(spare<0)
			spare = 0;

		Resources.drawSprite(title, title+panelHeight-24, 53, g);

		int itemsTop = title + m.getWidth() + m.getMetric(11);

		int clipTop = itemsTop + (spare>>1) - (spare>0 ? 0 : 5);
		int clipHeight = visibleHeight+(spare>0?0:5);

		// Menu kinds 0, 2, 3, 4 and 12 draw framed items. The other kinds get a tiled background,
		// with softkeys 8 and 9 for kinds 1, 5, 6 and 7 and for the More Games menu in "wap" mode.
		if(m.kind!=0 && m.kind!=12 && m.kind!=4 && m.kind!=2 && m.kind!=3) 
		{
			if(m.kind!=6 && m.kind!=7 && m.kind!=5 && m.kind!=1 && 
					(m.kind!=11 || !moreGamesMode.equals("wap")))
			{
				softkeys[0] = -1;
				softkeys[1] = 6;
			}
			else {
				softkeys[0] = 8;
				softkeys[1] = 9;
			}
			GameCanvas.fillTiled(0, title+panelHeight+1, 176, GameCanvas.getListBottom() - (title+panelHeight+1), g);			
		}
		else
		{
			// Restart the highlight fade when the selection changes
			if(lastSelectedIndex != m.selectedIndex) {
				splashPulseTicks = 0;
				lastSelectedIndex = m.selectedIndex;
			} else if(splashPulseTicks<500) {
				// The first time through, lastTickMillis is 0, so the elapsed time is huge (or
				// wraps negative when cast) and is clamped to 500.
				splashPulseTicks += (int) (System.currentTimeMillis() - lastTickMillis);	
				if(splashPulseTicks>500 || splashPulseTicks<0) 
					splashPulseTicks = 500;
			}
			lastTickMillis = System.currentTimeMillis();
			
			if(m.kind==0)
			{
				Resources.drawSprite(88, title, logoSprite, g);
				softkeys[0] = 4;
				softkeys[1] = 5;
			}
			else {
				// The left softkey is hidden when the selected item is disabled.
				if (m.getItem(lastSelectedIndex).enabled) 
					softkeys[0] = 4;
				else
					softkeys[0] = -1;
				softkeys[1] = 6;
			}
			Resources.drawSprite(88, title+panelHeight, 50, g);
			
			int w = 0;
			MenuItem item;
			for(int i = 0; i<m.getItemCount(); i++) {
				item = m.getItem(i);
				if(item.style.width>w)
					w = item.style.width;
			}
			// Frames are as wide as the widest item plus 10, at most 176. For example width 120
			// gives 130 and x = (176 - 130) >> 1 = 23.
			w += 10;
			if(w>176)
				w = 176;
			
			// When the list is scrolled to its top or bottom, the clip is extended by 5 pixels so
			// the edge frame is not cut off.
			if(spare > 0) {
				if(top == 0){
					clipTop -= 5;	
					clipHeight += 5;
				}
				else if (top == contentHeight - visibleHeight){
					clipHeight += 5;
				}
			}
			g.setClip(0, clipTop, 176, clipHeight);

			x = title + ((176 - w) >> 1);
			y = itemsTop - top + (spare>>1) - 2;
			
			for(int i = 0; i<m.getItemCount(); i++) {
				item = m.getItem(i);
				if(i == lastSelectedIndex && item == m.getFocused())
				{ 
					// The selected item gets three frames: a full one, a fading one whose level is
					// (500 - ticks) * 100 / 500 (100 at 0 ms, 50 at 250 ms, 0 at 500 ms), and an
					// outline.
					GameCanvas.drawFrame(x, y, w, item.getHeight() + 4, (byte) 3, true, 100, 0x1E2A42, false,
							GameCanvas.borderGlyphsA, g);
					GameCanvas.drawFrame(x, y, w, item.getHeight() + 4, (byte) 3, false, (500 - splashPulseTicks) * 100 / 500, 0x1E2A42, false,
							GameCanvas.borderGlyphsA, g);
					GameCanvas.drawFrame(x, y, w, item.getHeight() + 4, (byte) 28, false, 100, 0x1E2A42, false,
							GameCanvas.borderGlyphsA, g);
				}
				else {
					GameCanvas.drawFrame(x, y, w, item.getHeight() + 4, (byte) 31, false, 100, 0x1E2A42, false,
							GameCanvas.borderGlyphsA, g);
				}
				// Each row takes the item height plus 4 pixels of frame.
				y += item.getHeight() + 4;
			}	
		}
		
		g.setClip(0, 0, 176, 220);
		if(softkeys[0]!=-1 || softkeys[1]!=-1)
			GameCanvas.paintButtons(g, false, softkeys[0], softkeys[1]);
			
	}
	
	/**
	 * Loads the sounds.
	 */
	private void loadAssets() { 
		if(ENABLE_SOUND) {

			// Load resources
			if(gameAssetsLoaded)
				return;
			gameAssetsLoaded = true;

			Resources.loadResource(28);
			Resources.loadResource(31);
			Resources.loadResource(29);
			Resources.loadResource(30);
			// Load music
			Resources.loadResource(-4);
			Resources.loadResource(-3);
			
		}
	}

	/**
	 * Shows a screen and takes care of callbacks/sounds
	 *
	 * @param scr   screen
	 */
	private void showScreen(Screen scr) {

		if(ENABLE_SOUND) {
			// When visible, menu track 28 starts at once. When hidden, it is held in
			// pendingSplashMenu for the resume event.
			if(splashVisible) {
				if(ACTIVATE_CALLBACKS)
					pendingSplashMenu = -1;
				Sound.play(28, -1);
				splashTrackId = 28;
			} else if(ACTIVATE_CALLBACKS)
				pendingSplashMenu = 28;
		}

		// A null screen means the main menu (screen 32).
		if(scr==null)
			Display.show(TextMenu.createScreen(32), true);
		else
			Display.show(scr, true);

		if(!ACTIVATE_CALLBACKS)
			splashVisible = true;
		
		runtimeState = 2;
		startupQueued = false;
	}

	/**
	 * Show the game screen.
	 *
	 * @param level level number
	 */
	private void switchScreen(int level) {

		// Init state logic
		if(GameCanvas.screenState!=1) {
			if(GameCanvas.needsRedraw)
				gameCanvas.enterScreen();
		} else {
			if(!raceActive) {
				gameState.start(GameCanvas.selectedPart);
				raceActive = true;
			} else
				GameState.updateFrame();
		}
		// Get the sound ID
		if(ENABLE_SOUND) {
			if(splashVisible) {
				int trackId;
				// Race music is track -4 on levels 3, 7 and 11 and -3 otherwise. The results
				// screen (5) uses 30 or 31 by car, and any other screen uses 29.
				if(GameCanvas.screenState == 1) { 
					if ( ((level + 1) % 4) == 0 )
						trackId = -4;
					else
						trackId = -3;
				} else if(GameCanvas.screenState == 5){
					if (GameState.carIndex == 0)
						trackId = 30;
					else
						trackId = 31;
				}
				else 
					trackId = 29;
				// Race music always restarts. Other tracks restart only when they differ from the
				// one playing.
				if(GameCanvas.screenState==1|| splashTrackId!=trackId) {
					Sound.play(trackId, -1);
					splashTrackId = (short) trackId;
				}
			}
		}
		
		// If the app was hidden during loading, event 8 returns to the main menu instead of
		// showing the game.
		if(startupQueued) {
			Display.postEvent(8, this);
			return;
		}
		
		// Show screen
		if(GameCanvas.screenState != 1)
			Display.show(gameCanvas, true);
		else
			Display.show(gameState, true);
		
		runtimeState = 3;
	}

	/**
	 * Load core resources.
	 */
	private static void loadCoreResources() {
		Resources.loadResource(23);
		Resources.loadResource(22);
		Resources.loadResource(stringsResource);
	}
	
	/**
	 * Unload core resources.
	 */
	private static void unloadCoreResources() {
		Resources.releaseResource(23);
		Resources.releaseResource(22);
		Resources.releaseResource(stringsResource);
	}

	/**
	 * Load resources - according to game state and level.
	 *
	 * @param level	level number
	 */
	private static void loadLevelResources(int level) {
		// Load resources for the current level
		if(GameCanvas.screenState == 1) {
			// Game
			Resources.releaseResource(55);
			if(!raceActive) {
				loadSlotResources(level);
			}
		} else {
			// Menus
			if(!GameCanvas.lastLevel)
				Resources.loadResource(55);
		}
		// Load resources independent of level
		if(!GameCanvas.lastLevel) {
			Resources.loadResource(50);
			Resources.loadResource(51);
			Resources.loadResource(52);
			Resources.loadResource(53);
		}

	}
	
	/**
	 * Loads a specific track's resources.
	 *
	 * @param index track index
	 */
	public static void loadTrack(int index) {
		// Load the track
		switch(index){
			case 0:
				Resources.loadResource(46); break;
			case 1:
				Resources.loadResource(46); break;
			case 2:
				Resources.loadResource(46); break;
			case 3:
				Resources.loadResource(49); break;
			case 4:
				Resources.loadResource(47); break;
			case 5:
				Resources.loadResource(47); break;
			case 6:
				Resources.loadResource(47); break;
			case 7:
				Resources.loadResource(49); break;
			case 8:
				Resources.loadResource(48); break;
			case 9:
				Resources.loadResource(48); break;
			case 10:
				Resources.loadResource(48); break;
			case 11:
				Resources.loadResource(49); break;
			default:
				break;
		}
		Resources.loadResource(54);
	}
	
	/**
	 * Load level resources - game state dependent.
	 *
	 * @param level	level number
	 */
	private static void loadSlotResources(int level) {
		// Both HUD images are decoded before the level's environment resource is loaded.
		GameState.hudImage0 = loadImage2D(0);
		GameState.hudImage1 = loadImage2D(1);
		// Load the level's environment 
		switch(level){
			case 0:
				Resources.loadResource(2); break;
			case 1:
				Resources.loadResource(3); break;
			case 2:
				Resources.loadResource(4); break;
			case 3:
				Resources.loadResource(11); break;
			case 4:
				Resources.loadResource(5); break;
			case 5:
				Resources.loadResource(6); break;
			case 6:
				Resources.loadResource(7); break;
			case 7:
				Resources.loadResource(12); break;
			case 8:
				Resources.loadResource(8); break;
			case 9:
				// Level 9 also loads resource 48, the one loadTrack uses for stages 8 to 10.
				Resources.loadResource(48); 
				Resources.loadResource(9); break;
			case 10:
				Resources.loadResource(10); break;
			case 11:
				Resources.loadResource(13); break;
			default:
				break;
		}
		Resources.loadResource(54);
	}

	/**
	 * Releases the resources that do not depend on the level.
	 */
	public static void unloadTracks() {
		// Releases the four resources that loadLevelResources loads outside the per-level switch.
		Resources.releaseResource(50);
		Resources.releaseResource(51);
		Resources.releaseResource(52);
		Resources.releaseResource(53);
	}
 
	/**
	 * Loads select resources for the HUD.
	 */
	private static void loadHudResources() {
		// Load select resources for the HUD
		switch(GameCanvas.screenState) {
			// In a race, only slot 0 is selected and resource 15 loaded.
			case 1:
				// Game
				Resources.selectResource(0);
				Resources.loadResource(15);
				return;
			default:
				// In menus the HUD set is loaded once and lastLevel is then set, so later calls
				// skip it until releaseGameResources clears the flag.
				if(!GameCanvas.lastLevel) {
					// Menu
					Resources.loadResource(15);
					Resources.loadResource(21); 
					Resources.loadResource(22); 
					Resources.loadResource(24);
					Resources.loadResource(25); 
					Resources.loadResource(-2);
					GameCanvas.lastLevel = true;
				}
				return;
		}
	}

	/**
	 * Returns a Image2D.
	 *
	 * @param id    resource ID
	 * @return      Image2D
	 */
	private static Image2D loadImage2D(int id) {
		Resources.loadResource(id);
		byte [] b = (byte []) Resources.getResourceData(id);
		// The bytes are copied into a new array before decoding, because the resource is released
		// right after the image is built.
		byte [] dup = new byte[b.length];
		for(int i=0; i<b.length; i++)
			dup[i] = b[i];
		Image img = Image.createImage(dup, 0, dup.length);
		Resources.releaseResource(id);
		return new Image2D(100/*RGBA*/, img);
	}
	
	/**
	 * Releases game resources.
	 */
	private void releaseGameResources() {
		// Unload tracks
		Resources.releaseResource(46);
		Resources.releaseResource(47);
		Resources.releaseResource(48);
		Resources.releaseResource(49);
		Resources.releaseResource(55);
		Resources.releaseResource(50);
		Resources.releaseResource(51);
		Resources.releaseResource(52);
		Resources.releaseResource(53);
		Resources.releaseResource(54);

		// Clearing the two slots along with the track, level and HUD resources lets the next
		// prepareLevel load everything again, since lastLevel and raceActive are also cleared.
		Resources.clearSlot(0);
		Resources.clearSlot(1);

		Resources.releaseResource(15);
		Resources.releaseResource(21);
		Resources.releaseResource(24);
		Resources.releaseResource(25);
		GameCanvas.lastLevel = false;
		GameCanvas.inputLocked = false;
		raceActive = false;
		if(gameState != null) {
			GameState.clearFrame();
			// The game state is not halted in garageMode 2.
			if(GameCanvas.garageMode != 2)
				gameState.halt();
		}
		GameState.resetFrame();
	}

	/**
	 * Prepare for a new level.
	 *
	 * @param level level number
	 */
	private void prepareLevel(int level) {

		if(ENABLE_SOUND)
			Sound.pause();

		// Core resources are released before a race. Event 8 and startup load them again.
		if(GameCanvas.screenState == 1)
			unloadCoreResources();
		
		// levelIndex is set before loading so later resume events (case 16) reuse the same level.
		GameState.levelIndex = level;
		if(!raceActive) {
			// Load the level resources
			loadLevelResources(level);
			// Load HUD resources
			loadHudResources();
		}
		
		// The canvas and game state are each created only once and reused for every later level.
		if(gameCanvas==null){
			gameCanvas = new GameCanvas();
		}

		if(gameState == null)
			gameState = new GameState();

	}
}
