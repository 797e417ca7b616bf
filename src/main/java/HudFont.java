import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A bitmap-less font for the race HUD: white text drawn with a system lcdui Font.
 */
public final class HudFont {

	/** The system font the text is drawn with. */
	private final Font font;

	/**
	 * Creates a font over a system font.
	 *
	 * @param face  Font.FACE_*
	 * @param style Font.STYLE_*
	 * @param size  Font.SIZE_*
	 */
	public HudFont(int face, int style, int size) {
		font = Font.getFont(face, style, size);
	}

	/**
	 * Draws text in white.
	 *
	 * @param x      horizontal position
	 * @param y      vertical position
	 * @param text   text
	 * @param anchor 0 for the top-left corner, otherwise an lcdui Graphics anchor
	 * @param g      graphics to draw on
	 */
	public void drawText(int x, int y, String text, int anchor, Graphics g) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor==0 ? Graphics.TOP|Graphics.LEFT : anchor);
	}

	/**
	 * Width of a text.
	 *
	 * @param text   text
	 * @param anchor anchor (the width does not depend on it)
	 * @return width in pixels
	 */
	public int measure(String text, int anchor) {
		return font.stringWidth(text);
	}
}
