/*
 * Adapter that fills each row of a plugin list from a PluginItem. A row shows the item's name,
 * version, package name and an icon fetched from its URL, plus a status worked out by asking the
 * PackageManager for that package's installed version. The adapter keeps the caller's ArrayList by
 * reference, so getCount and getView read whatever that list currently holds, and clearData
 * empties that same list for the caller too.
 */
package com.pelrivex.waktusolat.lab.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrivex.waktusolat.lab.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LazyAdapterPlugin extends BaseAdapter {

	private Activity activity;
	/**
	 * Same list object the caller passed in, not a copy; getCount and getView index straight into
	 * it.
	 */
	private ArrayList<PluginItem> data;
	private ContentResolver cr;
	private LayoutInflater inflater = null;
	DecimalFormat dec=new DecimalFormat("#0.0");

	public LazyAdapterPlugin(Activity a, ContentResolver cr,
			ArrayList<PluginItem> items) {
		activity = a;
		this.cr = cr;
		data = items;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the PluginItem; the row view's tag, set at the end of getView,
		// carries the item itself.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView keeps the previous item's text, icon and status colour, so every
	 * field below is set again on each call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			if (Build.MODEL.equals("GT-I9205"))
			{
				vi = inflater.inflate(R.layout.list_row_plugin, null);
			}
			else
			{
				vi = inflater.inflate(R.layout.list_row_plugin, null);		
			}
		}	

		TextView name = (TextView) vi
				.findViewById(R.id.json_app_name);
		TextView status = (TextView) vi
				.findViewById(R.id.json_status);
		TextView version = (TextView) vi
				.findViewById(R.id.json_version);		
		TextView packageName = (TextView) vi
				.findViewById(R.id.json_package_name);

		ImageView thumb_image = (ImageView) vi
				.findViewById(R.id.list_image); // thumb image
		// Drops any scale animation still attached to a recycled image view from an earlier load.
		thumb_image.setAnimation(null);

		PluginItem application = new PluginItem();
		application = data.get(position);
		// Rows with a null or empty icon URL skip the download and show the placeholder, as the
		// recycled view may still show another item's icon.
		if (application.getIconUrl()!=null && application.getIconUrl().length() > 0)
			UrlImageViewHelper.setUrlDrawable(thumb_image, application.getIconUrl(),R.drawable.mosque_img_data,new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					// try to animate image
					if (!loadedFromCache) {
						// Grows the icon from zero to full size around its centre over 300 ms; the
						// overshoot interpolator takes it slightly past full size before it
						// settles. This runs only for fresh downloads, not cache hits.
						ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
						scale.setDuration(300);
						scale.setInterpolator(new OvershootInterpolator());
						imageView.startAnimation(scale);
					}
				}
			});
		else
			UrlImageViewHelper.setUrlDrawable(thumb_image, null, R.drawable.mosque_img_data);

		// Setting all values in listview
		name.setText(application.getAppName());
		version.setText("version "+application.getVersion());
		packageName.setText(application.getPackageName());

		PackageManager pkManager = activity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is not on the device,
			// which leads to NOT INSTALLED. Any mismatch shows UPDATE, including an older listed
			// version: installed "1.2" against listed "1.3" gives UPDATE, and equal strings give
			// INSTALLED.
			PackageInfo pkInfo = pkManager.getPackageInfo(application.getPackageName(), 0);
			if (!pkInfo.versionName.equals(application.getVersion())) {
				status.setText("UPDATE");
				status.setTextColor(Color.GREEN);
			}
			else {
				status.setText("INSTALLED");
				status.setTextColor(Color.BLUE);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			status.setText("NOT INSTALLED");
			status.setTextColor(Color.BLACK);
		}
		// Stores the item on the row so click handlers can read it from the view.
		vi.setTag(application);
		return vi;

	}

	/**
	 * No notifyDataSetChanged call is made here, so the list view redraws only when the caller
	 * notifies the adapter.
	 */
	public void clearData() {
		data.clear();
	}	

}
