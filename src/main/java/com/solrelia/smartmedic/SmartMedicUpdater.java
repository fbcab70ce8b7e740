package com.solrelia.smartmedic;

import android.os.Handler;

/**
 * Interface used for the update process.
 */
public interface SmartMedicUpdater {

	/**
	 * Cancels the updating process.
	 */
	public void cancel();

	/**
	 * Sets the URL used for updating.
	 * 
	 * @param url The update URL.
	 */
	public void setUpdateUrl(String url);
	/**
	 *  Interface for being notified about the progress of the updating process
	 */
	public interface OnUpdateListener {

		/**
		 * Callback for status changes.
		 * 
		 * @param status Status
		 * @param message The message describing the status
		 */
		public void onStatusChanged(String status, String message);

		/**
		 * Callback for the download progress. 
		 * 
		 * @param progress A message describing the progress.
		 * @param progress_percent The progress of the download.
		 */
		public void onProgress(String progress, int progress_percent);

		/**
		 * Callback for errors.
		 * 
		 * @param error The error message.
		 */
		public void onError(String error);

		/**
		 * Callback for updating process success.
		 * 
		 * @param status Status
		 * @param message The message describing the status
		 */
		public void onComplete(String status, String message);
	}

	/**
	 * Checks if the updater is cancelled.
	 * 
	 * @return <code>true</code> if updater is cancelled.
	 */
	public boolean isCancelled();

	/**
	 * Checks if the updater is available.
	 * 
	 * @return <code>true</code> if the updater can be used or <code>false</code> otherwise.
	 * @throws NetworkNotAvailableException
	 */
	public boolean isReady() throws NetworkNotAvailableException;

	public void setAutoUpdate(boolean value);

	public boolean isAutoUpdate();

	/**
	 * Sets the path used for storing the update files on the disk. 
	 * 
	 * @param path The path on the disk.
	 */
	public void setBaseUrl(String path);

	/**
	 * Returns the path used for storing the update files on the disk. 
	 * 
	 * @return The path on the disk. 
	 */
	public String getDownloadPath();

	/**
	 * Checks for an update.
	 * 
	 * @return <code>true</code> if an update is needed or <code>false</code> otherwise. 
	 * @throws NetworkNotAvailableException
	 */
	public boolean isUpdateNeeded() throws NetworkNotAvailableException;

	/**
	 * Starts the update.
	 * 
	 * @throws NetworkNotAvailableException
	 */
	public void runUpdate() throws NetworkNotAvailableException;

	/**
	 * Returns an update status.
	 * 
	 * @return The status of the update
	 * @throws NetworkNotAvailableException
	 */
	public String getUpdateStatus() throws NetworkNotAvailableException;

	/**
	 * Sets the interval that will be used for automatically checking for the updates.
	 * 
	 * @param mills The check interval. 
	 */
	public void selectServer(int mills);

	/**
	 * Sets the handler used by the updater.
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler);
	/**
	 * Sets whether only the Wi-Fi network is used for updating.
	 * 
	 * @param value
	 */
	public void setEnabledFlag(boolean value);

	/**
	 * Returns <code>true</code> if a new version is available or <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if a new version is available or <code>false</code> otherwise.
	 * @throws NetworkNotAvailableException
	 */
	public boolean isLatestVersion() throws NetworkNotAvailableException;

	/**
	 * Returns a message describing the last error.
	 */
	public String getLastError();

	/**
	 * Sets the listener object that will be used to notify about the update progress.
	 * 
	 * @param listener The listener object.
	 */
	public void setUpdateListener(OnUpdateListener listener);

	/**
	 * Returns the current set listener object. 
	 * 
	 * @return The listener object. 
	 */
	public OnUpdateListener getUpdateListener();

	/**
	 * Enables or disables the updater.
	 * 
	 * @param value  Set <code>false</code> to disable the updater.
	 */
	public void setEnabled(boolean value);

	/**
	 * Returns the version that is present on the server.
	 * 
	 * @return The version that is present on the server.
	 * @throws NetworkNotAvailableException
	 */
	public String getServerVersion() throws NetworkNotAvailableException;

	/**
	 * Returns the progress of the update.
	 * 
	 * @return The progress of the update.
	 */
	public String getProgress();

	/**
	 * Reads the current version.
	 * 
	 * @return The current version.
	 */
	public String getVersion() throws NetworkNotAvailableException;

	/**
	 * This method will verify if the device has a connection to internet.
	 * 
	 * @return <code>true</code> if there is a connection to internet.
	 * @throws NetworkNotAvailableException
	 */
	public boolean isConnected() throws NetworkNotAvailableException;

	/**
	 * Returns <code>true</code> if an update process is running. 
	 * 
	 * @return <code>true</code> if an update process is running.
	 */
	public boolean isUpdateRunning();

	/**
	 * Path separator.
	 */
	public static final String PATH_SEPARATOR = "/";

	static String EMPTY = "";
	static String BLANK = "";
	static String NONE = "";
	static String NO_VALUE = "";
	static String DEFAULT_VALUE = "";
	static String EMPTY_VALUE = "";
	static String EMPTY_TEXT = "";
	static String NO_TEXT = "";
	static String BLANK_TEXT = "";

}
