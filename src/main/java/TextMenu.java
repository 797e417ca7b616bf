import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu: a title, a list of items with a focus, and two softkeys. Menus built by createScreen
 * come from the menu data (resource 27) and are filled by AppController.populateMenu; the garage
 * also uses menus for its lists and popups and paints them itself with paint(g, x, y).
 * Metrics (setMetric): 7 top of the title, 11 space between the header and the items, 12 width
 * the items wrap to, 13 height in which the items show, 14 space between items.
 */
public final class TextMenu extends Screen {
	/** The controller; menus are painted with its header and bars once it is set */
	public static AppController owner;

	/** populateMenu case of the menu */
	public int kind = 0;
	/** Index of the focused item */
	public int selectedIndex = 0;
	/** Pixels the items are scrolled up */
	public int scrollOffset = 0;

	/** Id of a menu built from the menu data, or -1 */
	int id = -1;

	private final Vector items = new Vector();
	private final int[] metrics = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 166, 220, 0 };
	private ItemStyle title = null;
	private boolean wrap = true;
	private final String[] keyTexts = { "", "" };
	private final int[] keyEvents = { -1, -1 };
	private final int[] keyIcons = { -1, -1 };
	private final boolean[] keyEnabled = { false, false };

	/**
	 * Builds a menu from the menu data, in the current language, and has the controller fill it.
	 * A menu starts with "menu id kind title", or "menu id kind title left right" for a question
	 * whose softkeys post the events left and right, and its items follow as "item text event
	 * menu type" (texts are string ids; -1 for none).
	 *
	 * @param id    menu id
	 * @return      menu
	 */
	public static TextMenu createScreen(int id) {
		byte [] data = (byte []) Resources.getResourceData(27);
		if(data==null) {
			Resources.loadResource(27);
			data = (byte []) Resources.getResourceData(27);
		}
		TextMenu m = new TextMenu();
		boolean found = false;
		int [] v = new int[5];
		int i = 0;
		while(i<data.length) {
			int end = i;
			while(end<data.length && data[end]!='\n')
				end++;
			// The first word names the line, the numbers after it give its values
			int n = -1;
			boolean menu = data[i]=='m';
			for(int p=i; p<end && data[p]!='#' && n<4; p++) {
				if(data[p]=='-' || data[p]>='0' && data[p]<='9') {
					boolean minus = data[p]=='-';
					int value = 0;
					if(minus)
						p++;
					while(p<end && data[p]>='0' && data[p]<='9')
						value = value * 10 + data[p++] - '0';
					v[++n] = minus ? -value : value;
				}
			}
			if(n>=2 && menu) {
				found = v[0]==id;
				if(found) {
					m.id = id;
					m.kind = v[1];
					m.setTitle(v[2]<0 ? "" : Resources.getString(v[2]), -1);
					if(n==4) {
						m.setItem(0, "", v[3], -1, true);
						m.setItem(1, "", v[4], -1, true);
					}
				}
			} else if(n==3 && found) {
				MenuItem item = new MenuItem(Resources.getString(v[0]), -1, m);
				item.event = v[1];
				item.target = v[2];
				item.type = v[3];
				m.addItem(item);
			}
			i = end + 1;
		}
		AppController.populateMenu(m, m.kind);
		m.layout();
		return m;
	}

	/**
	 * Sets the title.
	 *
	 * @param text      title
	 * @param fontId    font style, or -1 for the default font
	 */
	public void setTitle(String text, int fontId) {
		title = new ItemStyle(text, 168, fontId);
	}

	/**
	 * Sets a softkey.
	 *
	 * @param slot      0 left, 1 right
	 * @param text      label drawn by the menu, or ""
	 * @param event     event posted when the key is pressed, -1 for none; an event below -1 is
	 *                  posted as its opposite, and only while a choice (type 2) has the focus
	 * @param icon      sprite drawn in the key's corner, or -1
	 * @param enabled   whether the key acts
	 */
	public void setItem(int slot, String text, int event, int icon, boolean enabled) {
		keyTexts[slot] = text;
		keyEvents[slot] = event;
		keyIcons[slot] = icon;
		keyEnabled[slot] = enabled;
	}

	public void addItem(MenuItem item) {
		items.addElement(item);
	}

	public void addItem(MenuItem item, int index) {
		items.insertElementAt(item, index);
	}

	/**
	 * Removes an item.
	 *
	 * @param index index of the item
	 */
	public void addEntry(int index) {
		if(index<items.size())
			items.removeElementAt(index);
	}

	public MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}

	/**
	 * @return  the focused item, or null when no item can take the focus
	 */
	public MenuItem getFocused() {
		if(selectedIndex<items.size() && getItem(selectedIndex).focusable())
			return getItem(selectedIndex);
		return null;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Moves the focus to an item and scrolls it into view.
	 *
	 * @param index index of the item
	 */
	public void select(int index) {
		selectedIndex = index;
		int top = 0;
		for(int i=0; i<index && i<items.size(); i++)
			top += getItem(i).getHeight() + metrics[14];
		if(index<items.size()) {
			if(top<scrollOffset)
				scrollOffset = top;
			else if(top + getItem(index).getHeight()>scrollOffset + metrics[13])
				scrollOffset = top + getItem(index).getHeight() - metrics[13];
		}
	}

	/**
	 * @return  height of a titled menu's header (the title centred in margin 7), or the width of
	 *          the items of a menu without a title
	 */
	public int getWidth() {
		return title!=null ? (metrics[7]<<1) + title.height : metrics[12];
	}

	public int getHeight() {
		return getContentHeight();
	}

	/**
	 * @return  height of all items and the space between them
	 */
	public int getContentHeight() {
		int h = 0;
		for(int i=0; i<items.size(); i++)
			h += (i>0 ? metrics[14] : 0) + getItem(i).getHeight();
		return h;
	}

	/**
	 * @return  height in which the items show: metric 13, or less when they take less
	 */
	public int getVisibleHeight() {
		int h = getContentHeight();
		return h<metrics[13] ? h : metrics[13];
	}

	public int getMetric(int metric) {
		return metrics[metric];
	}

	public void setMetric(int metric, int value) {
		metrics[metric] = value;
	}

	/**
	 * @param wrap  whether the focus goes round from the last item to the first
	 */
	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	/**
	 * Removes the items.
	 */
	public void clear() {
		items.removeAllElements();
		selectedIndex = 0;
		scrollOffset = 0;
	}

	/**
	 * Puts the focus on an item that can take it and the scroll within range.
	 */
	public void layout() {
		if(getFocused()==null)
			move(1, false);
		scroll(0);
	}

	/**
	 * Scrolls the items up, to show those further down.
	 */
	public void scrollUp() {
		scroll(8);
	}

	/**
	 * Scrolls the items down, to show those further up.
	 */
	public void scrollDown() {
		scroll(-8);
	}

	private void scroll(int d) {
		scrollOffset += d;
		if(scrollOffset>getContentHeight() - metrics[13])
			scrollOffset = getContentHeight() - metrics[13];
		if(scrollOffset<0)
			scrollOffset = 0;
	}

	/**
	 * Moves the focus to the next item that can take it.
	 *
	 * @param dir   1 down, -1 up
	 * @param wrap  whether to go round
	 * @return      whether the focus moved
	 */
	private boolean move(int dir, boolean wrap) {
		int n = items.size();
		for(int i=selectedIndex+dir, k=0; k<n; i+=dir, k++) {
			if(i<0 || i>=n) {
				if(!wrap)
					return false;
				i = (i + n) % n;
			}
			if(getItem(i).focusable()) {
				select(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the items, each below the one before, scrolled by scrollOffset and shifted by half of
	 * what does not fit in the visible height, as GameCanvas.paintMenu draws their frames.
	 *
	 * @param g graphics
	 * @param x left
	 * @param y top
	 */
	public void paint(Graphics g, int x, int y) {
		y += ((getHeight() - getVisibleHeight())>>1) - scrollOffset;
		MenuItem focused = getFocused();
		for(int i=0; i<items.size(); i++) {
			MenuItem item = getItem(i);
			item.paint(g, x, y, item==focused);
			y += item.getHeight() + metrics[14];
		}
	}

	public void paintScreen(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if(owner!=null)
			AppController.paintMenu(g, this, metrics[13]);

		title.draw(g, (176 - title.width)>>1, metrics[7], 0xFFFFFF, 0xFFFFFF, 0,
				title.lineStarts.length, false);
		// Items are centred like the bars of AppController.paintMenu
		int w = 0;
		for(int i=0; i<items.size(); i++)
			if(getItem(i).style.width>w)
				w = getItem(i).style.width;
		w += 10;
		if(w>176)
			w = 176;
		// Items that take less than metric 13 are centred in it, as paintMenu centres the bars
		int top = getWidth() + metrics[11];
		g.setClip(0, top, 176, metrics[13]);
		paint(g, ((176 - w)>>1) + 5, top + ((metrics[13] - getVisibleHeight())>>1)
				- ((getHeight() - getVisibleHeight())>>1));
		g.setClip(0, 0, 176, 220);

		for(int i=0; i<2; i++) {
			int h = ItemStyle.defaultFont.getHeight();
			int x = i==0 ? 2 : 174 - ItemStyle.defaultFont.stringWidth(keyTexts[i]);
			if(keyIcons[i]>=0)
				Resources.drawSprite(i==0 ? 0 : 176 - Resources.readInt(keyIcons[i], 0),
						220 - Resources.readInt(keyIcons[i], 1), keyIcons[i], g);
			g.setFont(ItemStyle.defaultFont);
			g.setColor(0xFFFFFF);
			g.drawString(keyTexts[i], x, 218 - h, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Up and down move the focus, or scroll a menu without one; fire chooses the focused item (its
	 * event, its menu, or back for type 1) or else presses the left softkey; the left softkey
	 * presses its event, or without one chooses like fire; the right softkey presses its event or
	 * goes back.
	 */
	public void handleKeyAction(int action) {
		MenuItem item = getFocused();
		switch(action) {
			case 1:
			case 12:
			case 2:
			case 18:
				int dir = action==1 || action==12 ? -1 : 1;
				if(item==null)
					scroll(dir * 8);
				else
					move(dir, wrap);
				return;
			case 7:
				if(pressKey(0, item))
					return;
			case 5:
			case 15:
				if(item!=null && (item.type==1 || item.event>=0 || item.target>=0)) {
					if(!item.enabled)
						return;
					if(item.type==1)
						Display.pop();
					else if(item.event>=0)
						Display.postEvent(item.event, item);
					else
						Display.show(createScreen(item.target), true);
					return;
				}
				if(item==null || item.enabled)
					pressKey(0, item);
				return;
			case 6:
				if(!pressKey(1, item))
					Display.pop();
				return;
			default:
				return;
		}
	}

	private boolean pressKey(int slot, MenuItem item) {
		int event = keyEvents[slot];
		if(!keyEnabled[slot] || event==-1)
			return false;
		if(event<-1 && (item==null || item.type!=2))
			return true;
		Display.postEvent(event<-1 ? -event : event, this);
		return true;
	}
}
