/*
 * Shows a static notice page, inflating the large-screen or regular layout; init() has an empty
 * body, so only the layout's own content appears.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;

public class NoticePage extends BasePageView {
	public NoticePage(Context context) {
		super(context);

		if (ExtenderMain.isLargeScreen(getContext()))
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_notice_table, this,
					true);
		else
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_notice, this,
					true);
			
		init();
	}

	private void init() {
	}

}
