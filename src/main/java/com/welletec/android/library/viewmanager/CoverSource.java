package com.welletec.android.library.viewmanager;

/**
 * Describes where a cover screen image can be found in the assets, and
 * what size it is.
 */
public final class CoverSource {
	/**
	 * Base name of the image asset.
	 */
	public String name;
	/**
	 * File extension of the image asset.
	 */
	public String extension;
	/**
	 * Name suffix of the low-res image variant.
	 */
	public String suffix1x;
	/**
	 * Name suffix of the hi-res image variant.
	 */
	public String suffix2x;
	/**
	 * A ScreenSize object, holding the image dimensions.
	 */
	public ScreenSize size;
	/**
	 * Constructor, initialises fields from the inputs and uses the default
	 * size and suffixes.
	 */
	public CoverSource(String fileName, String extension) {
		// 480x320 is the @1x image size. CoverView doubles it when it picks the @2x file.
		this.size = new ScreenSize();
		this.name = fileName;
		this.extension = extension;
		this.suffix1x = "@1x";
		this.suffix2x = "@2x";
	}
}
