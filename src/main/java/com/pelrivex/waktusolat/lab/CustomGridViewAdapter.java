package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fills the side menu grid: an icon and a title per cell. A plugin's icon may be null, which leaves
 * the launcher icon in its place.
 */
public class CustomGridViewAdapter extends ArrayAdapter<Item> {
	private int layoutResourceId;

	/**
	 * The layout must contain item_image and item_text.
	 */
	public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<Item> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row gets its icon set on both branches, so it never keeps the previous cell's
		// icon.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		Item item = getItem(position);
		ImageView image = (ImageView) row.findViewById(R.id.item_image);
		if (item.getImage() != null) {
			image.setImageBitmap(item.getImage());
		} else {
			image.setImageResource(R.drawable.ic_launcher);
		}
		((TextView) row.findViewById(R.id.item_text)).setText(item.getTitle());
		return row;
	}
}
