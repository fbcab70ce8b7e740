/*
 * Hosts the E2E demo page in a WebView whose client is an XKSWebViewClient bound to this activity.
 * The keypad's activity result is forwarded to that same client: OK completes the E2E input,
 * cancel cancels it, and 200000 shows a toast.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.webconnect.XKSWebViewClient;

import kr.go.pelraro.nip.android.R;

public class XKSE2EWebViewTest extends Activity {

	/**
	 * Kept as a field so onActivityResult reaches the same client the WebView uses.
	 */
	private XKSWebViewClient mXKSWebViewClient = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.xks_e2e_webview_test );

		WebView webview = (WebView) findViewById(R.id.e2e_webview_page);
		mXKSWebViewClient = new XKSWebViewClient( this );
		
		WebSettings webSetting = webview.getSettings();
		// Page text without a declared charset is decoded as MS949, and JavaScript is enabled for
		// the page's scripts.
		webSetting.setDefaultTextEncodingName("MS949");
		webSetting.setJavaScriptEnabled( true );
		webSetting.setBuiltInZoomControls( true );

		// Clearing the cache, including disk files, makes the page and its resources be fetched
		// again on each start.
		webview.clearCache( true );
		webview.setWebViewClient( mXKSWebViewClient );
		webview.loadUrl( System.getProperty("xkeypad.demo.server", "http://keypad-demo.example:8087") + "/xecurekeypad/demo/xk_e2e_webview.html" );
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == Activity.RESULT_OK )
		{
			mXKSWebViewClient.completeE2EInput();
		} else if ( requestCode == XKConstants.XKKeypadRequestCode && resultCode == Activity.RESULT_CANCELED )
		{
			mXKSWebViewClient.cancelInput();
		}
		else if ( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000 ) {
			Toast.makeText( this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT ).show();
		}
	}
}
