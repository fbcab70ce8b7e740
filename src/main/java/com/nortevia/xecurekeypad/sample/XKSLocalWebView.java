/*
 * Loads local_webview.html into a WebView driven by an XKSLocalWebViewClient. It receives the
 * result of a child activity started with XKSLocalWebViewRequestCode. On RESULT_OK it reads the
 * int stored under XKSLocalWebViewResultKey and passes it to the client's completeInput.
 * XKSLocalWebViewTest writes 0 or -1 under that key.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nortevia.xecurekeypad.webconnect.XKSLocalWebViewClient;

import kr.go.pelraro.nip.android.R;

public class XKSLocalWebView extends Activity {
	
	/**
	 * The key is shared with XKSLocalWebViewTest, which writes the value. The request code must
	 * equal the one used to start the child activity, or onActivityResult ignores the result.
	 */
	public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
	public static final int XKSLocalWebViewRequestCode = 70010;
	
	private XKSLocalWebViewClient mXKSLocalWebViewClient = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		setContentView( R.layout.xks_local_webview );
		
		WebView webview = (WebView) findViewById(R.id.local_webview_page);
		mXKSLocalWebViewClient = new XKSLocalWebViewClient( this );

		WebSettings webSetting = webview.getSettings();
		// Undeclared page text is decoded as MS949, and JavaScript is enabled.
		webSetting.setDefaultTextEncodingName( "MS949" );
		webSetting.setJavaScriptEnabled( true );
		webSetting.setBuiltInZoomControls( true );
		
		webview.clearCache(true);
		webview.setWebChromeClient( new WebChromeClient() );
		webview.setWebViewClient( mXKSLocalWebViewClient );
		webview.loadUrl( System.getProperty("xkeypad.demo.server", "http://keypad-demo.example:8087") + "/xecurekeypad/demo/local_webview.html" );
		
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == XKSLocalWebViewRequestCode && resultCode == Activity.RESULT_OK )
		{
			// A missing extra reads as 0, which is the same value the child stores when the two
			// inputs match.
			int result = data.getIntExtra( XKSLocalWebViewResultKey, 0 );
			mXKSLocalWebViewClient.completeInput( result );
		}
	}
}
