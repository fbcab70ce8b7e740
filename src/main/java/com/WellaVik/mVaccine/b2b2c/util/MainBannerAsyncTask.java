/*
 * Fetches a properties document over HTTP on a background thread and turns it into banner state on
 * the UI thread. onPreExecute builds the URL and an empty Properties, doInBackground fills it
 * through fetchBannerProperties, and onPostExecute reads a version, a bottom-banner string and a
 * slide-banner string from the result. The version is stored through ExtraKeys, and the bottom
 * banners replace the contents of Global.mainBtmBanners. The slide banners go to the listener for
 * download, or are decoded from the cache directory and passed back as bitmaps; a null result
 * skips all of this.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.WellaVik.mVaccine.b2b2c.StringDecoder;
import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * 외부서버에 접속하여 배너를 설정하는 객체
 * 
 */
public final class MainBannerAsyncTask extends AsyncTask<Integer, Integer, Properties>
{
    private static String logTag =
           "";

    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    /**
     * Stays -1 until a response arrives; it is logged when the status is not HTTP 200.
     */
    private int responseCode = -1;
    private BufferedInputStream bufferedInputStream = null;

    private URL url;
    private String urlString = "";
    /**
     * Created in onPreExecute and filled by fetchBannerProperties, so the task must run through
     * the normal AsyncTask sequence for this to exist.
     */
    private Properties properties;

    private String bannerInfo = null;
    private String slideBanners = null;
    private String version = null;

    private BannerListener listener;
    private Context context;

    /**
     * 
     * 정보를 가져오는 메소드
     * 
     * @return 읽어온 속성, 실패하면 null
     */
    private Properties fetchBannerProperties() {
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            responseCode = connection.getResponseCode();

            // Only a 200 response is parsed; any other status returns null, which makes
            // onPostExecute do nothing.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);

                properties.load(new BufferedReader(new InputStreamReader(bufferedInputStream)));

                bufferedInputStream.close();
                inputStream.close();
                return properties;
            }
            else {
                VLog.log(logTag, ScanInfo.decode("") + responseCode);
                return null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            VLog.log(logTag, StringDecoder.decode(""));
            if (connection != null) {
                connection.disconnect();
            }
        }
        finally {
            // Runs on every exit from the try, including the early returns, so the connection is
            // released whether or not parsing succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * 구분자로 나뉜 문자열을 배열로 변환해준다.
     * 
     * @param data
     * @return
     */
    private String[] splitString(String data) {
        // Null and empty input both give null rather than an empty array.
        if (data == null || data.equalsIgnoreCase("")) {
            return null;
        }
        return data.split(ScanInfo.decode(""));
    }

    public MainBannerAsyncTask(BannerListener listener, Context context)
    {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPostExecute(Properties result) {
        super.onPostExecute(result);

        if (result != null) {
            version = result.getProperty("");
            slideBanners = result.getProperty(ScanInfo.decode(""));
            bannerInfo = result.getProperty(StringDecoder.decode(""));

            VLog.log(logTag, ScanInfo.decode("") + version);
            VLog
                    .log(logTag, StringDecoder.decode("") + slideBanners);
            VLog.log(logTag, ScanInfo.decode("") + bannerInfo);

            // A version that is not an integer is caught as NumberFormatException and never saved.
            if (version != null && !version.equalsIgnoreCase("")) {
                try {
                    ExtraKeys.saveVersion(context, Integer.parseInt(version));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            parseMainBanners(bannerInfo);
            loadSlideBanners(StringDecoder
                    .decode(""),
                    CommonUtil.getSlideBannerArray(slideBanners));
        }

    }

    /**
     * 슬라이드 배너찾는 메소드
     * 
     * @param banner
     * @param array
     */
    private void loadSlideBanners(String banner, String[] array) {
        // With no listener or no slide entries, nothing is shown or downloaded.
        if (listener == null || array == null || array.length < 1) { return; }

        boolean isExist = CommonUtil.isAllExsitInCache(context, array);

        VLog.log(logTag, ScanInfo.decode("") + banner
                + StringDecoder.decode("") + isExist);

        // If even one file is missing, the whole array goes to the listener for download instead
        // of mixing cached and fresh images.
        if (isExist == false) {
            // 캐시에 없으면 내려받는다

            listener.onExeBannerDownloadAsyncTask(banner, array);
        }
        else {
            List<Bitmap> bitmapList = new ArrayList<Bitmap>();

            // Each bitmap keeps the position of its name in the array, and a file missing at this
            // point adds null rather than shifting the list.
            for (String item : array) {
                bitmapList
                        .add(loadBitmap(context.getCacheDir().getAbsolutePath() + "" + item));
            }

            listener.onSetBannerImage(banner, bitmapList);
        }
    }

    /**
     * 하단 배너 셋업 메소드
     * 
     * @param uri
     */
    private void parseMainBanners(String uri) {

        if (uri == null) { return; }

        String[] array = uri.split(ScanInfo.decode(""));

        // Clearing first keeps banners from an earlier run from piling up; new entries are
        // appended in the order they appear in the string.
        if (Global.mainBtmBanners != null) {
            Global.mainBtmBanners.clear();
        }

        for (String item : array) {
            String[] temp = item.split(StringDecoder.decode(""));
            // A three-field entry becomes one ScanInfo, a two-field entry is skipped, and any
            // fields after the third are ignored.
            if (temp.length > 2) {
                ScanInfo banners = new ScanInfo(temp[0], temp[1], temp[2]);
                Global.mainBtmBanners.add(banners);
            }

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        properties = new Properties();

        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

    }

    private Bitmap loadBitmap(String path) {
        File file = new File(path);

        // Returns null for a missing file; BitmapFactory also returns null for a file it cannot
        // decode.
        if (file.exists()) { return BitmapFactory.decodeFile(file.getAbsolutePath()); }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected Properties doInBackground(Integer... params) {
        return fetchBannerProperties();
    }

}
