/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each outgoing
 * broadcast copies the request's extras. A CANCEL intent is first handled in onStartCommand on the
 * main thread. That handler either flags the download that is running now or records the source in
 * cancelledUris for a later queued request. The volatile fields cancelled, fromUri and timestamp
 * are shared between the two threads. ProgressCallback receives progress from HttpDownloader and
 * passes the cancel flag back to it.
 */
package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    ProgressCallback callback;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by both the main thread and the worker thread, so it is volatile to make each write
	 * visible to the other thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Source of the request being handled now; onStartCommand compares it with the source named in
	 * a cancel.
	 */
	private volatile String fromUri;

	/**
	 * Timestamp of the current request, or 0 when none was given; a value of 0 matches any cancel.
	 */
	private volatile long timestamp;

	/** Sources of queued downloads that a cancel reached before they started. */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Returns the target file, or null if an IOException occurred; other exceptions, such as an
	 * undeterminable filename, propagate to the caller.
	 */
	private File download(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		
		if(fromUri == null || toUri == null) {
			return null;
		}
		
		File toFile = new File(toUri);
		// When the target is a directory, the file name is guessed from the source URL and the
		// file is placed inside that directory.
		if(toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		
		// An existing file is returned unchanged, so no DOWNLOADING broadcast is sent;
		// onHandleIntent then reports it as DOWNLOADED.
		if(!overwrite && toFile.exists()) {
			return toFile;
		}
		
		WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try {
			if(wifiLock != null) {
				// With reference counting off, one release in the finally block frees the lock
				// however the download ends.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					// Proceed without the lock if acquiring it is unsupported.
					e.printStackTrace();
				}
			}
			
			toUri = toFile.getAbsolutePath();
			
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(originalIntent != null) {
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			downloadingIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", toUri);
			broadcastManager.sendBroadcast(downloadingIntent);
			// Kept in a field so that onStartCommand and onDestroy can set the callback's cancel
			// flag during the transfer.
			callback = new ProgressCallback(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
			// A null result keeps onHandleIntent from also sending DOWNLOADED.
			toFile = null;
		} finally {
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return toFile;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// Also flags any transfer still running, so the worker reports CANCELLED instead of
		// DOWNLOADED.
		cancelled = true;
        if(callback != null) {
            callback.cancelled = true;
        }
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand acted on a cancel; the downloads queued before it have been handled since.
		if("com.mivorio.dev914781.app1048481.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.remove(intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI"));
			return;
		}
		// Reset for each request so that a cancel aimed at an earlier download does not carry
		// over.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev914781.app1048481.extra.TIMESTAMP", 0);
		// A cancel that arrived while this request was still queued takes effect here, and the
		// entry is consumed.
		if(cancelledUris.remove(fromUri)) {
			cancelled = true;
		}
		String toUri = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev914781.app1048481.extra.UNACCEPTABLE_MIME_TYPES");
		// Unless the caller sets this extra, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.extra.OVERWRITE", true);
		
		if(fromUri == null || toUri == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			// A request that was cancelled before it started is never downloaded.
			File toFile = cancelled ? null : download(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked again after download returns, because a cancel can arrive during the
			// transfer.
			if(cancelled) {
				broadcastCancelled(fromUri, intent);
			} else {
				if(toFile != null) {
					String downloadedFrom = fromUri;
					String downloadedTo = toFile.getAbsolutePath();
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {
						downloadedIntent.putExtras(intent.getExtras());
					}
					downloadedIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", downloadedFrom);
					downloadedIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", downloadedTo);
					broadcastManager.sendBroadcast(downloadedIntent);
				}
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals("com.mivorio.dev914781.app1048481.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev914781.app1048481.extra.TIMESTAMP", 0);

				// A cancel matches unless both timestamps are set and the cancel's is older; for
				// example, a cancel stamped 900 against a running download stamped 1000 does not
				// match.
				boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

				// A cancel with no source stops whatever download is running now; a matching
				// source stops it only when the timestamps also match.
				if(fromUri == null || ((fromUri.length() > 0 && fromUri.equals(this.fromUri)) && timestampMatch)) {
					cancelled = true;
                    if(callback != null) {
                        callback.cancelled = true;
                    }
					// The worker reports CANCELLED once the download stops.
				} else if(fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
					cancelledUris.add(fromUri);
				}
			}
		}
		
		// Also queues CANCEL intents, so onHandleIntent later clears any leftover cancelledUris
		// entry for that source.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressCallback implements HttpDownloader.ProgressListener {
		private String fromUri;
		volatile boolean cancelled;
		private Intent intent;
		private long totalBytes;

		ProgressCallback(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getUpdateInterval() {
			// Reports every 5% of the total, but no less often than every 2097152 units; a total
			// of 100 MiB gives 5 MiB, while a total of 10 MiB, or 0 before setTotalBytes is
			// called, gives 2 MiB.
			return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024 /*2MB*/);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if(!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}

			// Hands the cancel flag back to HttpDownloader on every progress report.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
