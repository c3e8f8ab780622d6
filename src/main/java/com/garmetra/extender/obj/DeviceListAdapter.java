/*
 * Turns a list of found devices into two-line rows, one per list element, using the position as
 * each row's id. The list is held by reference, so its size and contents are read again on every
 * getCount and getView call.
 */
package com.garmetra.extender.obj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetra.extender.obj.DeviceDiscovery.DeviceInfo;

import java.util.ArrayList;

/**
 * Rows of the device choice dialog: the device's name, then its model and IP address.
 */
public class DeviceListAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy; the adapter never changes it.
	 */
	private final ArrayList<DeviceInfo> devices;
	private LayoutInflater inflater;

	public DeviceListAdapter(Context context, ArrayList<DeviceInfo> devices) {
		this.devices = devices;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only when none is offered is the platform's two-line
		// layout inflated. Both texts are set either way, so no old text is left behind.
		View view = convertView;
		if (view == null)
			view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		DeviceInfo device = devices.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(device.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(device.model + " / " + device.ip);
		return view;
	}

}
