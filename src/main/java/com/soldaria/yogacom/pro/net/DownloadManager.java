/*
 * Downloads a batch of files one at a time on a single background thread and reports progress,
 * completion or failure to a listener through a Handler. setContent records how many files are
 * expected and pushes each name/folder pair onto a shared stack. The first push starts the
 * FileLoader thread, which waits on that stack's monitor, pops entries last-in first-out and calls
 * getFile for each. getFile streams the HTTP body to the data path and checks its length against
 * the Content-Length that getInputStreamFromUrl recorded, retrying recursively. A failure stops
 * the thread and clears the shared instance, so the next getInstance builds a fresh manager.
 */
package com.soldaria.yogacom.pro.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadManager {

	private final static String TAG = DownloadManager.class.getSimpleName();
	private static final int			CONN_TIMEOUT	= 60000;
	/**
	 * Counts attempts for the current file across recursive getFile calls; it is reset to zero on
	 * success or when the third attempt fails.
	 */
	private static int tryCount = 0;
	
	private static DownloadManager downloadManager = null;
	private int countDownloaded = 0;
	/**
	 * Content-Length of the latest 200 response, cast to int, or -1 when the server sends none.
	 */
	private int totalSize;
	/**
	 * Files still outstanding; the loader decrements it after each successful getFile and signals
	 * completion when it reaches zero.
	 */
	private int contentCount;
	private OnLoadComplete onLoadComplete;
	private Handler mHandler;
	private File currentlyDownloadedFile;
	private Context mContext;
	
	private DefaultHttpClient client;
	
	/**
	 * The stack inside is both the work queue and the monitor that the loader waits on.
	 */
	FilesQueue filesQueue = new FilesQueue();
	FileLoader fileLoaderThread = new FileLoader();
	
	public DownloadManager(Context ctx,Handler handler) {
		mHandler = handler;
		mContext = ctx;
		// Priority 4 is one below Thread.NORM_PRIORITY.
		fileLoaderThread.setPriority(4);
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = CONN_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = CONN_TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		client = new DefaultHttpClient(httpParameters);
	}
	
	public void setOnLoadComplete(OnLoadComplete onLoadComplete) {
		this.onLoadComplete = onLoadComplete;
	}
	
	/**
	 * Creates the manager lazily; later calls ignore their arguments and return the same instance
	 * until stopThread clears it.
	 */
	public static DownloadManager getInstance (Context ctx,Handler handler) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(ctx,handler);
		}
		
		return downloadManager;
	}
	
	/**
	 * Keys are file names and values are folder names; because the queue is a stack, pairs pushed
	 * later tend to be fetched first.
	 */
	public synchronized void setContent (Map<String, String> content) {
		// Counted before the loader thread can take the first file.
		contentCount = content.size();
		countDownloaded = 0;
		for (String file : content.keySet()) {
			queueFile(file,content.get(file));
		}
	}

	/**
	 * Returns a buffered body stream only for status 200; any other status or an IOException gives
	 * null. As a side effect it stores the body length in totalSize for getFile's size check.
	 */
	private InputStream getInputStreamFromUrl(String urlToFile) {
		BufferedInputStream stream = null;
		HttpGet getRequest = new HttpGet(urlToFile);

		try {

			HttpResponse getResponse = client.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) { 
				Log.w(TAG, "Error " + statusCode + 
						" for URL " + urlToFile); 
				return null;

			}

			HttpEntity getResponseEntity = getResponse.getEntity();
			totalSize = (int) getResponseEntity.getContentLength();
			if (getResponseEntity != null) {
				stream =new BufferedInputStream(getResponseEntity.getContent());
			}

		} catch (IOException e) {
			getRequest.abort();
			Log.w(TAG, "Error for URL " + urlToFile, e);
		}

		return stream;
	}

	/**
	 * Deletes any partly written file, interrupts the loader and drops the singleton; the
	 * interrupt ends the loop either inside wait or at the interrupted check.
	 */
	public void stopThread () {
		if (currentlyDownloadedFile != null) {
			currentlyDownloadedFile.delete();
		}
		fileLoaderThread.interrupt();
		downloadManager = null;
	}

	private void queueFile (String fileName,String fileFolder) {
		FileToLoad f = new FileToLoad(fileName,fileFolder);

		synchronized (filesQueue.filesToLoad) {
			filesQueue.filesToLoad.push(f);
			// Wakes the loader if it is blocked in wait on this same stack.
			filesQueue.filesToLoad.notifyAll();
		}

		// A thread can be started only once, so later calls rely on the notify alone.
		if(fileLoaderThread.getState() == Thread.State.NEW)
			fileLoaderThread.start();
	}
	
	private void getFile (FileToLoad file) throws IOException {
		tryCount++;
		try {
			// Folder and file name are appended straight to the base with no separator added, so
			// they must carry their own slashes.
			InputStream is = getInputStreamFromUrl("http://content.example/yoga" + file.folderName + file.fileName);
			if (is != null) {
				// Set before writing so that stopThread or the catch below can delete a partial
				// file; cleared once the file is fully written.
				currentlyDownloadedFile = new File(Constants.getDataPath(mContext,file.folderName) +file.fileName);
				FileOutputStream fos = new FileOutputStream(Constants.getDataPath(mContext,file.folderName) + file.fileName);
				byte[] buffer = new byte[1024];
				int readBytes = 0;
				while ((readBytes = is.read(buffer)) != -1) {fos.write(buffer, 0, readBytes);}
				fos.flush();
				fos.close();
				is.close();
				currentlyDownloadedFile = null;
			}
		} catch (Exception e) {
			if (currentlyDownloadedFile != null) {
				currentlyDownloadedFile.delete();
			}
			Log.w(TAG,"Error while downloading file " + file.fileName + ". Reason: " + e.getLocalizedMessage());
		}
		
		// A download counts as complete only if its size matches Content-Length, when one is sent; otherwise retry up to 3 times
		if (FileUtils.cheackFileExist(Constants.getDataPath(mContext,file.folderName) +file.fileName)) {
			File fileHandler = new File(Constants.getDataPath(mContext,file.folderName)+file.fileName);
			// A size of -1 accepts any length; with a Content-Length of 2048 and a 1500-byte file,
			// the file is deleted and fetched again.
			if (totalSize < 0 || fileHandler.length() == totalSize) {
				tryCount = 0;
			} else {
					fileHandler.delete();
					// tryCount rises on every entry, so the first call sees 1 and the retries see
					// 2 and 3; the third mismatch throws, and the loader treats that as fatal.
					if (tryCount >= 3) {
						tryCount = 0;
						throw new IOException("Can't load file");
					}
					getFile(new FileToLoad(file.fileName,file.folderName));
			}
		} else {
			// No file is written when the status was not 200 or the request failed, so that case
			// retries under the same limit.
			if (tryCount >= 3) {
				tryCount = 0;
				throw new IOException("Can't load file");
			}
			getFile(new FileToLoad(file.fileName,file.folderName));
		}
		

	}

	/**
	 * Callbacks are posted to mHandler; onProgress receives the number of finished files, not
	 * bytes.
	 */
	public interface OnLoadComplete {
		public void loadComplete();
		public void onProgress(int progress);
		public void onErrorOccured();
	}

	class FilesQueue {
		private Stack<FileToLoad> filesToLoad = new Stack<FileToLoad>();
	}

	private class FileToLoad {
		public String fileName;
		public String folderName;
		public FileToLoad (String fileName,String folderName) {
			this.fileName = fileName;
			this.folderName = folderName;
		}
	}

	class FileLoader extends Thread {
		@Override
		public void run() {

			try {
				while (true) {
					// If the stack is empty the thread waits for queueFile's notify; the second
					// size check skips a wakeup that brings nothing to pop.
					if (filesQueue.filesToLoad.size() == 0) {
						synchronized (filesQueue.filesToLoad) {
							filesQueue.filesToLoad.wait();
						}
					}
					if (filesQueue.filesToLoad.size() != 0) {
						FileToLoad fileToLoad;
						synchronized (filesQueue.filesToLoad) {
							fileToLoad = filesQueue.filesToLoad.pop();
						}
						try {
							getFile(fileToLoad);
							contentCount--;
							countDownloaded++;
							if (onLoadComplete != null && mHandler != null) {
								mHandler.post(new Runnable() {		
									@Override
									public void run() {
										onLoadComplete.onProgress(countDownloaded);
									}
								});
							}
							if (contentCount == 0) {
								// The listener is read on the main thread, where callers set it right after setContent.
								if (mHandler != null) {
									mHandler.post(new Runnable() {		
										@Override
										public void run() {
											onLoadComplete.loadComplete();
										}
									});
								}
							}
						} catch (IOException e) {
							// One file failing three times aborts the whole batch; stopThread
							// interrupts this thread, so the check at the bottom of the loop
							// exits.
							stopThread();
							if (mHandler != null) {
								mHandler.post(new Runnable() {		
									@Override
									public void run() {
										onLoadComplete.onErrorOccured();
									}
								});
							}
						}
					}

					// Thread.interrupted also clears the flag; an interrupt that arrives during
					// wait surfaces instead as InterruptedException and leaves through the outer
					// catch.
					if(Thread.interrupted()) 
						break;

				}
			} catch (InterruptedException e) {
			}
		}
	}
}
