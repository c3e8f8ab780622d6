/*
 * Adapts a list of strings, copied from a String array or converted from an int array, for a
 * spinner: each position gets a freshly inflated row with its text centred, larger on large
 * screens.
 */
package com.garmetra.extender.obj;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.R;

import java.util.ArrayList;

public class SpinnerItemAdapter extends BaseAdapter {
	private final ArrayList<String> items = new ArrayList<String>();
	private LayoutInflater inflater;
	private Context context;

	public SpinnerItemAdapter(Context context, String[] strs) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// strs must not be null; the strings are copied into items, so later changes to the array
		// do not show.
		for (int i = 0, length = strs.length; i < length; i++) {
			items.add(strs[i]);
		}
	}

	public SpinnerItemAdapter(Context context, int[] numbers) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0, length = numbers.length; i < length; i++) {
			items.add(numbers[i] + "");
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row.
		View view = inflater.inflate(R.layout.settings_spinner_page, null);
		TextView tv = (TextView) view.findViewById(R.id.spinner_name);
		// A position past the end leaves the text unset instead of throwing.
		if (items.size() > position)
			tv.setText(items.get(position));
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		// setTextSize(float) uses scaled pixels: 18 here and 20 in the drop-down list; black text
		// is set only on this collapsed view.
		if (ExtenderMain.isLargeScreen(context))
			tv.setTextSize(18f);
		return view;
	}
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View view = inflater.inflate(R.layout.settings_spinner_page2, null);
		TextView tv = (TextView) view.findViewById(R.id.spinner_name);
		// Unlike getView there is no bounds check, so a position past the end makes items.get
		// throw IndexOutOfBoundsException.
		tv.setText(items.get(position));
		tv.setGravity(Gravity.CENTER);
		if (ExtenderMain.isLargeScreen(context))
			tv.setTextSize(20f);
		return view;
	}

}
