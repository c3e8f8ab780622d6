package com.garmetra.extender;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base class for pages; all navigation goes through the shared MainPageController instance, fetched here
 * with a null argument.
 */
public class BasePageView extends LinearLayout {	
	public BasePageView(Context context) {
		super(context);
	}
	
	protected void popPage() {
		MainPageController.getInstance(null).goBack();
	}

	
	/**
	 * pageDepth and title are passed through unchanged to MainPageController.navigateTo.
	 */
	protected void pushPage(LinearLayout mainView, PageAnimation animation, int pageDepth, String title){
		MainPageController.getInstance(null).navigateTo(mainView, animation, pageDepth, title);
	}
	
	protected boolean isAnimating(){
		return MainPageController.getInstance(null).isAnimating();
	}
	
	protected int getPageDepth(){
		return MainPageController.getInstance(null).getPageDepth();
	}
	
	protected void setPageDepth(int i){
		 MainPageController.getInstance(null).setPageDepth(i);
	}
	
	public enum PageAnimation {
		RIGHT_IN,
		LEFT_IN,
		UP_IN,	
		ALPHA,	
		NONE
	}
}
