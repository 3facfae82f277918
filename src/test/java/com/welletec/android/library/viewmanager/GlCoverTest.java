/*
 * Tests GL config and context selection against a hand-written EGL10, and the splash cover's
 * sizing and lifetime under Robolectric screen qualifiers. Egl returns the first offered Config
 * whose depth is at least the one asked for and whose type has every requested renderable bit. It
 * can also refuse any request that names a renderable type, which shows ConfigChooser retrying
 * without one. The cover tests drive a frame by calling the renderer directly and idling the main
 * looper. They then check the view manager's child count and the cover's image matrix.
 */
package com.welletec.android.library.viewmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.welletec.android.library.FatAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import javax.microedition.khronos.egl.*;

@RunWith(RobolectricTestRunner.class)
public class GlCoverTest {

	private static final class Config extends EGLConfig {
		/**
		 * type holds renderable-type bits and depth the depth size: the only two attributes the
		 * fake matches on or reports.
		 */
		final int type, depth;
		Config(int type, int depth) {
			this.type = type;
			this.depth = depth;
		}
	}

	/** Offers configs in order; with reject, naming the renderable type fails. A Proxy would initialise EGL10. */
	private static final class Egl implements EGL10 {
		final Config[] offered;
		boolean reject;
		/**
		 * error is what eglGetError reports after a rejection; rejected counts the refused calls.
		 */
		int error, rejected;
		Egl(Config... offered) {
			this.offered = offered;
		}
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int n, int[] num) {
			int type = 0, depth = 0;
			// spec holds key/value pairs ended by EGL_NONE. Only renderable type and depth are
			// read, and a later pair overrides an earlier one.
			for (int i = 0; spec[i] != EGL_NONE; i += 2) {
				type = spec[i] == EGL_RENDERABLE_TYPE ? spec[i + 1] : type;
				depth = spec[i] == EGL_DEPTH_SIZE ? spec[i + 1] : depth;
			}
			// Only requests that name a type are refused, so a retry without the type gets
			// through.
			if (reject && type != 0) {
				error = EGL_BAD_ATTRIBUTE;
				rejected++;
				return false;
			}
			for (Config c : offered) {
				// The first match in offered order wins, and a requested type of 0 matches any
				// config. Asking for type 4 and depth 16 over {4,8}, {1,16}, {4,16} skips the
				// first for its depth and the second for its bits, and picks the third.
				if (c.depth >= depth && (c.type & type) == type) {
					out[0] = c;
					num[0] = 1;
					break;
				}
			}
			return true;
		}
		public int eglGetError() { return error; }
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) {
			// Any other attribute reads as 8, which is where the colour, alpha and stencil values
			// in the logged attributes come from.
			v[0] = a == EGL_RENDERABLE_TYPE ? ((Config)c).type : a == EGL_DEPTH_SIZE ? ((Config)c).depth : 8;
			return true;
		}
		/**
		 * The rest of the interface is inert, giving false or null; eglCreateContext returning
		 * null is harmless because the context path ends in a LinkageError first.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o){return false;}
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a){return null;}
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a){return null;}
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a){return null;}
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a){return null;}
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c){return false;}
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s){return false;}
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] m){return false;}
		public EGLContext eglGetCurrentContext(){return null;}
		public EGLDisplay eglGetCurrentDisplay(){return null;}
		public EGLSurface eglGetCurrentSurface(int r){return null;}
		public EGLDisplay eglGetDisplay(Object o){return null;}
		public boolean eglInitialize(EGLDisplay d, int[] v){return false;}
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c){return false;}
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v){return false;}
		public String eglQueryString(EGLDisplay d, int n){return null;}
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v){return false;}
		public boolean eglReleaseThread(){return false;}
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s){return false;}
		public boolean eglTerminate(EGLDisplay d){return false;}
		public boolean eglWaitGL(){return false;}
		public boolean eglWaitNative(int e, Object o){return false;}
	}

	@Test
	public void configAndContextFollowWhatTheDisplayOffers() {
		ConfigChooser chooser = new ConfigChooser();
		Config gles2 = new Config(4, 16), gles1 = new Config(1, 0);
		assertSame(gles2, chooser.chooseConfig(new Egl(new Config(4, 8), new Config(1, 16), gles2), null));
		assertSame(gles1, chooser.chooseConfig(new Egl(gles1), null));
		// With nothing offered, no config matches and the chooser returns null.
		assertSame(null, chooser.chooseConfig(new Egl(), null));
		Egl rejecting = new Egl(gles1);
		rejecting.reject = true;
		// The chooser's typed request is refused, and it then asks without a type and gets gles1.
		// rejected being 1 shows it never asks with the type again.
		assertSame(gles1, chooser.chooseConfig(rejecting, null));
		assertEquals("dropped for good", 1, rejecting.rejected);

		ActivityController<FatAppActivity> controller = launch();
		GLView view = ReflectionHelpers.getField(controller.get().mViewManager, "glView");
		// Type bits 4 give client version 2 and type bits 1 give version 1. The log is cleared in
		// between, so the second creation's line is the first logged.
		assertEquals(2, clientVersion(view, gles2));
		ShadowLog.clear();
		assertEquals(1, clientVersion(view, gles1));
		// depth=0 and renderable=1 come from gles1; the other 8s are the fake's default attribute
		// answer.
		assertEquals("Creating GLContext with attributes {red=8, green=8, blue=8, alpha=8, depth=0, stencil=8, renderable=1}",
				ShadowLog.getLogsForTag("FatApps").get(0).msg);
		controller.pause().stop().destroy();
	}

	@Test
	public void coverFitsTheScreenAndIsNotShownTwice() {
		// A 480 by 320 dp landscape screen at mdpi, so dp and pixels are equal.
		RuntimeEnvironment.setQualifiers("w480dp-h320dp-land-mdpi");
		ActivityController<FatAppActivity> controller = launch();
		ViewManager manager = controller.get().mViewManager;
		assertEquals(480, manager.cover.getDrawable().getIntrinsicWidth());
		frame(controller.get());
		// showCover adds the cover beside the GL view. After three seconds the splash removes
		// itself, and showing it again gives two children, not three.
		manager.showCover("");
		assertEquals("the GL view and the splash cover", 2, manager.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("the splash hides itself", 1, manager.getChildCount());
		manager.showCover("");
		assertEquals(2, manager.getChildCount());
		controller.pause().stop().destroy();

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
		controller = launch();
		CoverView cover = controller.get().mViewManager.cover;
		assertEquals(960, cover.getDrawable().getIntrinsicWidth());
		frame(controller.get());
		// A 960 by 640 image on an 800 by 480 screen scales by 480 / 640 = 0.75 to 720 by 480 and
		// is centred with (800 - 720) / 2 = 40 on the left.
		RectF fitted = new RectF(0, 0, 960, 640);
		cover.getImageMatrix().mapRect(fitted);
		assertEquals(new RectF(40, 0, 760, 480), fitted);
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// Idling runs the work posted by the configuration change before the matrix is read.
		shadowOf(Looper.getMainLooper()).idle();
		fitted.set(0, 0, 960, 640);
		cover.getImageMatrix().mapRect(fitted);
		// In portrait the image is turned a quarter turn: the 640 side scales by 0.75 to 480
		// across and the 960 side to 720 down, centred with (800 - 720) / 2 = 40 above.
		assertEquals(new RectF(0, 40, 480, 760), fitted);
		controller.pause().stop().destroy();
	}

	/** EGL10's initialiser needs EGLImpl's natives, so createContext ends at EGL10.EGL_NO_CONTEXT. */
	private static int clientVersion(GLView view, Config config) {
		try {
			// The version is read from the view afterwards, so this relies on it being stored
			// before the call that needs EGL's natives fails.
			new ContextFactory(view).createContext(new Egl(), null, config);
		} catch (LinkageError noEglImpl) {
		}
		return view.contextVersion[0];
	}

	private static ActivityController<FatAppActivity> launch() {
		// A plain Robolectric lifecycle up to visible, so the view manager's views are attached
		// before the checks.
		return Robolectric.buildActivity(FatAppActivity.class).create().start().resume().visible();
	}

	private static void frame(FatAppActivity activity) {
		// Calls onDrawFrame on the test thread with a null GL object, then idles so that tasks the
		// frame posted to the main looper run.
		GLView view = ReflectionHelpers.getField(activity.mViewManager, "glView");
		((GLSurfaceView.Renderer)ReflectionHelpers.getField(view, "mRenderer")).onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
