/*
 * Runs HTTP requests on background threads and passes the response bytes, or a failure, back
 * through queued result tasks. `startDownload` builds a `Download`, registers it in a `HandleMap`
 * for an integer handle and starts a thread running a `DownloadWorker`. The body is collected as
 * 1024-byte slices with their real byte counts. When the thread exits or the download is
 * interrupted, a `DownloadResultTask` is posted to the main-thread queue or the render-thread
 * queue, depending on which thread started it.
 */
package com.welletec.android.library;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DownloadManager
{
    protected HandleMap mDownloads = new HandleMap();
    
    /**
     * Returns 0 for a malformed URL without starting a thread. Null cookie, method, content type
     * or body simply leave that part of the request at its default. The handle is assigned before
     * `start()`, so it is set before the worker thread runs.
     */
    public int startDownload( String urlLoc, String inCookie,String inMethod,String inContentType,String inBody )
    {
        Download dl = new Download(this);
        try
        {
            dl.url = new URL( urlLoc );
        }
        catch ( MalformedURLException e )
        {
            e.printStackTrace();
            return 0;
        }

        dl.cookie = inCookie;
        dl.method = inMethod;
        dl.contentType = inContentType;
        dl.contentBody = inBody;

        synchronized ( mDownloads )
        {
        	dl.handle = mDownloads.add(dl);
        }

        dl.start();
        return dl.handle;
    }

    /**
     * An unknown handle does nothing; the interrupt runs outside the map lock.
     */
    public void cancelDownload( int handle )
    {
        Download download;
        synchronized(mDownloads)
        {
            download = (Download)mDownloads.remove(handle);
        }
        if ( download != null )
        {
            download.interrupt();
        }
    }
    
    /**
     * Interrupts every registered download but leaves the entries in the map.
     */
    public void release()
    {
        Collection downloads = mDownloads.values();
        Iterator iter = downloads.iterator();
        while ( iter.hasNext() )
        {
        	Download download = (Download)iter.next();
            download.interrupt();
        }        
    }

    static native void downloadCompleted(int handle, int[] sizes, byte[][] data);

    static native void downloadFailed(int handle);

    public static class Download {

    	int handle;
    	/**
    	 * Captures `FatApp.gSessionSerialNumber` at the time this download is created.
    	 */
    	int sessionNumber;
    	URL url;
    	Thread thread;

    	final DownloadManager manager;
        final static int sliceLength = 1024;
        ArrayList<Integer> mSliceSizes;
        ArrayList<byte[]> mSlices;
        String cookie;
        boolean complete;
        boolean fromMainThread;
        String method;
        String contentType;
        String contentBody;

    	public Download( final DownloadManager inMan ) {
    		manager = inMan;
        	thread = null;
        	mSliceSizes = new ArrayList<Integer>();
        	mSlices = new ArrayList<byte[]>();
        	sessionNumber = FatApp.gSessionSerialNumber;
        	complete = false;
        	fromMainThread = false;

        	method = null;
        	cookie = null;
        	contentType = null;
        	contentBody = null;

    	}

        /**
         * Posts a result only while `thread` is still set. Because `interrupt` clears it under the
         * same lock, a download posts at most one result whether it finishes or is cancelled
         * first.
         */
        final synchronized void onThreadExit() {
            if ( thread != null )
            {
                thread = null;
                postResult();
            }
        }

        /**
         * All request properties, the fixed-length mode and the method are set before the output
         * stream is requested. The body length is its UTF-8 byte count, not its character count,
         * so a single 'é' counts as 2 bytes.
         */
        final void performDownload() throws IOException {
            String userAgent = System.getProperty("http.agent");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty( "User-Agent", FatApp.gProductName+"/"+userAgent );
            if (cookie!=null) {
            	connection.setRequestProperty( "Cookie", cookie );
            }
            if (contentType!=null) {
            	connection.setRequestProperty( "Content-Type", contentType );
            }
            if (contentBody!=null) {
            	connection.setDoOutput( true );
            	long contentSize = contentBody.getBytes("UTF8").length;
            	connection.setFixedLengthStreamingMode((int)contentSize);
            }
            if (method!=null) {
            	connection.setRequestMethod(method);
            }
            if (contentBody!=null) {
            	OutputStream stream = connection.getOutputStream();
            	try
            	{
            		stream.write(contentBody.getBytes("UTF8"));
            	}
            	finally
            	{
            		stream.close();
            	}
            }

            InputStream stream = new BufferedInputStream( connection.getInputStream(), 8192 );
            try
            {
                while ( true )
                {
                    // Each read gets a fresh 1024-byte array and may fill only part of it, so the
                    // count is stored alongside. For example, a 2500-byte body might arrive as
                    // 1024, 1024 and 452, and the arrays themselves are not trimmed.
                    byte[] slice = new byte[sliceLength];
                    int read = stream.read(slice);
                    if ( read < 0 )
                        break;
                    mSliceSizes.add(Integer.valueOf(read));
                    mSlices.add(slice);
                }
            }
            finally
            {
                stream.close();
            }
        }

        /**
         * The main-thread path also posts a queue update after adding the task; the render-thread
         * path only adds it.
         */
        private void postResult() {
        	DownloadResultTask task = new DownloadResultTask(this);
            if ( fromMainThread )
            {
            	FatApp.gMainThreadQueue.add(task);
             	FatApp.gMainThreadHandler.postQueueUpdate();
            }
            else
            {
             	FatApp.gRenderThreadQueue.add(task);
            }
        }

        public synchronized boolean inProgress() {
            return thread != null;
        }

        /**
         * Clears `thread` before posting, so the worker's later `onThreadExit` posts nothing more.
         */
        public synchronized void interrupt() {
            if ( thread != null )
            {
                thread.interrupt();
                thread = null;
                postResult();
            }
        }

        public synchronized void start() {
            // Records whether the caller is the main thread; `postResult` uses this to choose the
            // result queue.
            fromMainThread = FatApp.gMainThread == Thread.currentThread();

            thread = new Thread( new DownloadWorker(this) );
            thread.start();
        }

    }
}
