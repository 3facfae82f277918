package com.welletec.android.library;

//This class is responsible for brokering the commands and communication 
//between the native code and the Activity to which the game is currently 
//tethered. When the native code requires access to the java layer, or
//indeed the Activity itself, such requests are made into this class. 
//This class will marshal the task to the currently linked Activity.
public class Gateway
{

	/**
	 * Holds the single attached activity that native requests are routed to.
	 */
	private static ActivityMessenger activityHolder = new ActivityMessenger();

	static public void queueRenderTask(Runnable task) {
		activityHolder.postMessage(task);
	}
	
	static public void queueMainThreadTask(Runnable task) {
		activityHolder.postMessageDelayed(task);
	}
	
	//Wrapper for the activity link retrieval. 
	static public FatAppActivity getActivity() {
		return activityHolder.getActivity();
	}
	
	//Wrapper for the activity link marshal. 
	static public void setActivity(FatAppActivity activity) {
		activityHolder.attachActivity(activity);
	}

	static public void activityCreate()
	{
		// Must follow setActivity, since it passes the currently attached activity; a null is
		// passed if none is attached.
		nativeActivityCreate(NativeGateway.class, activityHolder.getActivity());
	}
	
	static public void activityDestroy()
	{
		// Native code is told first, while the activity is still attached, and only then is the
		// link dropped.
		nativeActivityDestroy();
		activityHolder.detachActivity();
	}
	
	
	//native functions for each input
	static native void mainThreadUpdate();

	public static native void mainThreadPauseResume(boolean resumed, boolean atRisk);
	public static native void inputResponseToAskForReview(int positive);
	
	public static native void inputAccelerometerUpdate(float x, float y, float z);
	public static native void inputTouchEvent(float duration, int action, float x, float y);
	public static native void inputBackButtonPress(float duration);
	public static native void inputOptionsButtonPress(float duration);
	public static native void inputDeviceOrientationChange(int orientation);
	
	public static native boolean onRenderDrawFrame();
	public static native void onRenderSurfaceCreated();
	public static native void onRenderSurfaceChanged(int width, int height, int deviceOrientation);
	
	private static native void nativeActivityCreate(Class nativeGatewayClass, Object activity);
	private static native void nativeActivityDestroy();
}
