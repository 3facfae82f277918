/*
 * Formats an EGL config for the log. toString queries each attribute in ATTRIBUTES through the
 * EGL10 instance and pairs the value with the name at the same index.
 */
package com.welletec.android.library;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Lists an EGL config's attributes as eglGetConfigAttrib gives them, for the log.
 */
public final class EglConfigDump
{
	/**
	 * ATTRIBUTES and NAMES are parallel arrays: they must keep the same length and order.
	 */
	private static final int[] ATTRIBUTES = {
		EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
		EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_RENDERABLE_TYPE,
	};
	private static final String[] NAMES = {
		"red", "green", "blue", "alpha", "depth", "stencil", "renderable",
	};

	private final EGL10 egl;
	private final EGLDisplay display;
	private final EGLConfig config;

	public EglConfigDump(EGL10 egl, EGLDisplay display, EGLConfig config) {
		this.egl = egl;
		this.display = display;
		this.config = config;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		// A one-element out array that eglGetConfigAttrib fills; it is reused for every attribute.
		int[] value = new int[1];
		for (int i = 0; i < ATTRIBUTES.length; ++i) {
			s.append(i == 0 ? "" : ", ").append(NAMES[i]).append('=');
			// A failed query prints "?" in place of a number, e.g. "{red=8, green=8, blue=8,
			// alpha=?, ...}".
			s.append(egl.eglGetConfigAttrib(display, config, ATTRIBUTES[i], value) ? String.valueOf(value[0]) : "?");
		}
		return s.append('}').toString();
	}
}
