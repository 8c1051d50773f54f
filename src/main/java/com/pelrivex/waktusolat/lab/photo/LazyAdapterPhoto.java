/*
 * Feeds a list or grid from the given PhotoItem list. The count and items are read straight from
 * that list, and an item's id is just its position. Each call to getView binds one item's picture
 * and title to a row view.
 */
package com.pelrivex.waktusolat.lab.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrivex.waktusolat.lab.R;

import java.util.ArrayList;

/**
 * List rows of Salam Kad cards: the picture and its title. Each row's tag is its PhotoItem.
 */
public class LazyAdapterPhoto extends BaseAdapter {
	private Activity activity;
	private ArrayList<PhotoItem> data;

	public LazyAdapterPhoto(Activity a, ContentResolver cr, ArrayList<PhotoItem> d) {
		activity = a;
		// The list is held by reference. Changes made to it later show up once the adapter is told
		// that the data changed.
		data = d;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused when one is passed in. Only a new row is inflated, with
		// attachToRoot false, so the parent adds the row itself.
		if (vi == null) {
			vi = activity.getLayoutInflater().inflate(R.layout.row_grid_kad, parent, false);
		}
		PhotoItem item = data.get(position);
		ImageView image = (ImageView) vi.findViewById(R.id.item_image_kad);
		// Loads the picture from the item's address into the row. The mosque drawable shows while
		// the picture loads.
		UrlImageViewHelper.setUrlDrawable(image, item.getImageUrl(), R.drawable.mosque_img_data);
		((TextView) vi.findViewById(R.id.item_text_kad)).setText(item.getTitle());
		// The item keeps the row's ImageView. When that row is recycled for another position, the
		// same view is handed to the new item as well.
		item.setImg(image);
		vi.setTag(item);
		return vi;
	}
}
