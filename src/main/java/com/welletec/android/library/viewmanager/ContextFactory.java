/*
 * Creates the EGL context for a GLView, picking client version 2 when the chosen config supports
 * GLES2 and 1 otherwise. It records that version in the view's contextVersion array, which
 * GLRenderer reads when the surface changes.
 */
package com.welletec.android.library.viewmanager;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.welletec.android.library.EglConfigDump;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class ContextFactory implements GLSurfaceView.EGLContextFactory
{
	private GLView view;

	ContextFactory(GLView view) {
		this.view = view;
	}

	@Override
	public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		final int[] attrib_list = new int[]{
			0x3098,		// EGL_CONTEXT_CLIENT_VERSION
			0,
			EGL10.EGL_NONE
			};

		final int[] value = new int[] { 0 };
		// Reset to 1 on every context creation, so a context recreated from a GLES1 config does
		// not keep a 2 from before.
		view.contextVersion[0] = 1;

		// Example: a renderable type of 5 has the GLES2 bit (4) set, so version 2 goes into
		// attrib_list[1].
		if (egl.eglGetConfigAttrib (display, config, EGL10.EGL_RENDERABLE_TYPE, value)) {
			if( (value[0] & 4) != 0) {	// EGL_OPENGL_ES2_BIT
				view.contextVersion[0] = 2;
			}
			attrib_list[1] = view.contextVersion[0];
		} else {
			// If can't determine type, default to no attributes
			attrib_list[0] = EGL10.EGL_NONE;
		}

		Log.i( "FatApps", "Creating GLContext with attributes " + new EglConfigDump(egl, display, config) );
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
	}

	@Override
	public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
