import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * The race screen. start() puts the player's car and the level's opponents on the grid behind
 * the start line; three start lights of a second each, then every car drives three laps of the
 * track's line. The player holds up/2 to accelerate, down/8 to brake, left/4 and right/6 to
 * steer and fire/5 for a limited boost. Bends push the car outwards ({@link #tilt}, the car's
 * offset from the line in half road widths); off the road (beyond 1) it slows down, and after
 * {@link #countdownMillis} it is put back on the line. Overtakes and laps led earn a bonus. At the
 * finish the results are handed to GameCanvas (screen 5).
 */
public final class GameState extends Screen {
	public static int screenWidth = 176, screenHeight = 220, hudWidth, hudHeight, hudTop;
	public static float hudAspect;
	/** The player's offset from the line in half road widths (right positive). */
	public static float tilt;
	/** Time left off the road before the car is put back on the line. */
	public static float countdownMillis;
	/** Race time from the go. */
	public static int elapsedMillis;
	public static CarPart car;
	public static CarPart[] opponents = new CarPart[0];
	public static boolean hasRival;
	public static CarPart rival;
	public static int hideTimer;
	public static int defaultCounter = 0;
	public static boolean twoPlayer;
	public static boolean useMph;
	public static int levelIndex;
	/** The player's place, 0 first. */
	public static int carIndex;
	/** Set when the race must start again from the lights on the next updateFrame. */
	public static boolean restartFlag;
	/** Set once the result is handed over to GameCanvas. */
	public static boolean writeRecord;
	/** Vibration on. */
	public static boolean optionOn = true;
	public static Image2D hudImage0, hudImage1;
	/** The player's speed factor: above 1 while the boost is on. */
	public static float speedScale = 1.0f;
	/** Camera distance behind the player in the race: 0 near, otherwise far. */
	public static int cameraMode;
	public static int splashTime;
	public static HudFont bigFont, smallFont, lapFont, digitFont;

	/** Half the road's width in track units. */
	static final float ROAD_HALF_WIDTH = 60.0f;
	/** Laps of a race on a closed track. */
	private static final int LAPS = 3;
	/** Track units per second for one HUD speed unit. */
	private static final float UNIT = 3.0f;
	/** Divides curvature times speed squared into the outward push (half widths per second). */
	private static final float SLIDE = 115.0f;
	/** Time allowed off the road. */
	private static final int OFF_ROAD_MILLIS = 3000;
	/** Bonus for each place gained to a new best, and for each lap completed in the lead. */
	private static final int OVERTAKE_BONUS = 100, LEAD_BONUS = 250;
	/** Level surroundings resource for each level. */
	private static final byte[] SCENERY = { 2, 3, 4, 11, 5, 6, 7, 12, 8, 9, 10, 13 };
	/** Top speed, acceleration and grip of each car model. */
	private static final float[][] MODELS = { { 120, 24, 1.2f }, { 126, 22, 1.1f },
		{ 116, 30, 1.3f }, { 136, 30, 1.35f } };
	/** Top speed of each gear as a fraction of the car's top speed. */
	private static final float[] GEARS = { 0.3f, 0.5f, 0.68f, 0.85f, 1.0f };

	/** The running race, for the static calls. */
	private static GameState running;
	/** Whether the clock is stopped (the garage was shown). */
	private static boolean paused;
	/** Whether the boost was used in this race. */
	private static boolean turboUsed;
	/** Whether the next paint clears the whole screen. */
	private static boolean fullClear;
	/** Frames per second, and the time of the last updateState. */
	private static float fps = 25.0f;
	private static long lastUpdate;
	/** The race's 3D world and camera, or null. */
	private static World world;
	private static Camera camera;

	/** Car model of this race. */
	private int model;
	/** Time since the lights came on. */
	private int lightMillis;
	/** Boost time left. */
	private int boostLeft;
	/** Bonus money won, best place so far, last lap seen. */
	private int bonus, bestPlace, lastLap;
	/** Time left showing the banner icon. */
	private int iconMillis;
	/** Whether the player is off the road, and time to the next bump vibration. */
	private boolean offRoad;
	private int bumpMillis;

	/**
	 * Whether a race is running: after the go, not finished.
	 *
	 * @return true while racing
	 */
	public static boolean isRacing() {
		return running!=null && car!=null && car.driveState==3 && !car.finished;
	}

	/**
	 * Bonus money won so far in the race.
	 *
	 * @return amount
	 */
	public static int pendingScore() {
		return running==null ? 0 : running.bonus;
	}

	/**
	 * Returns to the race (Continue from the main menu): it goes on where it was, or starts
	 * again from the lights when the game was hidden meanwhile.
	 */
	public static void updateFrame() {
		GameState race = running;
		if(race==null)
			return;
		if(restartFlag)
			race.start(race.model);
		else {
			paused = false;
			fullClear = true;
			resetFrame();
		}
	}

	/**
	 * Drops the race's 3D world.
	 */
	public static void clearFrame() {
		world = null;
		camera = null;
	}

	/**
	 * Restarts the frame timer.
	 */
	public static void resetFrame() {
		lastUpdate = 0;
	}

	/**
	 * Whether the boost was used in the race.
	 *
	 * @return true once used
	 */
	public static boolean isTurbo() {
		return turboUsed;
	}

	/**
	 * Drops the race world before the garage world is loaded.
	 */
	public static void resetLevel() {
		clearFrame();
		resetFrame();
	}

	/**
	 * Makes a world's camera active: 104 in the garage, 2 in a level.
	 *
	 * @param world      world to show
	 * @param cameraMode camera distance in the race (see {@link #cameraMode})
	 */
	public static void setupWorld(World world, int cameraMode) {
		GameState.cameraMode = cameraMode;
		Object3D found = world.find(104);
		if(!(found instanceof Camera))
			found = world.find(2);
		if(found instanceof Camera)
			world.setActiveCamera((Camera) found);
	}

	/**
	 * Per-frame update before rendering: measures the frame rate and, in a race, moves the car
	 * models and the camera behind the player.
	 */
	public static void updateState() {
		long now = System.currentTimeMillis();
		if(lastUpdate!=0) {
			long dt = now-lastUpdate;
			fps = fps*0.8f+(1000.0f/(dt<1 ? 1 : dt>1000 ? 1000 : dt))*0.2f;
		}
		lastUpdate = now;
		if(world==null || car==null)
			return;
		car.update3D();
		for(int i=0; i<opponents.length; i++)
			opponents[i].update3D();
		if(camera!=null) {
			float[] p = car.position();
			float back = cameraMode==0 ? 60.0f : 120.0f;
			camera.setTranslation(p[0]+Geom.cos(car.heading)*back, p[1]-Geom.sin(car.heading)*back, 25.0f);
			camera.setOrientation(car.heading, 0.0f, 0.0f, 1.0f);
		}
	}

	/**
	 * Frames per second, never 0.
	 *
	 * @return frame rate
	 */
	public static float getDeltaTime() {
		return fps<1 ? 1 : fps;
	}

	/**
	 * Stops the race clock until the race is shown again with updateFrame or start.
	 */
	public static void pauseGame() {
		paused = true;
	}

	/**
	 * Starts a race of the current level from the lights.
	 *
	 * @param model the player's car model (0 to 3)
	 */
	public void start(int model) {
		running = this;
		this.model = model;
		paused = false;
		restartFlag = false;
		writeRecord = false;
		turboUsed = false;
		speedScale = 1.0f;
		if(bigFont==null) {
			bigFont = new HudFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			smallFont = new HudFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			lapFont = new HudFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			digitFont = new HudFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		AppController.loadTrack(levelIndex);
		int resource = levelIndex%4==3 ? 49 : 46+levelIndex/4;
		Track track = ((Track[]) Resources.getResourceData(resource))[levelIndex%4==3 ? levelIndex/4 : levelIndex%4];

		// Opponents take the front slots of the grid, the strongest first; the player starts last.
		byte[] rows = GameCanvas.partChoices[levelIndex];
		opponents = new CarPart[rows.length];
		for(int i=0; i<rows.length; i++) {
			CarPart o = new CarPart();
			gridSlot(o, track, i);
			o.topSpeed = 96+3.6f*rows[i];
			o.accel = 22+rows[i];
			o.grip = 0.9f+0.03f*rows[i];
			o.segmentScales = new float[] { o.topSpeed };
			opponents[i] = o;
		}
		hasRival = false;
		rival = null;

		// The tuning levels: engine (top speed), gearbox (acceleration), tyres (grip), body (boost).
		byte[] tune = GameCanvas.tuneLevels;
		float[] stats = MODELS[model];
		car = new CarPart();
		gridSlot(car, track, rows.length);
		car.topSpeed = stats[0]*(1+0.04f*tune[0]);
		car.accel = stats[1]*(1+0.1f*tune[1]);
		car.grip = stats[2]*(1+0.08f*tune[2]);
		car.segmentScales = new float[GEARS.length];
		for(int i=0; i<GEARS.length; i++)
			car.segmentScales[i] = car.topSpeed*GEARS[i];
		boostLeft = 3000+500*tune[3];

		buildWorld(rows);

		elapsedMillis = 0;
		lightMillis = 0;
		countdownMillis = 0;
		tilt = car.lateral;
		offRoad = false;
		bonus = 0;
		bestPlace = rows.length;
		carIndex = rows.length;
		lastLap = car.lapCount;
		iconMillis = 0;
		bumpMillis = 0;
		Hud.initLayout();
		Hud.startRace();
		Hud.setCounters(carIndex+1, rows.length+1);
		Hud.setBannerIcon(0);
		fullClear = true;
		resetFrame();
	}

	/**
	 * Stops the race.
	 */
	public void halt() {
		if(running==this)
			running = null;
		paused = true;
	}

	/**
	 * Advances the race.
	 *
	 * @param dt milliseconds since the last frame
	 */
	public void setFrameDelta(int dt) {
		if(paused || running!=this || writeRecord)
			return;
		dt = dt<0 ? 0 : dt>100 ? 100 : dt;
		Hud.throttleOn = held(1, 12);
		Hud.brakeOn = held(2, 18);
		if(car.driveState<3) {
			lightMillis += dt;
			int state = lightMillis/1000;
			if(state>3)
				state = 3;
			car.driveState = state;
			for(int i=0; i<opponents.length; i++)
				opponents[i].driveState = state;
			// At the go the HUD makes room for the tilt bar.
			if(state==3) {
				Hud.initLayout();
				fullClear = true;
			}
			return;
		}
		elapsedMillis += dt;
		float s = dt/1000.0f;
		for(int i=0; i<opponents.length; i++)
			driveOpponent(opponents[i], s);
		drive(dt, s);
		checkPlaces();
		if(iconMillis>0 && (iconMillis -= dt)<=0)
			Hud.setBannerIcon(0);
		if(car.finished)
			finish();
	}

	/**
	 * Back goes to the main menu; Continue returns to the race.
	 *
	 * @param action action code
	 */
	public void handleKeyAction(int action) {
		if(action==6 && !writeRecord)
			Display.postEvent(8, this);
	}

	/**
	 * Redraws everything once the race is shown.
	 *
	 * @param visible true when shown
	 */
	public void onVisibilityChanged(boolean visible) {
		if(visible)
			fullClear = true;
	}

	/**
	 * Draws the view (the race's world from the camera behind the player) and the HUD.
	 *
	 * @param g graphics of the screen
	 */
	public void paintScreen(Graphics g) {
		if(car==null)
			return;
		updateState();
		if(fullClear) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Hud.firstDraw = true;
			fullClear = false;
		}
		// A view that cannot be bound or rendered is left as it is; the HUD is drawn either way.
		Graphics3D g3D = Graphics3D.getInstance();
		try {
			g3D.bindTarget(g);
			try {
				camera.setPerspective(60.0f, hudAspect, 5.0f, 3000.0f);
				g3D.setViewport(0, hudTop, hudWidth, hudHeight);
				g3D.render(world);
			} finally {
				g3D.releaseTarget();
			}
		} catch(Throwable t) {
		}
		Hud.paint(g);
	}

	/**
	 * Puts a car in a grid slot: two cars a row, rows 45 units apart behind the start line.
	 */
	private static void gridSlot(CarPart c, Track track, int slot) {
		c.place(track, 30+45*slot, slot%2==0 ? -0.4f : 0.4f);
	}

	/**
	 * Loads the level's surroundings and puts every car's model in them.
	 */
	private void buildWorld(byte[] rows) {
		clearFrame();
		Object3D[] objects = Resources.loadObjects(SCENERY[levelIndex]);
		for(int i=0; objects!=null && i<objects.length && world==null; i++) {
			if(objects[i] instanceof World)
				world = (World) objects[i];
		}
		if(world==null)
			return;
		Object3D[] common = Resources.loadObjects(54);
		if(common!=null && common.length>0 && common[0] instanceof Group
				&& ((Node) common[0]).getParent()==null)
			world.addChild((Node) common[0]);
		setupWorld(world, cameraMode);
		camera = world.getActiveCamera();
		float[] v = Geom.tmpVector;
		v[2] = 0;
		car.addPart(50+model, -1, true);
		v[0] = car.position()[0];
		v[1] = car.position()[1];
		car.attach(v, car.heading, world);
		for(int i=0; i<opponents.length; i++) {
			opponents[i].addPart(50+rows[i]%4, -1, true);
			v[0] = opponents[i].position()[0];
			v[1] = opponents[i].position()[1];
			opponents[i].attach(v, opponents[i].heading, world);
		}
	}

	/**
	 * Drives an opponent: up to its pace, slower in bends (as fast as its grip holds the line).
	 */
	private void driveOpponent(CarPart o, float s) {
		float bend = Math.abs(o.bend());
		float target = o.topSpeed;
		if(bend>0) {
			float limit = (float) Math.sqrt(o.grip*SLIDE/bend)/UNIT;
			if(limit<target)
				target = limit;
		}
		if(o.speed<target)
			o.speed = Math.min(target, o.speed+o.accel*s);
		else
			o.speed = Math.max(target, o.speed-70*s);
		o.move(o.speed*UNIT*s, LAPS);
		if(o.finished && o.value<0)
			o.value = elapsedMillis;
	}

	/**
	 * Drives the player's car from the held keys: speed, boost, gear, steering against the
	 * bend's push, the road's edge and bumps into the opponents ahead.
	 */
	private void drive(int dt, float s) {
		CarPart c = car;
		boolean boost = held(5, 15) && boostLeft>0;
		if(boost) {
			boostLeft -= dt;
			turboUsed = true;
		}
		Hud.boostOn = boost;
		speedScale = boost ? 1.2f : 1.0f;
		float top = c.topSpeed*speedScale*(offRoad ? 0.45f : 1.0f);
		if(Hud.brakeOn)
			c.speed -= 70*s;
		else if(Hud.throttleOn && c.speed<top)
			c.speed = Math.min(top, c.speed+c.accel*speedScale*(1.1f-c.speed/top)*s);
		else
			c.speed -= (c.speed>top ? 60 : 8)*s;
		if(c.speed<0)
			c.speed = 0;

		// Bends push the car outwards; steering brings it back, less so when slow.
		float v = c.speed*UNIT;
		int steer = (held(3, 14) ? -1 : 0)+(held(4, 16) ? 1 : 0);
		c.lateral += (c.bend()*v*v/SLIDE+steer*c.grip*Math.min(1.0f, c.speed/30))*s;
		c.lateral = Geom.clamp(c.lateral, -1.5f, 1.5f);
		if(c.lateral>1 || c.lateral<-1) {
			if(!offRoad) {
				offRoad = true;
				countdownMillis = OFF_ROAD_MILLIS;
				vibrate(200);
				icon(4);
			}
			countdownMillis -= dt;
			if(countdownMillis<=0) {
				c.lateral = 0;
				c.speed *= 0.5f;
			}
		}
		if(c.lateral<=1 && c.lateral>=-1) {
			offRoad = false;
			countdownMillis = 0;
		}
		tilt = c.lateral;

		// A car close ahead in the same lane holds the player back.
		bumpMillis -= dt;
		for(int i=0; i<opponents.length; i++) {
			CarPart o = opponents[i];
			float gap = o.distance-c.distance;
			if(gap>0 && gap<40 && Math.abs(o.lateral-c.lateral)*ROAD_HALF_WIDTH<30 && c.speed>o.speed) {
				c.speed = o.speed*0.9f;
				if(bumpMillis<=0) {
					bumpMillis = 500;
					vibrate(100);
				}
			}
		}

		c.move(c.speed*UNIT*s, LAPS);
		int gear = 0;
		while(gear<c.segmentScales.length-1 && c.speed>c.segmentScales[gear])
			gear++;
		Hud.setSpeed((int) c.speed, gear);
	}

	/**
	 * Updates the player's place and pays the bonuses: each place gained to a new best, and each
	 * lap completed in the lead.
	 */
	private void checkPlaces() {
		int place = 0;
		for(int i=0; i<opponents.length; i++) {
			if(opponents[i].finished || opponents[i].distance>car.distance)
				place++;
		}
		carIndex = place;
		Hud.setCounters(place+1, opponents.length+1);
		if(place<bestPlace) {
			addBonus(OVERTAKE_BONUS*(bestPlace-place), 1);
			bestPlace = place;
		}
		if(car.lapCount!=lastLap) {
			lastLap = car.lapCount;
			if(lastLap>1 && place==0)
				addBonus(LEAD_BONUS, 2);
			else if(lastLap==LAPS)
				icon(3);
		}
	}

	/**
	 * Adds to the bonus and shows it.
	 */
	private void addBonus(int amount, int iconIndex) {
		bonus += amount;
		Hud.showBanner();
		icon(iconIndex);
	}

	/**
	 * Shows a banner icon for a second and a half.
	 */
	private void icon(int index) {
		Hud.setBannerIcon(index);
		iconMillis = 1500;
	}

	/**
	 * Hands the result over to GameCanvas once: times, average speeds, the place, the bonus and
	 * the stage's best time, then the results screen.
	 */
	private void finish() {
		writeRecord = true;
		Hud.throttleOn = Hud.brakeOn = Hud.boostOn = false;
		int time = elapsedMillis<1 ? 1 : elapsedMillis;
		car.value = time;
		car.speed = average(car, time);
		carIndex = 0;
		for(int i=0; i<opponents.length; i++) {
			if(opponents[i].finished)
				carIndex++;
			opponents[i].speed = average(opponents[i], time);
		}
		Hud.setCounters(carIndex+1, opponents.length+1);
		// The last lap led pays like the others.
		if(carIndex==0)
			bonus += LEAD_BONUS;
		GameCanvas.money = bonus;
		GameCanvas.bonusTotal += bonus;
		if(GameCanvas.bestTimes[levelIndex]==0 || GameCanvas.bestTimes[levelIndex]>time)
			GameCanvas.bestTimes[levelIndex] = time;
		GameCanvas.resolveOpponentTimes(opponents);
		GameCanvas.changeScreen((byte) 5, false, false);
	}

	/**
	 * Average speed (HUD units) over the distance raced from the start line.
	 */
	private static float average(CarPart c, int time) {
		return (c.distance<1 ? 1 : c.distance)/UNIT*1000.0f/time;
	}

	/**
	 * Whether a key with either action is held.
	 */
	private static boolean held(int action, int digitAction) {
		return Display.isHeld(action) || Display.isHeld(digitAction);
	}

	/**
	 * Vibrates briefly when vibration is on.
	 */
	private static void vibrate(int millis) {
		if(!optionOn)
			return;
		try {
			javax.microedition.lcdui.Display.getDisplay(Display.midlet).vibrate(millis);
		} catch(Throwable t) {
		}
	}
}
