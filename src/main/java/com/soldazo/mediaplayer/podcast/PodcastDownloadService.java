/*
 * Android service that downloads queued urls one at a time. Clients bind and drive it through
 * ServiceStub, and control runs through ServiceHandler: START polls the next url, runs a
 * PodcastDownloadTask writing to OutPath plus the url's last path segment, and takes a partial
 * wake lock. The shared DownloadProgress holds progress, and its onDownloadComplete clears
 * isDownloading and calls Start to chain the next url. With nothing downloading and no client
 * bound, mDelayedStopHandler stops the service, either one minute after onStartCommand or at once
 * when Start finds the queue empty.
 */
package com.soldazo.mediaplayer.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class PodcastDownloadService extends Service 
{
	
	public final static String URL = "url";
	public final static String OUTDIR = "outdir";
	
	// Constants for the state of a url
	public final static int DOWNLOADING = 1;
	public final static int WAITING = 2;
	public final static int NOTQUEUED = 3;
	/**
	 * Message codes for ServiceHandler only, separate from the public status values above.
	 */
	private final static int START = 1;
	private final static int CANCEL = 2; 

	private final static int IDLE_DELAY = 60000;
	
    private String OutPath;
    private String DownloadingUrl;
    
    Queue <String> UrlQ;  
    
    private int mServiceStartId = -1;
    private boolean mServiceInUse = false;
    private boolean isDownloading = false;
    private PowerManager.WakeLock mWakeLock;
    private DownloadProgress prog;
    
    private PodcastDownloadTask task;
    
    private Handler ServiceHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
        {
    		switch (msg.what)
    		{
    			case START:
    				// A START arriving while a download runs is dropped; the next url is picked up
    				// when onDownloadComplete calls Start.
    				if (!isDownloading && !UrlQ.isEmpty())
    				{
    					DownloadingUrl = UrlQ.poll();
    					// getFilename is appended directly, so a url ending in /ep/file.mp3 is
    					// written to OutPath followed by file.mp3 and OutPath needs its own
    					// trailing separator.
    					String outfile = OutPath + getFilename(DownloadingUrl);
    					task = new PodcastDownloadTask(outfile,prog);
    					task.execute(DownloadingUrl);
    					isDownloading = true;
    					// The lock is not reference counted, so acquiring once per download and
    					// releasing once when the queue ends is enough.
    					mWakeLock.acquire();
    				}
    			break;
    			case CANCEL:
    				// if not downloading then ALL well and good  
    				if (isDownloading)
    				{
        				task.cancel(true);
        				isDownloading = false;
        				DownloadingUrl = "";
        				// After a cancel the next queued url starts at once; only an empty queue
        				// releases the wake lock.
        				if(!UrlQ.isEmpty())
        					ServiceHandler.sendEmptyMessage(START);
        				else
        					mWakeLock.release();
    				}
    			break;
    		}
        }
    };
    
    private Handler mDelayedStopHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) 
		{
			// Check again to make sure nothing is downloading right now
			if (!isDownloading && !mServiceInUse)
			{
				stopSelf(mServiceStartId);
				return;
			}
		}
	};
    
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        UrlQ = new LinkedList<String>();
        prog = new DownloadProgress();
        // Initialize the wake lock 
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Without reference counting a single release frees the lock however many times acquire
        // ran.
        mWakeLock.setReferenceCounted(false);
    }
    
    @Override
    public void onDestroy() 
    {
    	
        // Make sure there are no more callbacks on any Handler
        ServiceHandler.removeCallbacksAndMessages(null);
        // Cleared so no START or stop check runs against a destroyed service.
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        // Release the wake lock
        mWakeLock.release();
        
        // Call the parent
        super.onDestroy();
    }
    
    @Override
    public void onRebind(Intent intent) 
    {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        super.onRebind(intent);
    }
    
	private String getFilename(String url)
	{
		String filename = "";
		int pos = url.lastIndexOf('/');
		// A url with no slash, or only one at index 0, gives an empty file name.
		if (pos > 0) filename = url.substring(pos+1);
		return filename;
	}
	
    @Override
    public IBinder onBind(Intent intent) 
    {
    	mDelayedStopHandler.removeCallbacksAndMessages(null);
    	mServiceInUse = true;
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) 
    {
    	mServiceInUse = false;
        return super.onUnbind(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    { 
    	mServiceStartId = startId;
    	
    	mDelayedStopHandler.removeCallbacksAndMessages(null);
    	// The output directory comes from the start intent; setDownloadPath can replace it later
    	// through the binder.
    	OutPath = intent.getStringExtra(OUTDIR);
    	
    	mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        // Earlier pending checks are removed first, so only one stop check is pending, one
        // IDLE_DELAY after the latest start.
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        
    	// Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }
    
    public void setDownloadPath(String path)
    {
    	OutPath = path;
    }
    
    public void Add(String url)
    {
    	UrlQ.add(url);
    }

    public void Start()
    {
    	// if already downloading just return
    	// downloadtask.execute is called by the complete method 
    	if (!isDownloading)
    	{
	    	if (!UrlQ.isEmpty())
	    		ServiceHandler.sendEmptyMessage(START);
	    	else
	    	{
	    		// the queue is done, so the CPU may sleep again
	    		mWakeLock.release();
	    		// An immediate stop check, which stops the service only when no client is bound.
	    		mDelayedStopHandler.sendEmptyMessage(0);
	    	}
    	}
    }
    
    public void Cancel(String url)
    {
    	// if the url param is the DownloadingUrl then cancel task
    	if (DownloadingUrl != null && DownloadingUrl.equals(url))
    	{
    		// Progress is reset at once, before the handler processes the CANCEL message.
    		prog.setProgress(0);
    		ServiceHandler.sendEmptyMessage(CANCEL);
    	}
    	else
    	{
    		// delete the item from the queue
    		if(!UrlQ.isEmpty())
    			UrlQ.remove(url);
    	}
    }
	
    public int getprogress()
    {
    	if (isDownloading)
    		return prog.getProgress();
    	else
    		return 0;
    }
    
    public String getDownloadingUrl()
    {
    	return DownloadingUrl;
    }
    
    public int getStatus(String url)
    {
    	int status = 0;
    	// DOWNLOADING is reported only while a task runs; a queued url gives WAITING, any other
    	// NOTQUEUED.
    	if (isDownloading && DownloadingUrl.equals(url))
    			status = DOWNLOADING;
    	else if(!UrlQ.isEmpty() && UrlQ.contains(url))
    		status = WAITING;
    	else 
    		status = NOTQUEUED;
    	return status;
    }
    
    /**
     * An inner class, so onDownloadComplete can change the service's isDownloading flag and call
     * its Start.
     */
    public class DownloadProgress  
	{
	    private int progress;
	    private String url;
	    
	    public void setProgress(int value)
	    {
	    	progress = value;
	    }
	     
	    public int getProgress()
	    {
	    	return progress;
	    }
	    public void onDownloadComplete()
	    {
	    	isDownloading = false;
	    	Start();
	    }
	    
	    public void setUrl(String _url)
	    {
	    	url = _url;
	    }
	    
	    public String getUrl()
	    {
	    	return url;
	    }
	}
	
	private final IBinder mBinder = new ServiceStub(this);
    /**
     * Holds the service through a WeakReference so the binder does not keep it alive; each call
     * dereferences get(), which returns null once the service has been collected.
     */
    static class ServiceStub extends IPodcastDownloadService.Stub
    {
    	WeakReference<PodcastDownloadService> mService;
    	ServiceStub(PodcastDownloadService service)
    	{
    		mService = new WeakReference<PodcastDownloadService>(service);
    	}
    	
		@Override
		public void add(String url) throws RemoteException 
		{
			mService.get().Add(url);
        }

		@Override
		public void start() throws RemoteException 
		{
			mService.get().Start();
		}

		@Override
		public void cancel(String url) throws RemoteException 
		{
			mService.get().Cancel(url);
		}

		@Override
		public int getProgress() throws RemoteException 
		{
			return mService.get().getprogress();
		}
		
		@Override
		public String getDownloadingUrl() throws RemoteException 
		{
			return mService.get().getDownloadingUrl();
		}

		@Override
		public int getStatus(String url) throws RemoteException 
		{
			return mService.get().getStatus(url);
		}

		@Override
		public void setDownloadPath(String path) throws RemoteException 
		{
			mService.get().setDownloadPath(path);
		}
    }
}
