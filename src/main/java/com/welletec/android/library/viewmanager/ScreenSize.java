package com.welletec.android.library.viewmanager;

/**
 * Holds the dimensions and orientation of a screen or image.
 */
public final class ScreenSize {
	/**
	 * Length of the longer side of the image, in pixels.
	 */
	int longSide;
	/**
	 * Length of the shorter side of the image, in pixels.
	 */
	int shortSide;
	/**
	 * Nonzero if the screen or image is oriented in landscape mode, else zero.
	 */
	int orientation;
	/**
	 * Default constructor, fills the struct with default values (480x320, orientation 0).
	 */
	ScreenSize() {
		this.longSide = 480;
		this.shortSide = 320;
		this.orientation = 0;
	}
	/**
	 * Constructor, initialises fields given the screen dimensions.
	 */
	ScreenSize(int screenWidth, int screenHeight) {
		// Equal sides count as landscape. For example, 320x480 gives long 480, short 320,
		// orientation 0, while 480x480 gives orientation 1.
		if (screenHeight > screenWidth) {
			this.longSide = screenHeight;
			this.shortSide = screenWidth;
			this.orientation = 0;
		} else {
			this.longSide = screenWidth;
			this.shortSide = screenHeight;
			this.orientation = 1;
		}
	}
	/**
	 * Copy constructor.
	 */
	ScreenSize(ScreenSize that) {
		this.longSide = that.longSide;
		this.shortSide = that.shortSide;
		this.orientation = that.orientation;
	}
}
