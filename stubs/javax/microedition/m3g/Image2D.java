// Stand-in for JSR-184 (M3G): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * A 2D image: only its format and size are kept.
 */
public class Image2D extends Object3D {
	public static final int RGBA = 100;

	private int format;
	private int width;
	private int height;

	/**
	 * Makes an image of the given format (ALPHA 96 to RGBA 100) from an lcdui Image.
	 * IllegalArgumentException for another format or an image that is not an lcdui Image.
	 */
	public Image2D(int format, Object image) {
		if (format < 96 || format > RGBA || !(image instanceof Image))
			throw new IllegalArgumentException();
		this.format = format;
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}

	private Image2D() {
	}

	Object3D create() {
		return new Image2D();
	}

	void copyTo(Object3D copy) {
		super.copyTo(copy);
		Image2D i = (Image2D) copy;
		i.format = format;
		i.width = width;
		i.height = height;
	}
}
