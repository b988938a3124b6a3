/*
 * Picks between older and newer Android image and display calls according to the device SDK level,
 * which is read once when the class loads. Each newer call is guarded by a version check, which is
 * what the lint suppression relies on.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Display;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class SupportCompatibilityUtil {

	private static int sdkVersion = Build.VERSION.SDK_INT; 
	
	public static void setAlpha(ImageView image, int alpha) {
		
		if(sdkVersion >= 16) { 
			image.setImageAlpha(alpha);
	    } else { 
	    	image.setAlpha(alpha);
	    }
	}
	
	public static int getWidth(Display display) {
		
		// Below level 13, the older width and height getters are used; from 13 on, the size is
		// read into a Point.
		if(sdkVersion < 13) { 
			return display.getWidth();
	    } else { 
	    	android.graphics.Point point = new android.graphics.Point();
	    	display.getSize(point);
	    	return point.x;
	    }		
	}
	
	public static int getHeight(Display display) {
		
		if(sdkVersion < 13) { 
			return display.getHeight();
	    } else { 
	    	android.graphics.Point point = new android.graphics.Point();
	    	display.getSize(point);
	    	return point.y;
	    }		
	}
}
