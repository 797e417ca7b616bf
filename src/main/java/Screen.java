import javax.microedition.lcdui.Graphics;

/**
 * A screen that Display shows on its one full-screen canvas: the menus, the garage, the splash
 * screens and the race. Display calls setFrameDelta then paintScreen every frame, and hands key
 * presses to onKeyChar, which turns them into the action codes of handleKeyAction: 1 up, 2 down,
 * 3 left, 4 right, 5 fire, 6 right softkey (back), 7 left softkey, and 10 plus the digit for the
 * number keys (12, 15 and 18 are the keys 2, 5 and 8).
 */
public abstract class Screen {

	/**
	 * Draws the screen.
	 *
	 * @param g graphics of the screen
	 */
	public void paintScreen(Graphics g) {
	}

	/**
	 * Advances the screen by the time since the last frame.
	 *
	 * @param dt milliseconds
	 */
	public void setFrameDelta(int dt) {
	}

	/**
	 * Answers a key action.
	 *
	 * @param action action code
	 */
	public void handleKeyAction(int action) {
	}

	/**
	 * A key was pressed, or repeated while held.
	 *
	 * @param code          key code of the canvas
	 * @param repeatCount   0 for the press, then 1 and up for each repeat
	 * @param c             the key's character, or 0
	 */
	public void onKeyChar(int code, int repeatCount, char c) {
		int action = Display.actionOf(code);
		if(action!=0)
			handleKeyAction(action);
	}

	/**
	 * The screen was shown or hidden.
	 *
	 * @param visible <code>true</code> when shown
	 */
	public void onVisibilityChanged(boolean visible) {
	}
}
