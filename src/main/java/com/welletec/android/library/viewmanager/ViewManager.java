package com.welletec.android.library.viewmanager;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import com.welletec.android.library.FatAppActivity;
import com.welletec.android.library.Gateway;

import java.util.ArrayList;

/**
 * Manages the creation of the main OpenGL view and handles related UI
 * operations like cover screen management.
 */
public final class ViewManager
	extends RelativeLayout
{
	/**
	 * Used internally to track the current device orientation, so that cover
	 * screens can rotate and scale accordingly.
	 */
	private int orientation;
	/**
	 * A reference to the glView that's currently added to the view hierarchy, or
	 * null if it hasn't been created yet.
	 */
	private GLView glView;
	/**
	 * The cover screen provider used by showCover and hideCover.
	 */
	private DefaultCoverProvider coverProvider;
	/**
	 * The current active cover screen, if any.
	 */
	CoverView cover;
	/**
	 * Read by loadCover and by DefaultCoverProvider on every show.
	 */
	public CoverSource coverSpec;
	/**
	 * A SplashHider acts only if this still equals the value captured when it was posted.
	 */
	int coverToken = 0;
	/*
	 * A list of callbacks to be run when the device orientation changes.
	 */
	public ArrayList<Runnable> renderCallbacks;

	public static CoverView createCover(CoverSource coverSpec)
	{
		FatAppActivity activity = Gateway.getActivity();
		return new CoverView(activity, coverSpec);
	}

	/**
	 * Constructor. Reads the app activity's configuration hint to take note of the
	 * initial device orientation.
	 */
	public ViewManager(Configuration config) {
		super(Gateway.getActivity());
	    this.renderCallbacks = new ArrayList<Runnable>();
	    this.coverProvider = new DefaultCoverProvider(this);
		this.orientation = config.orientation;
		this.coverSpec = new CoverSource("Default", "png");
	}

	public final void loadCover() {
		this.cover = createCover(this.coverSpec);
	}

	/**
	 * Tells the cover screen provider to display the cover, unless a splash
	 * screen is already loaded.
	 */
	public final void showCover(String s) {
		Log.i("ViewManager", "showCover");
		// Skipped while a splash cover is loaded, so the provider does not add a second cover.
		if (this.cover == null && this.coverProvider != null)
			this.coverProvider.show(s);
	}
	/**
	 * Tell the glView to pause rendering traffic to OpenGL.
	 */
	public final void pauseRendering(boolean isBackground) {
		Log.i( "ViewManager", "pauseRendering (leaving hint " + isBackground + ")" );
		if (this.glView != null) {
			// setPreserveEGLContextOnPause needs API 11. The context is kept only when the pause
			// is not going to the background.
			if (Build.VERSION.SDK_INT >= 11) {
				this.glView.setPreserveEGLContextOnPause(!isBackground);
			}
			this.glView.onPause();
		}
	}
	/**
	 * Tells the cover screen provider to take the cover off the stage.
	 */
	public final void hideCover() {
		Log.i("ViewManager", "hideCover");
		if (this.coverProvider != null)
			this.coverProvider.hide();
	}
	/**
	 * Creates the glView to fill the view area. If the activity is not resumed,
	 * the new glView is paused straight away.
	 */
	public final void createGLView() {
		if (this.glView == null) {
			this.glView = new GLView(Gateway.getActivity());
			this.glView.setHapticFeedbackEnabled(false);
			// Index 0 puts the GL view beneath any cover views.
			this.addView(glView, 0);
			// A view created while the activity is paused stays paused until resumeRendering.
			if (!Gateway.getActivity().mActivityResumed) {
				Log.i("ViewManager", "createGLView - paused");
				this.glView.onPause();
			}
		}
	}
	/**
	 * Tell the glView to resume rendering traffic to OpenGL.
	 */
	public final void resumeRendering() {
		Log.i("ViewManager", "resumeRendering");
		if (this.glView != null) {
			this.glView.onResume();
		}
	}
	/**
	 * Invalidates all splash-removal tasks that have already been posted.
	 */
	public final void incrementCoverToken() {
		this.coverToken++;
	}
	/**
	 * Shows the loaded splash screen and posts a task that hides it again.
	 */
	public final void onSplashShown() {
		if (glView != null) {
			glView.setHapticFeedbackEnabled(false);
		}
		if (this.cover != null && !this.cover.attached)
		{
			Log.i("ViewManager", "Splash screen shown");
			this.cover.show();
			// Calling incrementCoverToken before the hider runs cancels it.
			int token = this.coverToken;
			Gateway.queueMainThreadTask(new SplashHider(this, token));
		}
	}
	/**
	 * Runs the registered callbacks when the device orientation changes.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		Log.i("ViewManager", "orientation change " + newConfig.orientation);
		// Callbacks run only when the orientation actually differs from the last one seen.
		if (this.orientation != newConfig.orientation) {
			this.orientation = newConfig.orientation;
			ArrayList<Runnable> callbacks = this.renderCallbacks;
			// The size is read once, so callbacks added during the loop wait for the next change.
			int size = callbacks.size();
			for (int i = 0; i < size; ++i)
				callbacks.get(i).run();
		}
	}
}
