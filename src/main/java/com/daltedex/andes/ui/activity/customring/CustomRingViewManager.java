/*
 * Finds audio files for the ring picker and sends them to observers one at a time. initCustomRings
 * connects a MediaScannerConnection and scans the external storage root once connected. When that
 * scan completes, it disconnects and starts a background task. The task queries MediaStore for
 * audio sorted by title and skips WMA and WAV. It notifies observers with each remaining row as a
 * STOP-status CustomRingItem, then sends a null on the main thread to mark the end. stopScan
 * cancels that task if it has been started.
 */
package com.daltedex.andes.ui.activity.customring;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.storage.ExternalStorage;

import java.util.Observable;

public class CustomRingViewManager extends Observable{
	
	//scans external storage for media files
	private MediaScannerConnection mScanner;
	
	private Context mContex;
	
	private ScanRing mScanRingTask;
	
	public CustomRingViewManager(CustomRingActivity context) {
		mContex = context;
	}
	
	public void initCustomRings() {
		mScanner = new MediaScannerConnection(mContex, new MediaScannerConnection.MediaScannerConnectionClient(){
			@Override
			public void onMediaScannerConnected() {
				TLog.i("CustomRingViewManger", "mediaScanner connected");
				// A null MIME type lets the scanner work out the type itself.
				mScanner.scanFile(ExternalStorage.getSdcardRoot().getAbsolutePath(), null);
			}
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// The connection is closed before the query task is created, since it is not
				// needed again.
				mScanner.disconnect();
				mScanRingTask = new ScanRing();
				mScanRingTask.execute();
			}
		});
		mScanner.connect();
	}
	
	private class ScanRing extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Cursor c = null;
			try {
				c = mContex.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] {
								MediaStore.Audio.Media._ID,
								MediaStore.Audio.Media.TITLE,
								MediaStore.Audio.Media.DURATION,
								MediaStore.Audio.Media.ARTIST,
								MediaStore.Audio.Media.ALBUM,
								MediaStore.Audio.Media.YEAR,
								MediaStore.Audio.Media.MIME_TYPE,
								MediaStore.Audio.Media.SIZE,
								MediaStore.Audio.Media.DATA
						}, null, null, MediaStore.Audio.Media.TITLE);
				// moveToFirst is false for an empty result, and then only the end signal is sent.
				// A null cursor throws here and is caught below.
				if (c.moveToFirst()) {
					do {
						String id = c.getString(0);
						String name = c.getString(1);
						int duration = c.getInt(2);
						String artist = c.getString(3);
						String album = c.getString(4);
						String year = c.getString(5);
						// The MIME type is trimmed before the compares. audio/mpeg becomes "mp3",
						// and any other kept type stays as its MIME string.
						String type = c.getString(6).trim();
						float fsize;
						TLog.i("CustomRingViewManager", "name:" + name + ", type:" + type);

						//only need support ring type to display
						if ("audio/mpeg".equals(type)) {
							type = "mp3";
						} else if ("audio/x-ms-wma".equals(type) || "audio/x-wav".equals(type)) {
							// Inside a do-while, continue jumps to the moveToNext condition, so
							// the loop still moves to the next row.
							continue;
						}

						String size = null;
						if(c.getString(7) != null){
							// Converts bytes to megabytes and keeps the first four characters. For
							// example, 3,620,000 bytes gives 3.4523, shown as "3.45M". Exactly
							// 1,048,576 bytes gives "1.0", which is too short for substring(0, 4),
							// so the fallback makes it "1M".
							fsize = c.getInt(7)/1024.0f/1024.0f;
							TLog.i("CustomRingViewManager", "name:" + name + ", type:" + type + ", fsize:" + fsize);
							try {
								size = (""+fsize).substring(0, 4) + "M";
							} catch (Exception e) {
								e.printStackTrace();
								size = (""+fsize).substring(0, 1) + "M";
							}
						}

						String path = c.getString(8);

						CustomRingItem customRingItem = new CustomRingItem(id, name, duration, artist, album, year, type, size, path, CustomRingItem.STOP);

						// Observers receive each item on the worker thread, not the main thread.
						setChanged();
						notifyObservers(customRingItem);

					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (null != c) {
						c.close();
						c = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void nullPointer) {
			setChanged();
			// A null argument tells observers that the list is complete.
			notifyObservers(null);
		}
	}
	
	public void stopScan() {
		// the task only exists once the media scan has completed
		if (mScanRingTask != null) {
			// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so observers
			// never get the null end signal.
			mScanRingTask.cancel(true);
		}
	}
}
