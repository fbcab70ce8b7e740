/*
 * Intercepts page navigations that use a "userscheme" URL, starting the local keypad activity for
 * "requestKeypad". It remembers the WebView and callback name from the last intercepted URL, so
 * completeInput answers that page later.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecurekeypad.sample.XKSLocalWebViewTest;

import java.util.Locale;

public class XKSLocalWebViewClient extends WebViewClient {
	
	private WebView mWebView = null;
	private Activity mActivity = null;
	private String mFunctionName = null;
	private String mCallbackFunctionName = null;
	
	
	public XKSLocalWebViewClient( Activity activity ){
		mActivity = activity;
	}
	

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		mWebView = view;
				
		// Check protocol scheme
        if( !url.toLowerCase(Locale.getDefault()).startsWith("userscheme")) 
        	return super.shouldOverrideUrlLoading( view, url );
        
        String[] tokens = url.split("://");
        String[] names = tokens[1].split("\\.");
        mFunctionName = names[0]; 
        mCallbackFunctionName  = names[1]; 
        
        if( mFunctionName.equals("requestKeypad") ){
        	requestKeypad();
        }
        
        view.loadUrl(null);
		return true;
	}

	private void requestKeypad() {
		Intent intent = new Intent(mActivity, XKSLocalWebViewTest.class );
		// The hosting activity receives the result under request code 70010.
		mActivity.startActivityForResult( intent, 70010 );
	}
	
	/**
	 * Relies on the WebView and callback name stored by shouldOverrideUrlLoading, so it must
	 * follow an intercepted request.
	 */
	public void completeInput(int data) {
		String callbackFunc = "javascript:" + mCallbackFunctionName
				+ "(" + "\"" + data + "\");";
		mWebView.loadUrl(callbackFunc);
	}

}
