/*
 * Wraps PopupWindow so the popup is created non-focusable and, through showAsPullUp, placed from
 * an anchor view's position on screen.
 */
package com.daltavex.sns.customview;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 *@desp  自定义的popupWindow
 * 
 */
public class CustomPopupWindow extends PopupWindow{
	
	
	public CustomPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height,false);
	}

	
	/**
	 * The popup's top-left corner goes to the anchor's horizontal centre plus xoff, and 50 pixels
	 * above the anchor's top edge plus yoff. For example, an anchor at (100,400) that is 80 wide,
	 * with both offsets 0, gives (140,350).
	 */
	public void showAsPullUp(View anchor, int xoff, int yoff) {
		int[] location = new int[2];
		int[] anchorLoc = new int[2];
		anchor.getLocationOnScreen(location);
		anchorLoc[0] = location[0]+anchor.getWidth()/2; 
		anchorLoc[1] = location[1];
		anchor.getHeight();	
		 // Show the popup window at the located coordinate
		showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
				anchorLoc[0] + xoff, anchorLoc[1] - 50 + yoff);
	}

}
