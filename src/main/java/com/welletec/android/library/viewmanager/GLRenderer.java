/*
 * Renders on the GL thread: each frame drains pending input, flushes queued render-thread work,
 * calls the native draw and then posts a frame update to the main thread. The first frame for
 * which the native draw returns true sets mFrameDrawn and posts a single state update.
 */
package com.welletec.android.library.viewmanager;

import android.opengl.GLSurfaceView;

import com.welletec.android.library.FatApp;
import com.welletec.android.library.FatAppActivity;
import com.welletec.android.library.Gateway;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GLRenderer implements GLSurfaceView.Renderer
{
	private FatAppActivity activity = Gateway.getActivity();
	private int[] contextVersion;

	public GLRenderer(int[] contextVersion) {
		this.contextVersion = contextVersion;
	}

	@Override
	public final void onDrawFrame(GL10 gl) {
		// Dispatch input events on this thread
		activity.mInputQueue.dispatchPending();
		
		FatApp.FlushRenderThreadQueue();

		// call native render and test for first render
		if (Gateway.onRenderDrawFrame() && !activity.mFrameDrawn) {
			activity.mFrameDrawn = true;
			FatApp.gMainThreadHandler.postStateUpdate();
		}
		
		// Tell main thread to run any per-frame callbacks
		FatApp.gMainThreadHandler.postFrameUpdate();
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		// contextVersion[0] is the value ContextFactory wrote into the array that GLView shares
		// with both objects.
		Gateway.onRenderSurfaceChanged(width, height, contextVersion[0]);
		activity.mInputQueue.frameIndex = 0;
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Gateway.onRenderSurfaceCreated();
	}
}
