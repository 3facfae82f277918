package com.welletec.android.library;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

public class DownloadManager
{
    protected HandleMap mDownloads = new HandleMap();
    
    /**
     * Returns 0 for a malformed URL and otherwise the handle from mDownloads. The handle is stored
     * before the thread starts, so the worker always sees it.
     */
    public int startDownload( String urlLoc, String inCookie,String inMethod,String inContentType,String inBody )
    {
        DownloadManager$Download dl = new DownloadManager$Download(this);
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

    public void cancelDownload( int handle )
    {
        DownloadManager$Download download;
        synchronized(mDownloads)
        {
            // Removed under the lock but interrupted outside it, so the Download's own lock is
            // never taken while mDownloads is held.
            download = (DownloadManager$Download)mDownloads.remove(handle);
        }
        if ( download != null )
        {
            download.interrupt();
        }
    }
    
    /**
     * Interrupts every download without removing it from mDownloads.
     */
    public void release()
    {
        Collection downloads = mDownloads.values();
        Iterator iter = downloads.iterator();
        while ( iter.hasNext() )
        {
        	DownloadManager$Download download = (DownloadManager$Download)iter.next();
            download.interrupt();
        }        
    }

    static native void downloadCompleted(int handle, int[] sizes, byte[][] data);

    static native void downloadFailed(int handle);
}
