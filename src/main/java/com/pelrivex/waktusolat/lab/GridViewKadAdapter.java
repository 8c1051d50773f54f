/*
 * Binds each PhotoItem to a grid cell, reusing recycled cells. A new cell is inflated once and its
 * two views are cached in a ViewHolder tag, so after that getView only sets the title and starts
 * the picture loading from the card's URL.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrivex.waktusolat.lab.photo.PhotoItem;

import java.util.ArrayList;

/**
 * Fills the Salam Kad grid: each card's picture and title. Each cell's tag is its ViewHolder.
 */
public class GridViewKadAdapter extends ArrayAdapter<PhotoItem> {
	private int layoutResourceId;

	static class ViewHolder {
		ImageView image;
		TextView imageTitle;
	}

	public GridViewKadAdapter(Context context, int layoutResourceId, ArrayList<PhotoItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// Only a freshly inflated row looks up its views. A recycled row takes them from its tag,
		// so every row this adapter hands out must carry a ViewHolder.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.item_image_kad);
			holder.imageTitle = (TextView) row.findViewById(R.id.item_text_kad);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		PhotoItem item = getItem(position);
		holder.imageTitle.setText(item.getTitle());
		// The helper loads the picture from the item's URL and shows the mosque picture as the
		// default drawable until it arrives.
		UrlImageViewHelper.setUrlDrawable(holder.image, item.getImageUrl(), R.drawable.mosque_img_data);
		return row;
	}
}
