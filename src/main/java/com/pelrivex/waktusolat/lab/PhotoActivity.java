/*
 * Shows a grid of shareable greeting-card images titled Salam Kad, fetched in the background.
 * onCreate registers a receiver for the UPDATE_PHOTO broadcast and starts
 * CommunicationUtil.getSyncPhoto when a network is available. When that broadcast arrives,
 * populatePhotos fills the grid from the shared CariMasjidConstants.photos list. Tapping a cell
 * logs an analytics event with its title and hands the cell's bitmap to share, which writes a JPEG
 * to external storage and opens the system share chooser. Without a network the retry panel is
 * shown, and retryNetwork repeats the same check.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.photo.LazyAdapterPhoto;
import com.pelrivex.waktusolat.lab.photo.PhotoItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoActivity extends Activity {

	private SharedPreferences settings;
	private ListView list;
	private GridView gridView;
	/**
	 * Rebuilt on every populatePhotos call.
	 */
	private GridViewKadAdapter kadAdapter;
	
	private LazyAdapterPhoto adapter = null;

	private RelativeLayout layout_network;
	private Button btnBack, btnYaasin, btnKahfi;

	private TextView textLogo;

	private ProgressBar bar;
	/**
	 * Last tapped grid position, -1 until a cell is tapped.
	 */
	private int gridPosition = -1;

	/**
	 * True from the start of a photo sync until populatePhotos receives the result.
	 */
	private boolean isRunning = false;
	Context ctx = null;
	private BroadcastReceiver localReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Salam Kad");

		ctx = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		String header = settings.getString("preference_theme_value", "");
		// A missing or unusable theme value is logged and the default header colour stays.
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings,
					R.id.headerDhuhaLayout, header);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		bar = (ProgressBar) findViewById(R.id.marker_progress_2);
		gridView = (GridView) findViewById(R.id.grid_view_settings);
		layout_network = (RelativeLayout) findViewById(R.id.h_linear_layout_network);
		
		// Registered here and unregistered in onDestroy, so results arriving while the screen is
		// paused are shown too.
		localReceiver = new myPhotoReceiver(this);
		registerReceiver(localReceiver , new IntentFilter("UPDATE_PHOTO"));
		
		bar.setVisibility(View.VISIBLE);
		
		// get photo
		if (CariMasjidConstants.isNetworkAvailable(getApplicationContext())) {
			isRunning = true;
			
			CommunicationUtil.getSyncPhoto(this);
		} else {
			bar.setVisibility(View.GONE);
			if (layout_network != null) {
				layout_network.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Called from the retry panel. It hides the panel, shows the progress bar and runs the same
	 * network check as onCreate, so with no network the panel simply reappears.
	 */
	public void retryNetwork(View v) {
		bar.setVisibility(View.VISIBLE);
		
		if (layout_network != null) {
			layout_network.setVisibility(View.GONE);
		}
		
		isRunning = false;
		
		// get photo
		if (CariMasjidConstants.isNetworkAvailable(getApplicationContext())) {
			isRunning = true;
			
			CommunicationUtil.getSyncPhoto(this);
		} else {
			bar.setVisibility(View.GONE);
			if (layout_network != null) {
				layout_network.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onBackClick(View v) {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// The analytics session starts here and stops in onStop; failures are only logged.
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume () {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			if (localReceiver != null) {
				unregisterReceiver(localReceiver);
			}
		} catch (Exception e) {
			// not registered
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class myPhotoReceiver extends BroadcastReceiver
	{
		PhotoActivity main = null;
		
		myPhotoReceiver(PhotoActivity activity)
		{
			main = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the static photo list rather than intent extras, so the sync must store its
			// result in CariMasjidConstants.photos before sending UPDATE_PHOTO.
			populatePhotos(CariMasjidConstants.photos);
		}	
		
	}

	/**
	 * Hides the progress bar, replaces the grid adapter with one built over result and sets the
	 * tap handler; calling it again just swaps in a new adapter.
	 */
	public void populatePhotos(ArrayList<PhotoItem> result) {
		bar.setVisibility(View.INVISIBLE);
		isRunning = false;
		
		if (kadAdapter != null) {
			kadAdapter = null;
		}
		
		kadAdapter = new GridViewKadAdapter(this, R.layout.row_grid_kad, result);
		gridView.setAdapter(kadAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				gridPosition = position;
				
				try {
					// Get single image info
					GridViewKadAdapter.ViewHolder holder = (GridViewKadAdapter.ViewHolder) v.getTag();
					
					Drawable drawable = holder.image.getDrawable();
					Bitmap bmp = null;
					 
					// A cell whose drawable is not a BitmapDrawable, such as one still loading,
					// yields no bitmap, so the tap neither logs nor shares.
					if (drawable instanceof BitmapDrawable) {
						bmp = ((BitmapDrawable) holder.image.getDrawable()).getBitmap();
					}
					
					if (bmp != null) {
						String headline = holder.imageTitle.getText().toString();
						logEvent(headline);
						
						share(bmp);
					}
					
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}
				
			}
		});	
	}

	/**
	 * Writes bmp as a full-quality JPEG into DCIM/WSM on external storage and shares it through a
	 * file URI; any failure, such as unavailable storage, is logged and no chooser opens.
	 */
	private void share(Bitmap bmp) {
		try {
			String file_path = Environment.getExternalStorageDirectory()
					.toString() + "/DCIM/" + "WSM" + "/";

			File dir = new File(file_path);
			if (!dir.exists())
				dir.mkdirs();
			
			// clear previously shared images
			try {
				if (dir.isDirectory()) {
					File[] files = dir.listFiles();
			        if (files != null) {
				        for (File f : files) {
				            f.delete();
				        }
			        }
			    }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Date date = new Date();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The file is named from a timestamp at one-second resolution; because the folder was
			// just emptied, no older file can clash with it.
			String filename = sdf.format(date);

			File file = new File(dir, filename + ".jpg");
			FileOutputStream fOut = new FileOutputStream(file);
			
			if (bmp != null) {
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
					
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				
				startActivity(Intent.createChooser(share, "Share via"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * List-based variant: on tap it inserts the bitmap into the media store under the item's title
	 * and shares the returned content URI instead of writing its own file.
	 */
	public void populatePhotos2(ArrayList<PhotoItem> result) {
		bar.setVisibility(View.INVISIBLE);
		isRunning = false;
		
		adapter = new LazyAdapterPhoto(this, this.getContentResolver(), result);		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// Get single image info
					PhotoItem item = (PhotoItem) view.getTag();
					
					Drawable drawable = item.getImg().getDrawable();
					
					Bitmap bmp = null;

					if (drawable instanceof BitmapDrawable) {
					    bmp = ((BitmapDrawable) item.getImg().getDrawable()).getBitmap();
					} 
					
					if (bmp != null) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("image/jpeg");

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

						String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, item.getTitle(), null);
						Uri imageUri = Uri.parse(path);

						share.putExtra(Intent.EXTRA_STREAM, imageUri);
						startActivity(Intent.createChooser(share, "Share via..."));
					}
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}

			}
		});
	}

	
	/**
	 * Passes the card title and the fixed label Salam Kad to the tracker; failures are only
	 * logged.
	 */
	private void logEvent(String title) {
		try {
			// send event
			EasyTracker.getInstance().sendEvent(this, title, "Salam Kad");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
