/*
 * Loads the native libraries, sets up process-wide services once, and forwards activity lifecycle,
 * preference and analytics calls between Java and native code. The activity must call
 * onActivityCreate first: it runs initialise once, which fills the static globals and passes
 * device and build details to bindNativeCode. The other static methods rely on those globals being
 * set. Main-thread work goes through gMainThreadQueue and MainThreadHandler messages.
 * Render-thread work goes through gRenderThreadQueue and gRenderThreadTaskList, which
 * FlushRenderThreadQueue drains.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welletec.android.library.audioresource.ResourceManager;
import ly.count.android.api.Countly;
import unnamed.OmnitureTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FatApp {

	static {
		// Static initialisers run in source order, so both libraries are loaded before gInstance
		// exists and before any native method here can be called.
		System.loadLibrary("gnustl_shared");
	    System.loadLibrary("FatApp");
	}
	
	/**
	 * The single instance used by the activity; its constructor only clears the init flags, and
	 * the real setup happens in initialise on the first onActivityCreate.
	 */
	static public FatApp gInstance = new FatApp(); 

    public static ResourceAccess gResourceAccess;
    public static AppState gAppState;
    
    public static ResourceManager gAudioManager;
    
    public static SharedPreferences gPrefs;
    public static SharedPreferences.Editor gPrefsEditor;
    
    public static Thread gMainThread;
    public static MainThreadHandler gMainThreadHandler;
    
    /**
     * Drained only when MainThreadHandler handles MSG_QUEUE_UPDATE, so an added task waits until a
     * queue update is posted.
     */
    public static ConcurrentLinkedQueue<Runnable> gMainThreadQueue = new ConcurrentLinkedQueue<Runnable>();
    public static ConcurrentLinkedQueue<Runnable> gRenderThreadQueue = new ConcurrentLinkedQueue<Runnable>();
    
    // Tasks run on the render thread every time FlushRenderThreadQueue is called,
    // after the one-off tasks in gRenderThreadQueue.
    static ArrayList<Runnable> gRenderThreadTaskList = new ArrayList<Runnable>();

    /**
     * Incremented by newSession on every activity creation, starting from 0.
     */
    static int gSessionSerialNumber;
    
    static String gProductName;
    static String gBuildID;
    static String gFlurryIdentifier;
    
    /**
     * Set by onActivityCreate and cleared by onActivityDestroy; the handler skips frame and state
     * work while it is null.
     */
    FatAppActivity mActivity;
    
    private static CountlyWrapper gCountlyWrapper;
    
    /**
     * mAttemptedInitialise stops initialise from running twice even when the first attempt
     * returned false; mInitialised keeps that first result for later activities.
     */
    private boolean mInitialised;
    private boolean mAttemptedInitialise;
    
    private FatApp() {
    	mInitialised = false;
    	mAttemptedInitialise = false;
    }
    
    /**
     * Must run on the main thread, because the thread and handler captured here become the targets
     * for main-thread work. Preferences are set up first because the user ID lookup below reads
     * them.
     */
    private boolean initialise(Activity activity) {
    	
    	int build;
    	
    	gMainThread = Thread.currentThread();
    	gMainThreadHandler = new MainThreadHandler();
    	
    	gPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
		gPrefsEditor = gPrefs.edit();

		gAppState = new AppState();
		
		gAudioManager = new ResourceManager();
		
		DownloadManager downloadManager = new DownloadManager();

		gResourceAccess = new ResourceAccess(activity.getResources().getAssets());
		
		// get an instance of the facebook manager
		FacebookManager facebookManager = FacebookManager.getInstance();
		
		// get some interesting bits of information about the 
		// environment in which we are running.
		String packageName = activity.getPackageName();
		Resources r = activity.getResources();

		gProductName = "";
		{
			// A resource ID of 0 means the name is missing, so a placeholder is used instead.
			int idx = r.getIdentifier("app_name", "string", packageName);
			gProductName = idx == 0 ? "??" : r.getString(idx);
		}
		
		String packageVersion = "";
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(packageName, 0);
			packageVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		gBuildID = "";
		int perforceIdx = r.getIdentifier("Perforce_Number", "string", packageName);
		int svnIdx = r.getIdentifier("SVN_Number", "string", packageName);
		// Each missing build resource gets a placeholder, so the build ID string is always formed.
		String perforceID = perforceIdx == 0 ? "P-?????" : r.getString(perforceIdx);
		String svnID = svnIdx == 0 ? "S-?????" : r.getString(svnIdx);
		
		try {
			// Strips the prefix to get the numeric build, e.g. "P-12345" gives 12345. The
			// placeholder leaves "?????", which fails to parse, so build becomes 0.
			build = Integer.parseInt(perforceID.replaceAll("P-", ""));
		} catch (NumberFormatException aInvalidFormat) {
			aInvalidFormat.printStackTrace();
			build = 0;
		}
		
		gBuildID = "Ver " + perforceID + " " + svnID;

		// Generated only when absent and committed at once, so later launches read back the same
		// random ID.
		String uniqueUserID = GetPrefString("UniqueUserID");
		if(uniqueUserID == null) {
    		uniqueUserID = UUID.randomUUID().toString();
		
	    	SetPrefString("UniqueUserID", uniqueUserID);
	    	CommitPrefs();
		}

		// A null identifier switches off the Flurry session calls in onActivityCreate and
		// onActivityDestroy.
		gFlurryIdentifier = getFlurryIdentifier();
		gCountlyWrapper = new CountlyWrapper(getCountlyIdentifier());
		
		boolean initialised = bindNativeCode
		(Build.VERSION.SDK_INT, 
		 Build.MODEL, 
		 gProductName,
		 gBuildID,
		 packageVersion,
		 uniqueUserID,
		 build,
		 downloadManager,
		 gResourceAccess, 
		 facebookManager);
		
		return initialised;
    }
    
    private static native boolean bindNativeCode(int sdkVersion,
    		String deviceModel,
    		String productName,
    		String buildID, 
    		String packageVersion,
    		String uniqueUserID,
    		int build,
    		Object downloadManager,
    		Object resourceAccess, 
    		Object facebookManager);

    public static Object getResourceManager() {
    	return gResourceAccess;
    }
    
    private static native String getFlurryIdentifier();
    private static native String getCountlyIdentifier();
    
    public static boolean ContainsPref(String key) {
    	return gPrefs.contains(key);
    }
    public static boolean GetPrefBool(String key) {
    	return gPrefs.getBoolean(key, false);
    }
    public static int GetPrefInteger(String key) {
    	return gPrefs.getInt(key, 0);
    }
    public static double GetPrefDouble(String key) {
    	// Doubles are stored as their raw 64-bit pattern in a long; a missing key gives bits 0,
    	// which decodes to 0.0.
    	return Double.longBitsToDouble(gPrefs.getLong(key, 0));
    }
    public static String GetPrefString(String key) {
    	// Null when the key is absent, which initialise uses to detect a first launch.
    	return gPrefs.getString(key, null);
    }
    /**
     * Setters only stage changes in the shared editor; nothing is saved, or seen by the getters,
     * until CommitPrefs.
     */
    public static void SetPrefBool(String key, boolean value) {
    	gPrefsEditor.putBoolean(key, value);
    }
    public static void SetPrefInteger(String key, int value) {
    	gPrefsEditor.putInt(key, value);
    }
    public static void SetPrefDouble(String key, double value) {
    	gPrefsEditor.putLong(key, Double.doubleToRawLongBits(value));
    }
    public static void SetPrefString(String key, String value) {
    	gPrefsEditor.putString(key, value);
    }
    public static void RemovePref(String key) {
    	gPrefsEditor.remove(key);
    }
    public static void CommitPrefs() {
    	// Commits synchronously, then starts a fresh editor so later writes go into a new batch.
    	gPrefsEditor.commit();
    	gPrefsEditor = gPrefs.edit();
    }

    /**
     * Replaces any earlier tracker. If construction throws, the failure is logged and the previous
     * tracker stays in place.
     */
    public static void OmnitureInit(String account, String visitor, boolean ssl) {
    	try {
    		gAppMes = new OmnitureTracker(Gateway.getActivity().getApplication());
    		gAppMes.account = account;
    		gAppMes.visitor = visitor;
    		gAppMes.currencyCode = "USD";
    		gAppMes.trackingServer = "metrics.stats.example";
    		gAppMes.secureTrackingServer = "smetrics.stats.example";
    		gAppMes.ssl = ssl;
    	} catch (Exception ex) {
    		Log.e("Omniture", "Failed to setup");
    	}
    }
    
    public static void OmnitureShutdown() {
    	gAppMes = null;
    }
    
    /**
     * Joins and re-splits on ':', so category must itself hold a colon to give the three parts
     * indexed below. E.g. "menu:main" and "play" give section "main", contentPath "main:play",
     * category "menu", categoryPath "menu:main" and eventString "menu|main|play". With fewer parts
     * the indexing throws and the catch only logs it.
     */
    public static void OmnitureTrack(String category, String page) {
    	try {
    		if (gAppMes != null) {
        		String args2JoinTogether = category + ":" + page;
        		String[] parts = args2JoinTogether.split(":");  

        	    gAppMes.pageEvent = "event1";
        	    gAppMes.pageName = args2JoinTogether;
        	    gAppMes.section = parts[1];
        	    gAppMes.contentPath = parts[1] + ":" + parts[2];

        	    gAppMes.deviceManufacturer = android.os.Build.MANUFACTURER;
        	    gAppMes.deviceModel = android.os.Build.MODEL;
        	    gAppMes.deviceId = "";
        	    gAppMes.appType = "app"; 
        		
        	    gAppMes.category = parts[0];
        	    gAppMes.categoryPath = parts[0] + ":" + parts[1];
        	    gAppMes.pageNameVar = "D=pageName";
        	    gAppMes.channelVar = "D=ch";
        	    gAppMes.c5Var = "D=c5";
        	    gAppMes.c6Var = "D=c6";
        	    gAppMes.c17Var = "D=c17";
        	    gAppMes.c18Var = "D=c18";
        	    gAppMes.c22Var = "D=c22";

        	    gAppMes.eventString = args2JoinTogether.replace(":", "|");
        	    
        	    gAppMes.buildRequest();
        	    gAppMes.sendRequest();
    		}
    	} catch (Exception ex) {
    		Log.e("Omniture", "failed to track");
    	}
    }
    
    /**
     * Uses the same tracker as OmnitureTrack, so page fields set by an earlier track call remain
     * set on it when this request is built.
     */
    public static void OmnitureTrackLink(String link, String type, String name) {
    	try {
    		if (gAppMes != null) {
        	    gAppMes.linkName = name;
        	    gAppMes.linkType = type;
        	    gAppMes.linkUrl = link;
    		
        	    gAppMes.buildRequest();
        	    gAppMes.sendRequest();
    		}
    	} catch (Exception ex) {
    		Log.e("Omniture", "failed to track link");
    	}
    }

    /**
     * Null until OmnitureInit succeeds and again after OmnitureShutdown; both tracking calls do
     * nothing while it is null.
     */
    private static OmnitureTracker gAppMes;
    
    public static void CountlySetServer(String aServerURL) {
    	gCountlyWrapper.setServer(gInstance.mActivity, aServerURL);
    }
    
    public static void CountlyLogEvent(String key, String[] values, int count, double sum) {
    	Map<String, String> segmentation = new HashMap<String, String>();
    	// values holds key/value pairs; stop at the first empty entry
    	for(int i=0; i<values.length && i+1 < values.length ; i+=2) {
        	if (values[i].length() == 0 || values[i+1].length() == 0) {
        		break;
        	} else {
        		segmentation.put(values[i], values[i+1]);
        	}
    	}
        // Reads enabled while holding the wrapper's lock, so the event is recorded only when
        // Countly is enabled at that moment.
        synchronized(gCountlyWrapper) {
        	if (gCountlyWrapper.enabled) {
        		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
        	}
        }
    }
    
    public static void FlurryLogEvent(String key, String[] values, boolean timed) {
    	Map<String, String> params = new HashMap<String,String>();
    	// values holds key/value pairs; stop at the first empty entry
		for(int i=0; i<values.length && i+1 < values.length ; i+=2) {
	    	if (values[i].length() == 0 || values[i+1].length() == 0) {
	    		break;
	    	} else {
	    		params.put(values[i], values[i+1]);
	    	}
		}
		// A timed event stays open until FlurryEndTimedEvent is called with the same key.
		FlurryAgent.logEvent(key, params, timed);
    }
    
    public static void FlurryEndTimedEvent(String key, String[] values) {
    	FlurryAgent.endTimedEvent(key);
    }
    
    public static void FlushRenderThreadQueue() {
    	
    	// Polls until empty, so a task that queues another task during this loop also gets it run
    	// in this flush.
    	for (;;) {
    		Runnable f = gRenderThreadQueue.poll();
    		if (f == null) break;
    		f.run();
    	};
    	
    	// The tasks run over a copy, so a task may call add or removePreRenderTask from inside run;
    	// the change counts from the next flush.
    	synchronized(gRenderThreadTaskList) {
	    	Iterator<Runnable> i = new ArrayList<Runnable>(gRenderThreadTaskList).iterator();
	    	while (i.hasNext()) {
	    		i.next().run();
	    	}
    	}
    }
    
    
    
    public void newSession() {
    	++gSessionSerialNumber;
    }
    
    
    
    public boolean onActivityCreate(FatAppActivity activity) {
    	// Initialisation is attempted only on the first creation in the process; later activities
    	// get the stored result.
    	if (!mAttemptedInitialise) {
    		mInitialised = initialise(activity);
    		mAttemptedInitialise = true;
    	}
    	mActivity = activity;
    	newSession();
        if(gFlurryIdentifier != null)
        {
        	FlurryAgent.onStartSession(activity, gFlurryIdentifier);
            FlurryAgent.a();
        }
    	gCountlyWrapper.activityCreate(activity);
    	return mInitialised;
    }
    
    /**
     * Ends the Flurry session only under the same non-null check that started it. Clearing
     * mActivity afterwards stops the handler from calling into this activity.
     */
    public void onActivityDestroy(FatAppActivity activity) {
        if(gFlurryIdentifier != null)
            FlurryAgent.onEndSession(activity);	
        gCountlyWrapper.activityDestroy();
        mActivity = null;
    }
    
    public void onActivityStart(FatAppActivity activity) {
        gCountlyWrapper.activityStart();
    }
    
    public void onActivityStop(FatAppActivity activity) {
        gCountlyWrapper.activityStop();
    }
    
    /**
     * mAudioReady must be true before interpretActivityState resumes audio.
     */
    public class AppState {

    	public boolean mAudioReady;
    	
    	public AppState() {
    		mAudioReady = false;
    	}
    	
    }
    
    /**
     * Coalesces posts into at most one pending message per kind. Each flag is set when a message
     * is sent and cleared when it is handled, so repeated posts before handling are dropped, while
     * a post made during handling queues a fresh message.
     */
    public class MainThreadHandler implements Handler.Callback
    {
    	private Handler mHandler;
    	
    	private boolean mFrameUpdate;
    	private boolean mQueueUpdate;
    	private boolean mStateUpdate;
    	private boolean mAudioProcessUpdate;
    	private boolean mAudioReadinessUpdate;

    	public final int MSG_FRAME_UPDATE = 1;
    	public final int MSG_QUEUE_UPDATE = 2;
    	public final int MSG_STATE_UPDATE = 3;
    	public final int MSG_AUDIO_PROCESS_UPDATE = 4;
    	public final int MSG_AUDIO_READINESS_UPDATE = 5;
    	
    	public MainThreadHandler() {
    		
    		// A Handler built without a Looper uses the constructing thread's, so every message
    		// here runs on the thread that ran initialise.
    		mHandler = new Handler(this);
    		
    		mFrameUpdate = false;
    		mQueueUpdate = false;
    		mStateUpdate = false;
    		mAudioProcessUpdate = false;
    		mAudioReadinessUpdate = false;
    	}
    	
    	public void postFrameUpdate() {
    		if (!mFrameUpdate) {
    			mFrameUpdate = true;
    			mHandler.sendEmptyMessage(MSG_FRAME_UPDATE);
    		}
    	}
    	
    	public void postQueueUpdate() {
    		if (!mQueueUpdate) {
    			mQueueUpdate = true;
    			mHandler.sendEmptyMessage(MSG_QUEUE_UPDATE);
    		}
    	}
    	
    	public void postStateUpdate() {
    		if (!mStateUpdate) {
    			mStateUpdate = true;
    			mHandler.sendEmptyMessage(MSG_STATE_UPDATE);
    		}
    	}
    	
    	public void postAudioProcessUpdate() {
    		if (!mAudioProcessUpdate) {
    			mAudioProcessUpdate = true;
    			mHandler.sendEmptyMessage(MSG_AUDIO_PROCESS_UPDATE);
    		}
    	}

    	public void postAudioReadinessUpdate() {
    		if (!mAudioReadinessUpdate) {
    			mAudioReadinessUpdate = true;
    			mHandler.sendEmptyMessage(MSG_AUDIO_READINESS_UPDATE);
    		}
    	}
    	
    	/**
    	 * An added task runs on every FlushRenderThreadQueue until it is removed; the lock is the
    	 * same one held while the list is copied there.
    	 */
    	public void addPreRenderTask(Runnable task) {
    		synchronized(FatApp.gRenderThreadTaskList) {
    			FatApp.gRenderThreadTaskList.add(task);
    		}
    	}
    	
    	/**
    	 * ArrayList.remove drops only the first match, so a task added twice runs twice per flush
    	 * and needs two removals.
    	 */
    	public void removePreRenderTask(Runnable task) {
    		synchronized(FatApp.gRenderThreadTaskList) {
    			FatApp.gRenderThreadTaskList.remove(task);
    		}
    	}
    	
    	
    	/**
    	 * Returning false lets the Handler run its own handleMessage too, which does nothing for a
    	 * plain Handler.
    	 */
    	@Override
    	public boolean handleMessage(Message msg) {
    	    
    		switch (msg.what) {
    		case MSG_FRAME_UPDATE:
    			mFrameUpdate = false;
    			// see if application is ready to receive calls, and if so, use
    			// any chance opportunity this affords as a chance to call the 
    			// the native mainThreadUpdate entry point.
    			if (mActivity != null) {
    		    	mActivity.performMainThreadUpdate();
    			}
    			break;
    		case MSG_QUEUE_UPDATE:
    			mQueueUpdate = false;
    			for (;;) {
    				Runnable r = FatApp.gMainThreadQueue.poll();
    				if (r == null) {
    					break;
    				}
    				r.run();
    			};
    			break;
    		case MSG_STATE_UPDATE:
    			mStateUpdate = false;
    			// see if application is ready to receive calls, and if so, use
    			// any chance opportunity this affords as a chance to collect up
    			// application state and interpret it in conjunction with Activity
    			// state which will then result in the application's state being 
    			// changed.
    			if (mActivity != null) {
    				mActivity.interpretActivityState();
    			}
    			break;
    		case MSG_AUDIO_PROCESS_UPDATE:
    			mAudioProcessUpdate = false;
    			FatApp.gAudioManager.processPending();
    			break;
    		case MSG_AUDIO_READINESS_UPDATE:
    			mAudioReadinessUpdate = false;
    			FatApp.gAudioManager.updateReadiness();
    			break;
    		}
    		
    		return false;
    	}

    }
    
}
