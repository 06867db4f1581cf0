/*
 * WebView subclass that remembers whether destroy() has run, so callers such as
 * RapidView.runJavaScript can skip a destroyed view, and that lets numeric keyboards accept a
 * decimal point.
 */
package com.belrarix.mobile.web;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class RapidWebView extends WebView
{
	public RapidWebView(Context context) {
		super(context);
	}

	public RapidWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RapidWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Becomes true only after super.destroy() returns and is never reset.
	 */
	private boolean _destroyed = false;
	
	public boolean isDestroyed(){
		return _destroyed;
	}

	/**
	 * Number inputs are given the decimal flag.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// The flag is added after super has filled outAttrs, so the keyboard opened for a number
		// field offers a decimal point.
		if ((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER){
			outAttrs.inputType = outAttrs.inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}

		return conn;
	}

	@Override
	public void destroy() {
		super.destroy();
		_destroyed = true;
	}
	
	
}
