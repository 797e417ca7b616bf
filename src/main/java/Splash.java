import javax.microedition.lcdui.Graphics;

/**
 * A splash screen: a picture (sprite) on a plain colour, centred or at the top left. The loading
 * screen is a black one without picture. After setDelay's time it posts the event mode once.
 */
public final class Splash extends Screen {
	/** Event posted when the delay ends; -1 none */
	public int mode = -1;
	private int picture;
	private int colour;
	private boolean centred;
	private int delay = -1;

	/**
	 * Creates a splash of a picture centred on black; id -1 is the loading screen (black).
	 *
	 * @param id    sprite id, or -1
	 * @return      splash
	 */
	public static Splash create(int id) {
		return create(id, 0x000000);
	}

	/**
	 * Creates a splash of a picture centred on a colour.
	 *
	 * @param id        sprite id
	 * @param colour    background colour (0xRRGGBB)
	 * @return          splash
	 */
	public static Splash create(int id, int colour) {
		Splash s = createPlain(id, colour);
		s.centred = true;
		return s;
	}

	/**
	 * Creates a splash of a picture drawn at the top left on a colour.
	 *
	 * @param id        sprite id, or -1 for the colour only
	 * @param colour    background colour (0xRRGGBB)
	 * @return          splash
	 */
	public static Splash createPlain(int id, int colour) {
		Splash s = new Splash();
		s.picture = id;
		s.colour = colour;
		return s;
	}

	/**
	 * Posts the event mode (unless -1) once the given time has passed.
	 *
	 * @param millis delay in milliseconds
	 */
	public void setDelay(int millis) {
		delay = millis;
	}

	/**
	 * Counts the delay down; posts the event when it ends.
	 *
	 * @param dt milliseconds
	 */
	public void setFrameDelta(int dt) {
		if(delay<0)
			return;
		delay -= dt;
		if(delay<=0) {
			delay = -1;
			if(mode!=-1)
				Display.postEvent(mode, this);
		}
	}

	/**
	 * Draws the colour and the picture.
	 *
	 * @param g graphics of the screen
	 */
	public void paintScreen(Graphics g) {
		g.setColor(colour);
		g.fillRect(0, 0, 176, 220);
		if(picture<0)
			return;
		int x = Resources.readInt(picture, 2);
		int y = Resources.readInt(picture, 3);
		if(centred) {
			x += (176 - Resources.readInt(picture, 0)) >> 1;
			y += (220 - Resources.readInt(picture, 1)) >> 1;
		}
		Resources.drawSprite(x, y, picture, g);
	}
}
