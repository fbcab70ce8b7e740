/*
 * Routes "xecurekeypad" URLs from a WebView to XKSWebKeypad and loads the returned javascript URL
 * back into the same view. It keeps the last WebView and keypad handler, which the completion
 * methods reuse for their callbacks.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecurekeypad.sample.XKSWebKeypad;

public class XKSWebViewClient extends WebViewClient
{	
	private WebView mWebView = null;
	private XKSWebRequest mXKSWebRequest = null;
	private XKSWebKeypad mXKSWebKeypad = null;
	private Activity mActivity = null;
	
	public XKSWebViewClient( Activity activity ){
		mActivity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		mWebView = view;
		
		mXKSWebRequest =  new XKSWebRequest( url );
		if( mXKSWebRequest.checkXKScheme() != 0 ){
			return super.shouldOverrideUrlLoading( view, url );
		}
				
		// On a parse failure this returns false, so the WebView goes on to load the URL itself.
		if( mXKSWebRequest.parseWebRequest() != 0 ) {
			return false;
		}
		
		String returnString = null;
		
		// Only the "Keypad" class is handled; for any other class, returnString stays null and
		// that value is loaded.
		if( mXKSWebRequest.getClassName().equals( "Keypad" ) ){
			mXKSWebKeypad = new XKSWebKeypad( mActivity );
			returnString = mXKSWebKeypad.executeFunction( mXKSWebRequest );			
		}
				
		view.loadUrl( returnString );		
		return true;
	}
	
	/**
	 * All three completion methods use the handler and view from the last intercepted Keypad
	 * request, so they need one to have happened first.
	 */
	public void completeInput() {
		String returnString = mXKSWebKeypad.completeInput();
		mWebView.loadUrl( returnString );
	}
	
	public void completeE2EInput() {
		String returnString = mXKSWebKeypad.completeE2EInput();
		mWebView.loadUrl( returnString );
	}
	
	public void cancelInput() {
		String returnString = mXKSWebKeypad.cancelInput();
		mWebView.loadUrl( returnString );
	}
}
