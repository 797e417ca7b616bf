import javax.microedition.lcdui.Graphics;

/**
 * An item of a TextMenu: one or more lines of text (split at '\n', each wrapped to the menu's
 * width), an optional icon sprite, and what choosing it does: its event, the menu it opens, or
 * going back (type 1).
 */
public final class MenuItem {
	/** 0 plain, 1 back, 2 a choice whose index the menu reports */
	public int type = 0;
	public TextMenu menu;
	/** Style of the first line */
	public ItemStyle style;
	/** A disabled item is shown grey and cannot be chosen */
	public boolean enabled = true;
	/** Pixels the item is moved to the right */
	public int indent = 0;

	/** Event posted when chosen, and the menu opened when chosen (-1: none) */
	int event = -1;
	int target = -1;

	private final int icon;
	private final int[] colours;
	private final int[] colours2;
	private final boolean iconLeft;
	private final int[] widths;
	private final int[] formats;
	private final int[] heights;
	private final int padding;
	private int colour = -1;
	private ItemStyle[] lines;

	/**
	 * A white item.
	 *
	 * @param text  text
	 * @param icon  icon sprite, or -1
	 * @param menu  menu of the item
	 */
	public MenuItem(String text, int icon, TextMenu menu) {
		this(text, icon, menu, null, null, true, null, null, null, 0);
	}

	/**
	 * An item with settings for each line.
	 *
	 * @param text      text, lines split at '\n'
	 * @param icon      icon sprite, or -1
	 * @param menu      menu of the item
	 * @param colours   colour of each line's first wrapped line, or null for white
	 * @param colours2  colour of each line's other wrapped lines, or null for white
	 * @param iconLeft  icon left of the text (a row), otherwise above it, centred (a message)
	 * @param widths    narrowest wrapping width of each line, or null
	 * @param formats   font style (Font.STYLE_*) of each line, or null for the default font
	 * @param heights   least height of each line, or null
	 * @param padding   space above and below the item
	 */
	public MenuItem(String text, int icon, TextMenu menu, int[] colours, int[] colours2,
			boolean iconLeft, int[] widths, int[] formats, int[] heights, int padding) {
		this.icon = icon;
		this.menu = menu;
		this.colours = colours;
		this.colours2 = colours2;
		this.iconLeft = iconLeft;
		this.widths = widths;
		this.formats = formats;
		this.heights = heights;
		this.padding = padding;
		setText(text, formats!=null ? formats[0] : -1);
	}

	/**
	 * Replaces the text.
	 *
	 * @param text      text, lines split at '\n'
	 * @param fontId    font style of the first line, or -1 for the default font
	 */
	public void setText(String text, int fontId) {
		int width = menu.getMetric(12) - indent - (icon>=0 && iconLeft ? Resources.readInt(icon, 0) + 4 : 0);
		int count = 1;
		for(int i=0; i<text.length(); i++)
			if(text.charAt(i)=='\n')
				count++;
		lines = new ItemStyle[count];
		int start = 0;
		for(int i=0; i<count; i++) {
			int end = text.indexOf('\n', start);
			if(end<0)
				end = text.length();
			int w = widths!=null && widths[i]>width ? widths[i] : width;
			lines[i] = new ItemStyle(text.substring(start, end), w,
					i==0 ? fontId : formats!=null ? formats[i] : -1);
			start = end + 1;
		}
		style = lines[0];
	}

	/**
	 * Sets an attribute; 12 is the colour of the text while the item is not focused.
	 *
	 * @param attribute attribute
	 * @param value     value
	 */
	public void setAttribute(int attribute, int value) {
		if(attribute==12)
			colour = value;
	}

	/**
	 * @return height of the item with its padding
	 */
	public int getHeight() {
		int h = 0;
		for(int i=0; i<lines.length; i++)
			h += lineHeight(i);
		if(icon>=0) {
			int ih = Resources.readInt(icon, 1);
			h = iconLeft ? (ih>h ? ih : h) : h + ih + 2;
		}
		return h + (padding<<1);
	}

	private int lineHeight(int i) {
		return heights!=null && heights[i]>lines[i].height ? heights[i] : lines[i].height;
	}

	/**
	 * Whether the item can take the focus: it has text and no icon.
	 */
	boolean focusable() {
		return icon<0 && style.width>0;
	}

	/**
	 * Draws the item.
	 *
	 * @param g         graphics
	 * @param x         left
	 * @param y         top
	 * @param focused   whether the item has the focus
	 */
	void paint(Graphics g, int x, int y, boolean focused) {
		x += indent;
		y += padding;
		if(icon>=0) {
			Resources.drawSprite(iconLeft ? x : x + ((menu.getMetric(12) - indent
					- Resources.readInt(icon, 0))>>1), y, icon, g);
			if(iconLeft)
				x += Resources.readInt(icon, 0) + 4;
			else
				y += Resources.readInt(icon, 1) + 2;
		}
		for(int i=0; i<lines.length; i++) {
			// A focused item that can be chosen is yellow; otherwise its attribute colour, or white
			int c = !enabled ? 0x808080 : focused ? (type!=0 || event>=0 || target>=0 ? 0xFFFF00
					: 0xFFFFFF) : colour>=0 ? colour : 0xFFFFFF;
			lines[i].draw(g, x, y, colours!=null ? colours[i] : c, colours2!=null ? colours2[i] : c);
			y += lineHeight(i);
		}
	}
}
