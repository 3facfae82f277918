/*
 * Sets up a translucent GLSurfaceView whose config chooser, context factory and renderer are fixed
 * in the constructor, and forwards every touch event to the activity's input queue.
 */
package com.welletec.android.library.viewmanager;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.welletec.android.library.FatAppActivity;
import com.welletec.android.library.InputQueue;

public class GLView extends GLSurfaceView 
{
	private final InputQueue inputQueue;

	final int contextVersion[] = new int[]{0};

	public GLView(FatAppActivity activity)
	{
		super(activity);
		inputQueue = activity.mInputQueue;
		// Set the renderer used for the view
		getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        setEGLConfigChooser(new ConfigChooser());
		setEGLContextFactory(new ContextFactory(this));
		// setRenderer must come after the chooser and factory, because GLSurfaceView rejects those
		// once a renderer is set.
		setRenderer(new GLRenderer(contextVersion));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return inputQueue.handleTouch(event);
	}
}
