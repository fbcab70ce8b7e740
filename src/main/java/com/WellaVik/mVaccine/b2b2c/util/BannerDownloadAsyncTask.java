/*
 * Downloads each named image on a background thread and passes the results to a listener on the UI
 * thread. doInBackground fetches each name through downloadBitmap, which appends the name to
 * baseUrl and decodes an HTTP 200 body into a Bitmap. saveBitmap then writes that bitmap as PNG
 * under the app cache directory. onPostExecute passes the collected list, together with bannerKey,
 * to the BannerListener given to the constructor. The connection, stream and last bitmap live in
 * fields reused across the sequential loop.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.runtime.strings.decoder.ReceiverStrings;
import com.solrelia.smartmedic.VLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class BannerDownloadAsyncTask extends AsyncTask<String, Integer, List> {
	private Bitmap downloadedBitmap = null;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private String baseUrl = "";
	private int responseCode = -1;
	private static String logTag = "";
	private BannerListener listener = null;
	private String bannerKey = "";
	private Context context = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List doInBackground(String... param) {
		// The list gains exactly one entry per name, in input order, so index i of the result
		// matches param[i] even when that download returned null.
		int count = param.length;
		List downloadedBitmapList = new ArrayList();
		for (int i = 0; i < count; i++) {
			Bitmap downloadedBitmap = downloadBitmap(param[i]);
			downloadedBitmapList.add(downloadedBitmap);
			// The bitmap is added to the list before saving, so a failed save still leaves the
			// image for the listener; saveBitmap returns false at once for a null bitmap.
			boolean result = saveBitmap(downloadedBitmap, param[i]);
			if (result) {
				VLog.log(logTag, ReceiverStrings.decode("") + param[i]);
			} else {
				VLog.log(logTag, StringDecoder.decode("") + param[i]);
			}
		}
		return downloadedBitmapList;
	}

	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(List result) {
		super.onPostExecute(result);
		// An empty list only arises when execute was called with no names; a list holding only
		// nulls still reaches the listener.
		if (result.size() > 0) {
			listener.onSetBannerImage(bannerKey, result);
		}
	}

	public BannerDownloadAsyncTask(Context context, String bannerKey, BannerListener listener) {
		this.listener = listener;
		this.bannerKey = bannerKey;
		this.context = context;
	}

	// 배너 이미지 다운로드 
	private Bitmap downloadBitmap(String fileName) {
		try {
			String strURL = this.baseUrl + fileName;
			URL url = new URL(strURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			responseCode = connection.getResponseCode();
			// Any status other than 200, such as 404, returns null without reading the body; an
			// IOException while connecting or reading also returns null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				downloadedBitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				connection.disconnect();
				VLog.log(logTag, ReceiverStrings.decode("") + fileName); 
			} else {
				VLog.log(logTag, StringDecoder.decode("") + fileName);
				connection.disconnect();
				return null;
			}
		} catch (IOException e) {
			VLog.log(logTag, ReceiverStrings.decode(""));
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
		return this.downloadedBitmap;
	}

	// 배너 이미지 캐시 저장
	private boolean saveBitmap(Bitmap bitmap, String filename) {
		if (bitmap == null) {
			return false;
		}
		File fileCacheItem = new File(context.getCacheDir().getAbsolutePath() + "" + filename);
		try {
			fileCacheItem.createNewFile();
			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			// PNG is lossless, so the quality value 90 is ignored; if the file already exists,
			// createNewFile just returns false and the stream overwrites it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
