// Stand-in for JSR-184 (M3G): keeps the scene graph and draws none of it.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The single 3D renderer: checks the bind/render/release sequence; render clears the viewport to
 * black, as for a World without a Background, and draws nothing else.
 */
public class Graphics3D {
	private static Graphics3D instance;
	private Object target;
	private int x, y, width, height;

	private Graphics3D() {
	}

	/** Returns the one Graphics3D. */
	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	/**
	 * Binds an lcdui Graphics or an Image2D as the target. IllegalStateException if a target is
	 * already bound, IllegalArgumentException for another kind of target.
	 */
	public void bindTarget(Object target) {
		if (this.target != null)
			throw new IllegalStateException();
		if (!(target instanceof Graphics || target instanceof Image2D))
			throw new IllegalArgumentException();
		this.target = target;
	}

	/** Sets the viewport; IllegalArgumentException unless width and height are positive. */
	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Renders world: clears the viewport to black; IllegalStateException if no target is bound. */
	public void render(World world) {
		if (target == null)
			throw new IllegalStateException();
		if (world == null)
			throw new NullPointerException();
		if (target instanceof Graphics) {
			Graphics g = (Graphics) target;
			int color = g.getColor();
			g.setColor(0);
			g.fillRect(x, y, width, height);
			g.setColor(color);
		}
	}

	/** Releases the target; does nothing if none is bound. */
	public void releaseTarget() {
		target = null;
	}
}
