/*
 * Builds the About page: inflates the tablet or phone layout depending on screen size, hides the
 * license row, and fills the version field with the installed package's versionName.
 */
package com.garmetra.extender;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutView extends BasePageView{

	public AboutView(Context context) {
		super(context);
		if (ExtenderMain.isLargeScreen(getContext())) 
			LayoutInflater.from(context).inflate(R.layout.extender_management_about_table, this, true);
		else
			LayoutInflater.from(context).inflate(R.layout.extender_management_about, this, true);
		bindVersion();
	}	
	
	private void bindVersion(){
		TextView appVersion = (TextView)findViewById(R.id.app_version);
		findViewById(R.id.license).setVisibility(View.GONE);
		appVersion.setText(getAPPVersion());
	}
	
	/**
	 * Falls back to an empty string when the package manager cannot find this package, so the
	 * version field is then left blank.
	 */
	private String getAPPVersion(){
		String appVersion = "";
		try {
			appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {	}
		return appVersion;
	}
}
