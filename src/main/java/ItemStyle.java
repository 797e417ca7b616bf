import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a width with an lcdui font: words move to the next line when they do not fit,
 * and a '\n' always starts a new line.
 */
public final class ItemStyle {
	/** Font of texts without a font of their own */
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/** Font used to draw; the size fields are measured with the font given at construction */
	public Font font;
	/** Font style (Font.STYLE_*), or -1 for defaultFont */
	public int fontId;
	/** Width of the widest line, and height of all lines */
	public int width;
	public int height;
	/** Index in the text where each line starts */
	public int[] lineStarts;

	private final String text;

	/**
	 * Wraps a text in the default font.
	 *
	 * @param text  text
	 * @param width largest line width in pixels
	 */
	public ItemStyle(String text, int width) {
		this(text, width, -1);
	}

	/**
	 * Wraps a text in the given font style.
	 *
	 * @param text      text
	 * @param width     largest line width in pixels
	 * @param fontId    font style, or -1 for the default font
	 */
	ItemStyle(String text, int width, int fontId) {
		this.text = text;
		this.fontId = fontId;
		font = fontId<0 ? defaultFont : Font.getFont(Font.FACE_PROPORTIONAL, fontId, Font.SIZE_SMALL);

		int len = text.length();
		int [] starts = new int[len+1];
		int count = 0;
		int start = 0;
		do {
			starts[count++] = start;
			// Words are taken while they fit; a word wider than the line stands alone on it.
			int end = start;
			int i = start;
			while(i<len && text.charAt(i)!='\n') {
				int j = i;
				while(j<len && text.charAt(j)!=' ' && text.charAt(j)!='\n')
					j++;
				if(end>start && font.substringWidth(text, start, j-start)>width)
					break;
				end = j;
				i = j<len && text.charAt(j)==' ' ? j+1 : j;
			}
			int w = font.stringWidth(line(start, end));
			if(w>this.width)
				this.width = w;
			if(i<len && text.charAt(i)=='\n')
				i++;
			start = i;
		} while(start<len);
		lineStarts = new int[count];
		System.arraycopy(starts, 0, lineStarts, 0, count);
		height = count * font.getHeight();
	}

	private String line(int start, int end) {
		while(end>start && (text.charAt(end-1)==' ' || text.charAt(end-1)=='\n'))
			end--;
		return text.substring(start, end);
	}

	/**
	 * Draws all lines.
	 *
	 * @param g         graphics
	 * @param x         left
	 * @param y         top
	 * @param colour    colour of the first line
	 * @param colour2   colour of the other lines
	 */
	public void draw(Graphics g, int x, int y, int colour, int colour2) {
		draw(g, x, y, colour, colour2, 0, lineStarts.length, false);
	}

	/**
	 * Draws some lines, each at its own place in the text.
	 *
	 * @param g         graphics
	 * @param x         left
	 * @param y         top of the first line of the text
	 * @param colour    colour of the first line drawn
	 * @param colour2   colour of the other lines drawn
	 * @param fromLine  first line drawn
	 * @param toLine    line after the last one drawn
	 * @param centre    centres each line in the width
	 */
	public void draw(Graphics g, int x, int y, int colour, int colour2, int fromLine, int toLine,
			boolean centre) {
		g.setFont(font);
		for(int i=fromLine; i<toLine; i++) {
			String s = line(lineStarts[i], i+1<lineStarts.length ? lineStarts[i+1] : text.length());
			g.setColor(i==fromLine ? colour : colour2);
			g.drawString(s, centre ? x + ((width - font.stringWidth(s))>>1) : x,
					y + i * font.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
	}
}
