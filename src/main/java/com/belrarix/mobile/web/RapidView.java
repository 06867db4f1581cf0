package com.belrarix.mobile.web;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.belrarix.mobile.Main;

public class RapidView extends FrameLayout {

	private RapidWebView _webView;
	private Main _main;
	private AttributeSet _attributes;

	/* A custom view that extends FrameLayout so that it can be added to an xml layout via the designer
	 * The FrameLayout acts as a container for the webview
	 */
	public RapidView(Context context, AttributeSet attributeSet) {
		super(context);
		// set the main activity
		if (context instanceof Main) _main = (Main)context;
		// get attributes
		_attributes = attributeSet;
		// check we're not in edit mode ( from the designer )
		if (!isInEditMode()) init();
	}

	// (re)initiate the container/view
	@SuppressWarnings("deprecation")
	public void init(){
		// get rid of any stale views
		removeAllViews();
		// create a view
		_webView = new RapidWebView(_main, _attributes);
		_webView.setInitialScale(0);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.requestFocusFromTouch();
		// let's clear all caches and history
		_webView.clearCache(true);
		_webView.clearHistory();
		// get its settings
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// create our special chrome client
		RapidWebChromeClient rapidWebChromeClient = new RapidWebChromeClient(_main);
		// add a chrome client
		_webView.setWebChromeClient(rapidWebChromeClient);
		// view client allows the code on the web pages to react to certain events with the webview
		OfflineWebViewClient offlineWebViewClient = new OfflineWebViewClient(_main);
		// add the client
		_webView.setWebViewClient(offlineWebViewClient);
		// add a native callable client
		RapidJavaScript rapidJavaScript = new RapidJavaScript(_main);
		_webView.addJavascriptInterface(rapidJavaScript, JSNAMESPACE);
		// add the view as only view of the frame
		addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void load(String controlSourceUrl) {
		_webView.loadUrl(controlSourceUrl);
	}

	public void load(String controlSourceUrl, String html) {
		_webView.loadDataWithBaseURL(controlSourceUrl, html, "text/html", "UTF-8", null);
		_webView.clearHistory();
	}

	public void runJavaScript(String javaScript){
		if (!_webView.isDestroyed()){
			_webView.loadUrl("javascript: " + javaScript);
		}
	}

	public String getUrl(){
		return _webView.getUrl();
	}

	public void clearHistory(){
		_webView.clearHistory();
	}

	public void clearCache(){
		_webView.clearHistory();
		_webView.clearCache(true);
	}

	public void saveState(Bundle outState){
		_webView.saveState(outState);
	}

	public void restoreState(Bundle savedInstanceState){
		_webView.restoreState(savedInstanceState);
	}

	public void onDestroy(){
		removeView(_webView);
		_webView.destroy();
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		_webView.setVisibility(visibility);
	}

	// kept so that touches can be passed to it with the webview as the source
	View.OnTouchListener _listener;

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		_listener = l;
		super.setOnTouchListener(l);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// has a listener been add to the RapidView
		if (_listener != null){
			// trigger it
			_listener.onTouch(_webView, ev);
		}
		return _webView.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	//----------------------------------------------------------------------------------------------------
	// expose some WebView methods
	//----------------------------------------------------------------------------------------------------

	public boolean canGoBack() {
		return _webView.canGoBack();
	}

	public void goBack() {
		_webView.goBack();
	}

	public void goBackOrForward(int i) {
		_webView.goBackOrForward(i);
	}

	public void savePage(){
		runJavaScript("if (window[\"" + JSNAMESPACE + "\"] && window[\"" + JSNAMESPACE + "\"].savePage) " + JSNAMESPACE + ".savePage($(\"html\").html());");
	}

	public static final String JSNAMESPACE = "_rapidmobile";

}
