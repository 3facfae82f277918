/*
 * Turns lifecycle and focus callbacks into flag changes, then calls interpretActivityState to
 * reconcile those flags with what native code, audio and the view manager have already been told.
 * onCreate must run FatApp's onActivityCreate before anything else so the shared globals exist; it
 * then registers the activity with Gateway and builds the input queue and view manager. Resuming
 * happens in stages over several calls. Native code is told at once, rendering restarts once the
 * window has focus, and the cover is hidden and audio restarted once a frame is drawn. FatApp's
 * main-thread handler calls back into interpretActivityState and performMainThreadUpdate.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.Surface;

import com.welletec.android.library.viewmanager.ViewManager;

import java.util.List;

// Base Activity that binds an application's Activity to the FatApp framework.
public class FatAppActivity
extends Activity
{
	/**
	 * Image passed to showCover while rendering restarts; subclasses may change it.
	 */
	protected String mCoverName = "Default.png";
	
	protected boolean mVisible;
	public boolean mActivityResumed;
	protected boolean mWindowFocused;
	protected boolean mLeaveHint;
	protected boolean mResumeNotified;
	protected boolean mAudioResumed;
	protected boolean mRenderResumed;
	protected boolean mCoverShown;
	protected boolean mDestroyed;
	
	/**
	 * This class never sets it to true. It is cleared on pause, so after every resume the cover
	 * and audio wait for a new frame.
	 */
	public boolean mFrameDrawn;
	
	public InputQueue mInputQueue = null;
    
	public ViewManager mViewManager = null;
	
	private SensorManager mSensorMgr;

	/**
	 * Creates a new Activity with all state flags cleared.
	 */
	public FatAppActivity() {
		
		mVisible = false;
		mActivityResumed = false;
		mWindowFocused = false;
		mLeaveHint = false;
		mResumeNotified = false;
		mAudioResumed = false;
		mRenderResumed = false;
		mCoverShown = false;
		mDestroyed = false;
		
		mFrameDrawn = false;
	}
	
    // Compares application state vs activity state and makes a decision as to 
    // in what state the application should be placed.
    void interpretActivityState() {
    	
		if (mActivityResumed) {
			
			if (!mResumeNotified) {
				// The risk check runs only when native code has not yet been told of this resume.
				boolean atRisk = assessRiskToGameState();
				Gateway.mainThreadPauseResume(true, atRisk);
				mResumeNotified = true;
			}
			
			// Audio needs both a drawn frame and FatApp's ready flag; until then this step is
			// retried on each later call.
			if (!mAudioResumed) {
				if (mFrameDrawn) {
					if (FatApp.gAppState.mAudioReady) {
						FatApp.gAudioManager.notifyAudioResumed();
						mAudioResumed = true;
					}
				}
			}
			
			if (!mRenderResumed) {
				// The cover goes up before rendering resumes, and rendering waits for window
				// focus, so a resumed but unfocused activity shows only the cover.
				if (!mCoverShown) {
					// show the cover image
					mViewManager.showCover(mCoverName);
					mCoverShown = true;
				}
				if (mWindowFocused) {
					// allow the queue to propagate
					mViewManager.resumeRendering();
					mRenderResumed = true;
				}
			}
			
			// Hides the cover in the same call if a frame is already marked drawn; otherwise a
			// later call does it.
			if (mCoverShown && mFrameDrawn) {
				// hide the cover image
				mViewManager.hideCover();
				mCoverShown = false;
			}
			
		} else {
			
			// mFrameDrawn is cleared here so that the next resume keeps the cover up until a new
			// frame is drawn.
			if (mRenderResumed) {
				mViewManager.pauseRendering(mLeaveHint);
				mFrameDrawn = false;
				mRenderResumed = false;
			}
			
			// After the step above mRenderResumed is false in every case, so native code hears of
			// the pause whenever a resume had been reported; atRisk is always false on pause.
			if (mResumeNotified && !mRenderResumed) {
				Gateway.mainThreadPauseResume(false, false);
				mResumeNotified = false;
			}
			
			if (mAudioResumed) {
				FatApp.gAudioManager.notifyAudioPaused();
				mAudioResumed = false;
			}
			
		}
    	
    }
    
    // Reports whether a process known to tamper with game state is running.
    boolean assessRiskToGameState() {
    	ActivityManager tasks = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> procList = tasks.getRunningAppProcesses();
    	// Returns true on the first process whose name starts with the fixed prefix; an empty list
    	// gives false.
    	for(int i = 0; i < procList.size(); ++i) {
			ActivityManager.RunningAppProcessInfo procInfo = procList.get(i);
			String procName = procInfo.processName;
			if (procName.startsWith("idv.aqua.bulldog")) {
				return true;
			}
		}
    	
    	return false;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login answers here.
        FacebookManager.getInstance().authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	// super is not called, so the default finish does not happen; only the press time goes to
    	// native code.
    	Gateway.inputBackButtonPress(SystemClock.uptimeMillis());
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mViewManager.onConfigurationChanged(config);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int deviceOrientation = 0;
		// Landscape at ROTATION_0 or ROTATION_90 gives 3, and at ROTATION_180 or ROTATION_270
		// gives 1; e.g. landscape at ROTATION_270 gives 1. An unknown rotation in landscape leaves
		// 0.
		if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	        switch (rotation) {
	        case Surface.ROTATION_0:
	        case Surface.ROTATION_90:
	        	deviceOrientation = 3;
	            break;
	        case Surface.ROTATION_180:
	        case Surface.ROTATION_270:
	        	deviceOrientation = 1;
	            break;
	        default:
	            break;
	        }
		} else {
	        // An unknown rotation falls to default, which shares the ROTATION_0 case and gives 0;
	        // ROTATION_180 or ROTATION_270 gives 2.
	        switch (rotation) {
	        default:
	        case Surface.ROTATION_0:
	        case Surface.ROTATION_90:
	        	deviceOrientation = 0;
	            break;
	        case Surface.ROTATION_180:
	        case Surface.ROTATION_270:
	        	deviceOrientation = 2;
	            break;
	        }
		}
		mInputQueue.setRotation(deviceOrientation);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because it runs FatApp's one-time initialise, whose audio manager and
        // globals the later lifecycle calls use.
        FatApp.gInstance.onActivityCreate(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    mSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
	    mInputQueue = new InputQueue();
	    Gateway.setActivity(this);
        mViewManager = new ViewManager(getResources().getConfiguration());
        onViewManagerCreated();
        setContentView(mViewManager);
        mViewManager.loadCover();
        Gateway.activityCreate();
        // FatApp has initialised above, so the notice can read its preferences.
        AutoHapticWarning.showAutoHapticWarning(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
		// Stops rendering if it is still marked running before the billing, native and FatApp
		// teardown; Gateway detaches the activity before FatApp clears its own reference.
		if (mRenderResumed) {
			mViewManager.pauseRendering(mLeaveHint);
			mRenderResumed = false;
		}
        BillingManager.Release();
        Gateway.activityDestroy();
        FatApp.gInstance.onActivityDestroy(this);
        mDestroyed = true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Accelerometer updates stop while paused; onResume registers the listener again.
        mSensorMgr.unregisterListener(mInputQueue);
        FatApp.gAudioManager.notifyActivityPaused();
        mActivityResumed = false;
        interpretActivityState();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	Gateway.inputOptionsButtonPress(SystemClock.uptimeMillis());
    	// Returning false keeps any menu from showing; the press is only reported to native code.
    	return false;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
	    mSensorMgr.registerListener(mInputQueue, 
	    		mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
	    		SensorManager.SENSOR_DELAY_GAME);
        FatApp.gAudioManager.notifyActivityResumed();
	    mActivityResumed = true;
	    // Cleared on each resume; onUserLeaveHint sets it before a user-initiated pause, so that
	    // pauseRendering receives it.
	    mLeaveHint = false;
        interpretActivityState();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        FatApp.gInstance.onActivityStart(this);
        mVisible = true;
        mViewManager.createGLView();
        mInputQueue.setActive(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        FatApp.gInstance.onActivityStop(this);
        mInputQueue.setActive(false);
        mViewManager.incrementCoverToken();
        mVisible = false;
    }

    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	mLeaveHint = true;
    }
    
    // After the call to super.onCreate has been made a ViewManager object exists
    // and so subclasses can now perform whatever customisations they need to perform.
    protected void onViewManagerCreated() {}
    
    
	public void setDeviceOrientationFilter(int mask) {
		
		// Masks 1 to 4 pick the orientations below, with the sensor variants only from SDK 9. Any
		// other mask, e.g. 0, gives fixed portrait.
		int orientation = 
			mask == 1 
				// Landscape
				? ( 
					Build.VERSION.SDK_INT < 9
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
				) 
				: mask == 2 
					// Portrait, either way up where supported
					? (
						Build.VERSION.SDK_INT < 9
							? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					)
					: mask == 3 
						// Landscape, either way up where supported
						? (
							Build.VERSION.SDK_INT < 9
								? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
						)
						: mask == 4
							// Any orientation
							? (
								Build.VERSION.SDK_INT < 9
									? ActivityInfo.SCREEN_ORIENTATION_SENSOR
									: ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
							)
							// Portrait 
							: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		setRequestedOrientation(orientation);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus gates the rendering step in interpretActivityState, so gaining focus can complete
		// a pending resume.
		mWindowFocused = hasFocus;
		interpretActivityState();
	}
	
	
	/**
	 * Called from FatApp's handler for each frame update message while this activity is attached.
	 */
	public void performMainThreadUpdate() {
		mViewManager.onSplashShown();
		Gateway.mainThreadUpdate();
	}
	
	
}
