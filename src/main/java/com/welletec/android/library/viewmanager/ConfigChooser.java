package com.welletec.android.library.viewmanager;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig result = null;

		// Shared by all attempts, so a dropped renderable type stays dropped
		final int[] configSpec = new int[]{
			EGL10.EGL_RED_SIZE, 4,		// red size of at least 4 bits
			EGL10.EGL_GREEN_SIZE, 4,	// green size of at least 4 bits
			EGL10.EGL_BLUE_SIZE, 4,		// blue size of at least 4 bits
			EGL10.EGL_ALPHA_SIZE, 4,	// alpha size of at least 4 bits
			EGL10.EGL_DEPTH_SIZE, 0,	// depth size, set for each attempt below
			EGL10.EGL_STENCIL_SIZE, 0,	// stencil size of at least 0 bits
			EGL10.EGL_RENDERABLE_TYPE, 4,	// renderable type GLES2
			EGL10.EGL_NONE,
		};
		
		// Depths run from deepest to none; the first depth with a match wins.
		final int[] depthSizeValues = new int[]{24,16,8,0};
		
		for (int depthSize : depthSizeValues) {
			EGLConfig[] configs = new EGLConfig[1];	// Only get one config as we will choose the first that works
			int[] num_config = new int[] { 0 };

			// Index 9 is the depth value.
			configSpec[9] = depthSize;

			// Index 12 still holds the renderable-type key unless an earlier attempt truncated the
			// list there.
			if (configSpec[12] == EGL10.EGL_RENDERABLE_TYPE) {
				// try a GLES2 config first
				configSpec[13] = 4;

				if (egl.eglChooseConfig(display, configSpec, configs, 1, num_config) ) {
					if (num_config[0] > 0) {
						result = configs[0];
						break;
					}
				} else if (egl.eglGetError() == EGL10.EGL_BAD_ATTRIBUTE) {
					// renderable type not accepted, end the list there
					configSpec[12] = EGL10.EGL_NONE;
				}
				// Value 1 asks for a GLES1 config at the same depth.
				configSpec[13] = 1;						// fall back to GLES1
			}

			// The return value is not checked; num_config alone decides.
			egl.eglChooseConfig(display, configSpec, configs, 1, num_config);

			if (num_config[0] > 0) {
				result = configs[0];
				break;
			}
		}
		// Null when no depth produced a config.
		return result;
	}

}
