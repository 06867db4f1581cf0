/*
 * Loads this text view's typeface from the asset path given in the customfont fontAsset layout
 * attribute; if loading fails, the view shows the path and the error text in place of its own
 * text.
 */
package com.belrarix.mobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCustomFont extends TextView {
	
    public TextViewCustomFont(Context context, AttributeSet attributes) {
        super(context, attributes);        
        init(context, attributes);
    }
 
    public void init (Context context, AttributeSet attributes) {
    	
        // Skipped in the layout editor's preview, so asset loading only runs on a device.
        if(!isInEditMode()) {
        	 
        	TypedArray styledAttributes = context.obtainStyledAttributes(attributes, R.styleable.customfont);
        	 
            String fontLocation = styledAttributes.getString(R.styleable.customfont_fontAsset);
            // The path string is read out first, so the attributes can be recycled before the
            // typeface is built.
            styledAttributes.recycle();
         	         
            try {
            
            	Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontLocation);
            	setTypeface(myTypeface);
            	 
            } catch (Exception ex) {
            	
            	// Only append the cause's message when there is a cause, to avoid dereferencing
            	// null.
            	if (ex.getCause() == null) {
            		setText(fontLocation + " " + ex.getMessage());
            	} else {
            		setText(fontLocation + " " + ex.getMessage() + " " + ex.getCause().getMessage());
            	}
            	
            }
             
        }
    }
    
}
