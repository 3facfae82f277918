/*
 * Keeps one shared `FacebookSession` and its `FacebookAsyncRunner`, created by `initialise` from
 * an app id. `login` reuses a token and expiry saved in the activity's preferences and reports
 * success to native code, or queues a `LoginTask` on the render thread. FQL queries, action posts
 * and dialogs are built as `Bundle` parameters and handed to the runner or session with handler
 * objects. The static native methods are how state and responses reach native code.
 */
package com.welletec.android.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import unnamed.FacebookAsyncRunner;
import unnamed.FacebookSession;

public class FacebookManager
{
    public static final int LOGIN_REQUEST_CODE = 855024283;
	private static FacebookManager ms_Instance = null;
    private FacebookAsyncRunner m_AsyncRunner = null;
	FacebookSession m_Facebook = null;
	/**
	 * Set to true by `generateDialog` just before a dialog opens.
	 */
	boolean m_IsDialogShowing = false;

	private FacebookManager()
	{
	}
	
	public static FacebookManager getInstance()
	{
		if (ms_Instance==null)
		{
			ms_Instance = new FacebookManager();
		}
		return ms_Instance;
	}
	
	/**
	 * Only the first call after construction or `release` does anything. It creates the session
	 * and runner, then tries a login that may show the dialog.
	 */
	public void initialise(String appId)
	{
		if(m_Facebook == null)
        {
            m_Facebook = new FacebookSession( appId );

            // Instantiate the asynrunner object.
            m_AsyncRunner = new FacebookAsyncRunner( m_Facebook );

            login(true);
        }
    }
    
    /**
     * Preferences are read in mode 0. A stored token is applied only when it is non-null and has a
     * non-zero expiry. A stored but invalid session falls through to the dialog check.
     */
    public void login(boolean allowDialog)
    {
        SharedPreferences preferences = Gateway.getActivity().getPreferences(0);
        String token = preferences.getString("FBAccessTokenKey", null);
        long expires = preferences.getLong("FBExpirationDateKey", 0L);
        
        if((token != null) && (expires != 0))
        {
            m_Facebook.setAccessToken(token);
            m_Facebook.setAccessExpires(expires);

            if(m_Facebook.isSessionValid())
            {
                setLoggedIn();
                return;
            }
        }

        // With no valid stored session, a LoginTask that opens the login UI is queued on the
        // render thread only when allowDialog is true; with false, nothing more happens here.
        if (allowDialog)
        {
			Gateway.queueRenderTask( new LoginTask(this, allowDialog) );
        }
    }
    
    /**
     * Needs `initialise` first, since the runner is used without a null check.
     */
    public void logout()
    {
    	m_AsyncRunner.logout( Gateway.getActivity().getApplicationContext(), new LogoutRequestHandler() );
    }
    
    /**
     * Forwards activity results to the session and is ignored before `initialise`.
     */
    public void authorizeCallback( int requestCode, int resultCode, Intent data )
    {
    	if (m_Facebook != null)
        {
    		m_Facebook.authorizeCallback( requestCode, resultCode, data );
        }
    }

    /**
     * After this, `initialise` will build a fresh session.
     */
    public void release()
    {
        m_AsyncRunner = null;
        m_Facebook = null;
    }
    
    public void extendAccess()
    {
        if (m_Facebook != null)
        {
        	m_Facebook.extendAccess( Gateway.getActivity().getApplicationContext() );
        }
    }
    
    /**
     * Reads the array as key/value pairs. For example, {"a","1","b"} stores a=1 and drops the
     * unpaired "b". Pairs with a null or empty key are skipped.
     */
    private void copyParamsToBundle(Bundle params,String[] urlParams)
    {
        for ( int i = 0; i + 1 < urlParams.length; i += 2 )
        {
            String key = urlParams[ i ];
            String value = urlParams[ i + 1 ];
            if ( key != null && key.length() > 0 )
            {
                params.putString( key, value );
            }
        }
    }
    
    /**
     * Sent as a REST-style call using the `method` parameter `fql.query`.
     */
    public void sendFQLRequest( String query )
    {
    	Bundle params = new Bundle();
        params.putString( "query", query );
        params.putString( "method", "fql.query" );
        
        m_AsyncRunner.request(params, new FqlRequestHandler());
    }
	
    /**
     * The request path joins graph path and action, so "me" and "feed" give "me/feed".
     */
    public void sendActionPOSTRequest(String graphPath, String actionOption, String[] inURLSuffix)
    {
        Bundle params = new Bundle();
        copyParamsToBundle(params,inURLSuffix);
        
        m_AsyncRunner.request(graphPath+"/"+actionOption,params, "POST", new ActionPostRequestHandler() );
    }
    
    public void generateDialog(String actionPathSuffix, String[] urlParams)
    {
        Bundle params = new Bundle();
        copyParamsToBundle(params,urlParams);

        m_IsDialogShowing = true;
        m_Facebook.dialog( Gateway.getActivity(), actionPathSuffix, params, new FacebookDialogHandler(this) );
    }
    
    public boolean isDialogShowing()
    {
    	return m_IsDialogShowing;
    }

    static native void setLoggedIn();
    static native void setLoggedOut();
    static native void setBusy(boolean inBusy);
    static native void didReceiveResponse(String data);
}
