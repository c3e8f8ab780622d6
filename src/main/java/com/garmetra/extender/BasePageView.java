package com.garmetra.extender;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base class for pages; all navigation goes through the shared PanelHost instance, fetched here
 * with a null argument.
 */
public class BasePageView extends LinearLayout {	
	public BasePageView(Context context) {
		super(context);
	}
	
	protected void popPage() {
		PanelHost.getInstance(null).popPage();
	}

	
	/**
	 * pageDepth and title are passed through unchanged to PanelHost.pushPage.
	 */
	protected void pushPage(LinearLayout mainView, PageAnimation animation, int pageDepth, String title){
		PanelHost.getInstance(null).pushPage(mainView, animation, pageDepth, title);
	}
	
	protected boolean canGoBack(){
		return PanelHost.getInstance(null).canGoBack();
	}
	
	protected int getPageDepth(){
		return PanelHost.getInstance(null).getPageDepth();
	}
	
	protected void setPageDepth(int i){
		 PanelHost.getInstance(null).setPageDepth(i);
	}
	
	public enum PageAnimation {
		RIGHT_IN,
		LEFT_IN,
		UP_IN,	
		ALPHA,	
		NONE
	}
}
