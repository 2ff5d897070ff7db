/*
 * Downloads one file in an AsyncTask while driving a YogaWaitbar. execute takes the source URL and
 * the destination path. doInBackground streams the body to that path, publishes the running byte
 * count, and deletes the file if its size differs from a known Content-Length. onPostExecute
 * reports an empty result or a missing file as an error on the wait bar, and otherwise hands the
 * path to the listener. The listener also gets the expected size, posted through the Handler once
 * the response headers arrive.
 */
package com.soldaria.yogacom.pro.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YogaAsyncLoader extends AsyncTask<String, Integer, String>{
	
	private final static String TAG = YogaAsyncLoader.class.getSimpleName();
	private DefaultHttpClient client;
	private YogaWaitbar mYogaWaitbar;
	private String pathToFile;
	/**
	 * Content-Length of the response, or -1 when unknown; it gates both progress display and the
	 * final size check.
	 */
	private int totalSize;
	private Handler mHandler;

	private YogaAsyncLoaderListener mYogaAsyncLoaderListener;
	
	public YogaAsyncLoader(YogaWaitbar yogaWaitbar,Handler handler) {
		super();
		this.client = new DefaultHttpClient();
		this.mYogaWaitbar = yogaWaitbar;
		this.mHandler = handler;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mYogaWaitbar != null) {
			mYogaWaitbar.clear();
			mYogaWaitbar.setVisibility(View.VISIBLE);	
		}
	}
	@Override
	protected String doInBackground(String... params) {
		// The destination is kept in a field so that onCancelled can delete a partial file.
		String urlToFile = params[0];
		pathToFile= params[1];
		try {
			InputStream is = getInputStreamFromUrl(urlToFile);
			if (is != null) {
				FileOutputStream fos = new FileOutputStream(pathToFile);
				byte[] buffer = new byte[1024];
				int readBytes = 0,totalBytes = 0;
				while ((readBytes = is.read(buffer)) != -1) { 
					// Checked once per 1024-byte chunk; after cancellation AsyncTask calls
					// onCancelled instead of onPostExecute.
					if (isCancelled()) {
						fos.close();
						is.close();
						return "";
					}
					totalBytes = totalBytes + readBytes;
					// Publishes a running total, so after three full reads the value is 3072.
					publishProgress(totalBytes);
					fos.write(buffer, 0, readBytes);
				}
				fos.flush();
				fos.close();
				is.close();
			} else {
				// An empty result makes onPostExecute report an error.
				return "";
			}
		} catch (Exception e) {
			Log.w(TAG, "Cannot retrieve file");
			 // A partial file is removed, and the returned path then fails the existence check in
			 // onPostExecute, which reports an error.
			 if (FileUtils.cheackFileExist(pathToFile)) {
	        	   File fileHandler = new File(pathToFile);
	        	   fileHandler.delete();
	           }
		}
		 if (FileUtils.cheackFileExist(pathToFile)) {
       	   File fileHandler = new File(pathToFile);
       	   // With a Content-Length of 5000 and 4096 bytes written, the file is deleted; with -1
       	   // the check is skipped.
       	   if (totalSize >= 0 && fileHandler.length() != totalSize) {
				fileHandler.delete();
			}
          }
		return pathToFile;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Progress goes to the wait bar only after a positive Content-Length has been seen.
		if (mYogaWaitbar != null && totalSize > 0) {
			mYogaWaitbar.setProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result.equals("") || !FileUtils.cheackFileExist(result)) {
			if (mYogaWaitbar != null) {
				mYogaWaitbar.onErrorOccured();
			}
			
		} else {
			if (mYogaAsyncLoaderListener != null) {
				mYogaAsyncLoaderListener.onLoadComplete(result);
			}
		}
	}
	
	private InputStream getInputStreamFromUrl(String urlToFile) {
		BufferedInputStream stream = null;
		HttpGet getRequest = new HttpGet(urlToFile);
		try {
			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w(TAG, "Error " + statusCode + " for URL " + urlToFile); 
				return null;
			}

			HttpEntity getResponseEntity = getResponse.getEntity();
			totalSize = (int) getResponseEntity.getContentLength();
			// This runs on the background thread, so the size callback is posted through the
			// Handler.
			if (mYogaAsyncLoaderListener != null && mHandler != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mYogaAsyncLoaderListener.onGetFileSize(totalSize);
					}
				});
			}
			if (getResponseEntity != null) {
				stream =new BufferedInputStream(getResponseEntity.getContent());
			}

		} catch (IOException e) {
			getRequest.abort();
			Log.w(TAG, "Error for URL " + urlToFile, e);
			mYogaWaitbar.onErrorOccured();
		}

		return stream;
	}
	
	 public interface YogaAsyncLoaderListener {
		 public void onLoadComplete(String pathToFile);
		 public void onGetFileSize(int size);
	    }
	 
	 public void setmYogaAsyncLoaderListener(YogaAsyncLoaderListener mYogaAsyncLoaderListener) {
		this.mYogaAsyncLoaderListener = mYogaAsyncLoaderListener;
	}
	 
	 @Override
	protected void onCancelled() {
		super.onCancelled();
		  if (FileUtils.cheackFileExist(pathToFile)) {
      	   File fileHandler = new File(pathToFile);
      	   fileHandler.delete();
         }
	}
}
