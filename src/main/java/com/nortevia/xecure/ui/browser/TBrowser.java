/*
 * Browser activity that hosts a WebView driven by an XNavigator and exposes the XecureSmart
 * singleton to page script as "XecureWeb". onCreate requests the window progress features, wires
 * the navigator to the WebView, configures the WebView (ending with a click on the navigator's
 * home button), then initializes the core config. Result codes returned by launched activities are
 * mapped to alert messages. BrowserChromeClient drives the title-bar progress indicators, and Back
 * asks for confirmation before clearing cookies, destroying the core and killing the process.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class TBrowser extends Activity {

    private WebView mWebView;
    private XNavigator mXNavigator;
    /**
     * Set and cleared by BrowserChromeClient, and returned by
     * AxaWebViewClient.shouldOverrideUrlLoading.
     */
    private boolean mProgressBarTurnedOn = false;
    private XecureSmart mXecureSmart;

    /**
     * Intent extra key under which a launched activity returns its int result code.
     */
    public static final String mOperationResultKey = "xecure_smart_result_key";

    /* 인증서 Copy */
    public static final int mResultForImportCertFail = 3;
    public static final int mResultForImportCertNotExistSDCard = 6;
    public static final int mResultForImportCertCreateCNumFail = 8;
    public static final int mResultForImportCertNetworkError = 11;

    /* 인증서 관리자 */
    public static final int mResultForExportCertOK = 12;
    public static final int mResultForExportCertFail = 13;

	/* XCS 연동 */
    public static final int mResultForExportCertByXCSOK = 22;
    public static final int mResultForExportCertByXCSFail = 23;
    public static final int mResultForExportCertByXCSCancel = 24;
    public static final int mResultForExportCertByXCSCreateCNumFail = 25;

    /**
     * onActivityResult maps only codes 2 to 13; the XCS codes (22-25, 32-34) match no branch and
     * show nothing.
     */
    public static final int mResultForImportCertOK = 2;
    public static final int mResultForImportCertCancel = 4;
    public static final int mResultForImportCertCopyFail = 5;
    public static final int mResultForImportCertCopyingFail = 7;
    public static final int mResultForImportCertConnectionDone = 9;
    public static final int mResultForImportCertWrongVID = 10;

    public static final int mResultForImportCertByXCSOK = 32;
    public static final int mResultForImportCertByXCSFail = 33;
    public static final int mResultForImportCertByXCSCreateCNumFail = 34;

    ProgressDialog mProgrssBarDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_PROGRESS); //To show horizontal progress bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.browser_layout);

        mWebView = (WebView) findViewById(R.id.browser);
        mXNavigator = (XNavigator) findViewById(R.id.xNavigator);
        // The navigator needs its WebView before initializeWebView clicks its home button.
        mXNavigator.setWebView(mWebView);

        // Must be set before initializeWebView registers it as the JavaScript interface.
        mXecureSmart = XecureSmart.getInstance();

        initializeWebView();

        XUtil.initializeXecureCoreConfig(this.getApplicationContext());
    }

    private void initializeWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // MS949 is the Windows Korean code page, used for pages that declare no charset.
        webSettings.setDefaultTextEncodingName("MS949"); //MS949로 설정
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); //확대, 축소 가능
        // true also deletes the disk cache files, not only memory.
        mWebView.clearCache(true);

        mWebView.setWebChromeClient(new BrowserChromeClient());
        // Page script calls this object's methods as XecureWeb.method(); from API 17 only
        // @JavascriptInterface-annotated methods are exposed.
        mWebView.addJavascriptInterface(mXecureSmart, "XecureWeb");

        /* 초기 Navigator 의 Button Click */
        mXNavigator.getHomeImgBtn().performClick();
    }

    /** Back Key를 눌렀을 경우 종료 확인 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Routed through onBackPressed so the key and system Back show the same exit
                // dialog; other keys return false as unhandled.
                this.onBackPressed();
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "";
        // Stays -1 when data is null or carries no extra.
        int result = -1;

        if (data != null)
            result = data.getIntExtra(mOperationResultKey, -1);//default value : -1

        // A canceled result shows the canceled message whatever extra it carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            message = getString(R.string.requested_task_canceled);
        } else { //resultCode == Activity.RESULT_OK
            /* Check result string for result */
            if (result == mResultForImportCertOK) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_ok);
            } else if (result == mResultForImportCertFail) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_fail);
            } else if (result == mResultForImportCertCancel) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_cancel);
            } else if (result == mResultForImportCertCopyFail) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_fail);
            } else if (result == mResultForImportCertNotExistSDCard) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_not_exist_sdcard);
            } else if (result == mResultForImportCertCopyingFail) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_copying_fail);
            } else if (result == mResultForImportCertCreateCNumFail) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail);
            } else if (result == mResultForImportCertConnectionDone) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_connection_done);
            } else if (result == mResultForImportCertWrongVID) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid);
            } else if (result == mResultForImportCertNetworkError) {
                message = getString(R.string.xecure_smart_cert_mgr_copy_network_error);
            }  else if (result == mResultForExportCertFail ) {
                message = getString(R.string.export_certificate_fail);
            } else if (result == mResultForExportCertOK) {
                message = getString(R.string.export_certificate_ok);
            }
        }

        // An empty message means an unmapped code, so no alert appears.
        if (message.length() > 0) {
            new AlertDialog.Builder(this).setTitle("알림").setPositiveButton("확인", null).setMessage(message).show();
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.xbrowser_exit_confirm))
                .setPositiveButton(getString(R.string.xbrowser_exit_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* Clear Cookie */
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();

                        // The core is destroyed and the activity finished before killProcess ends
                        // the whole process, so nothing after this point runs.
                        XUtil.destroyXecureCore();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setNegativeButton(getString(R.string.xbrowser_exit_no), null).show();

    }

    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The FEATURE_PROGRESS bar spans 0 to 10000, so a percentage of 45 becomes 4500.
            setProgress(newProgress * 100);
            // The flag turns the spinner on once per load; 0 is skipped, and 100 hides it and
            // resets the flag.
            if (newProgress != 0 && newProgress < 100 && !mProgressBarTurnedOn) {
                setProgressBarIndeterminateVisibility(true);
                mProgressBarTurnedOn = true;
            } else if (100 == newProgress) {
                mProgressBarTurnedOn = false;
                setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    public class AxaWebViewClient extends WebViewClient {
        private String[] packNames;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("url",url);

            Log.w("TAG", "Dev:url " + url);

            // Returning true tells the WebView the URL was handled and skips the load, so
            // navigations requested while the flag is set are dropped and others load normally.
            return mProgressBarTurnedOn;
        }
    }

}
