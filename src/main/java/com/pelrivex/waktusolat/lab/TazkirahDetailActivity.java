/*
 * Shows one tazkirah item, chosen by the "id" intent extra, and lets the user share it as an
 * image. onCreate reads the row from the local database through DBUtil, or asks CommunicationUtil
 * to fetch it when the table is empty for that id. populateData fills two title and description
 * pairs: one for the screen and one inside the share layout sv2. OnShareClick shows sv2, and
 * ShareTask waits briefly, then draws it to a PNG under external storage, opens a share chooser
 * and hides sv2 again. The static mThis holds the running instance from onCreate until back is
 * pressed.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TazkirahDetailActivity extends Activity {
	Context ctx = null;
	private SharedPreferences settings;
	/**
	 * Id of the item shown; it stays 0 when the intent carries no extras.
	 */
	private int currentID = 0;
	/**
	 * Only the value "gcm" changes back behaviour: it opens TazkirahActivity instead of just
	 * finishing.
	 */
	private String source = "";
	private String flag = "";
	private RelativeLayout layoutShare;

	/**
	 * Set in onCreate and cleared only in onBackClick, so it stays set if the activity is closed
	 * any other way.
	 */
	public static TazkirahDetailActivity mThis = null;
	private TextView textTitle;
	private TextView textTitle2;
	private TextView textDesc;
	private TextView textDesc2;
	
	private TextView textLogo;
	private TextView textLogo2;
	private TextView textHeaderSub;
	private TextView textHeaderSubShare;
	private TextView textTele;
	private Button btnBack;
	private ScrollView sv2;
	
	private ImageView bottom_action_bar_info_divider1Share;
	private ImageButton buttonInfoShare;
	private FrameLayout headerLayoutShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tazkirah_detail);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_tazkirah);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),
				"fonts/Nurkholis.ttf");
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Tazkirah");
		
		textLogo2 = (TextView) findViewById(R.id.textLogoHeader2);
		textLogo2.setTypeface(myTypeface2);
		textLogo2.setText("Tazkirah");
		

		// These share-layout header views are tinted with the same saved theme as the action bar,
		// so the shared image matches the screen.
		headerLayoutShare = (FrameLayout) findViewById(R.id.headerLayoutShare);
		buttonInfoShare = (ImageButton) findViewById(R.id.buttonInfoShare);
		bottom_action_bar_info_divider1Share = (ImageView) findViewById(R.id.bottom_action_bar_info_divider1Share);
		
		mThis = this;
		ctx = this;
		// get saved settings
		settings = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);

		String headerColor = settings.getString(
				"preference_theme_value",
				"");

		String headerColorName = settings.getString(
				"preference_theme_desc",
				"");

		// A failure in any theme call leaves the default colours but lets the rest of onCreate
		// run.
		try {

			CariMasjidConstants.changeHeaderColor(actionBar, settings,
					R.id.headerDoaLayout, headerColor);
			CariMasjidConstants
					.changeFrameLayoutColor(headerLayoutShare, headerColor);
			CariMasjidConstants.changeButtonColor(buttonInfoShare,
					headerColorName);
			
			CariMasjidConstants.changeImageColor(
					bottom_action_bar_info_divider1Share, headerColorName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		Typeface robotocondensedbold = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed-Bold.ttf");
		textTitle = (TextView) findViewById(R.id.txtTitle);
		textTitle.setTypeface(robotocondensedbold);

		textTitle2 = (TextView) findViewById(R.id.txtTitle2);
		textTitle2.setTypeface(robotocondensedbold);

		textDesc = (TextView) findViewById(R.id.txtDesc);

		textDesc2 = (TextView) findViewById(R.id.txtDesc2);
		
		textTele = (TextView) findViewById(R.id.txtTele);
		// The channel text goes through Html.fromHtml and is then joined with plain strings, so
		// the TextView receives an unstyled String.
		textTele.setText("Sumber : " + Html.fromHtml("telegram.me/DakwahTanpaHenti") + "\n" + "Click on link above to join channel");

		textHeaderSub = (TextView) findViewById(R.id.textHeaderSub);
		textHeaderSub.setText("waktu \u2022 solat \u2022 malaysia");
		
		textHeaderSubShare = (TextView) findViewById(R.id.textHeaderSubShare);
		textHeaderSubShare.setText("waktu \u2022 solat \u2022 malaysia");
		
		
		layoutShare = (RelativeLayout) findViewById(R.id.layoutShareTazkirah);
		
		sv2 = (ScrollView) findViewById(R.id.sv2);
		
		// Without extras, currentID stays 0 and source stays empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			currentID = extras.getInt("id");
			source = extras.getString("source");
			flag = extras.getString("flag");
		}

		// check if database tazkirah table is empty
		if (DBUtil.isTableTazkirahEmpty(currentID, ctx)) {
			// not sync
			CommunicationUtil.getTazkirah(Integer.toString(currentID), ctx);
		} else {
			// sync
			populateData(currentID);
		}
	}

	/**
	 * Reads the row for id and fills both the visible and the share copies. A description that is
	 * empty after trimming triggers a second fetch through getTazkirah2, keyed by currentID rather
	 * than by the id argument.
	 */
	public void populateData(int id) {
		TazkirahModel ob = DBUtil.getTazkirahDetail(id, ctx);
		if (ob != null) {
			textTitle.setText(ob.getTitle());
			textDesc.setText(ob.getDesc());
			textTitle2.setText(ob.getTitle());
			textDesc2.setText(ob.getDesc());
			
			if(TextUtils.isEmpty(ob.getDesc().trim())) {
				CommunicationUtil.getTazkirah2(Integer.toString(currentID), ctx);
			}
		}
	}

	/**
	 * Same fill as populateData but without the blank-description check, so calling it never
	 * starts another fetch.
	 */
	public void populateData2(int id) {
		TazkirahModel ob = DBUtil.getTazkirahDetail(id, ctx);
		if (ob != null) {
			textTitle.setText(ob.getTitle());
			textDesc.setText(ob.getDesc());
			textTitle2.setText(ob.getTitle());
			textDesc2.setText(ob.getDesc());

		}
	}

	/**
	 * sv2 must be visible before it can be measured and drawn; ShareTask hides it again when it
	 * finishes.
	 */
	public void OnShareClick(View v) {
		sv2.setVisibility(View.VISIBLE);
		new ShareTask().execute();

	}
	
	/**
	 * The background step only sleeps; all drawing, file writing and intent work happens in
	 * onPostExecute on the UI thread.
	 */
	private class ShareTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 400 ms pause lets sv2, now visible, get a size before onPostExecute draws
				// it. An interrupt just ends the wait early.
				Thread.sleep(400);
			} catch (InterruptedException e) {}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try{
				String file_path = Environment.getExternalStorageDirectory().toString()+ "/DCIM/WSM/";	
				File dir = new File(file_path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				// delete all existing files
				try{
					if (dir.isDirectory())
					{
					        String[] children = dir.list();
					        if (children != null) {
						        for (int i = 0; i < children.length; i++)
						        {
						            new File(dir, children[i]).delete();
						        }
					        }
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
				Date date = new Date();
		        // The name has one-second resolution, so two shares within the same second write
		        // to the same file.
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		        String filename = sdf.format(date);
		        File file = new File(dir, filename+".png");
	
		        Bitmap bmp = loadBitmapFromScrollView(sv2);
				if(bmp != null) {
					FileOutputStream fOut = new FileOutputStream(file);
					// The finally block closes the stream even if compress throws.
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					
					
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/*");
					share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The image is passed as a file URI, along with a store link as extra text.
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					share.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=com.pelrivex.waktusolat");
					
	
					startActivity(Intent.createChooser(share, "Share via"));
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// sv2 is hidden whether or not saving and sharing succeeded.
				sv2.setVisibility(View.GONE);
			}
	    }
	}
	
	/**
	 * Sizes the bitmap to the view's current width and height, paints it white so transparent
	 * areas come out white, lays the view out at its layout-param size, then draws it.
	 */
	public static Bitmap loadBitmapFromView(View v) {
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    c.drawColor(Color.WHITE);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}
	
	/**
	 * Uses the height of the first child rather than the ScrollView's own height, so the whole
	 * scrollable content is captured and not only the visible part. There is no white fill, so
	 * transparent areas stay transparent in the PNG. A zero width or height makes createBitmap
	 * throw, which ShareTask's catch absorbs.
	 */
	private  Bitmap loadBitmapFromScrollView(ScrollView v) {
		
	    // size the bitmap to the full height of the scrollable content
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getChildAt(0).getHeight(),
	            Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}

	/**
	 * Turns on the drawing cache of the window's root view and returns its bitmap. clearcache
	 * turns the cache off again, so it should follow once the bitmap has been used.
	 */
	public Bitmap takeScreenshot() {
		View rootView = findViewById(R.id.layoutShareTazkirah).getRootView();
		rootView.setDrawingCacheEnabled(true);
		return rootView.getDrawingCache();
	}

	public void clearcache() {
		View rootView = findViewById(R.id.layoutShareTazkirah).getRootView();
		rootView.setDrawingCacheEnabled(false);
	}

	/**
	 * Same save-and-share steps as ShareTask, but for a bitmap passed in and without the extra
	 * text. The output file is opened before the null check on bmp.
	 */
	private void share(Bitmap bmp) {
		try {
			String file_path = Environment.getExternalStorageDirectory().toString()+ "/DCIM/WSM/";	
			File dir = new File(file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			// delete all existing files
			try{
				if (dir.isDirectory())
				{
				        String[] children = dir.list();
				        if (children != null) {
					        for (int i = 0; i < children.length; i++)
					        {
					            new File(dir, children[i]).delete();
					        }
				        }
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			Date date = new Date();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	        String filename = sdf.format(date);
	        File file = new File(dir, filename+".png");
	        FileOutputStream fOut = new FileOutputStream(file);
			
			if(bmp != null) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			    fOut.flush();
			    fOut.close();
			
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
	 * mThis is cleared before finishing on both paths.
	 */
	public void onBackClick(View v) {
		mThis = null;
		if (source.equals("gcm")) {
			Intent intent = new Intent(this, TazkirahActivity.class);
			startActivity(intent);
			finish();
		} else {
			finish();
		}

	}

	/**
	 * The activityStart call here is paired with activityStop in onStop; exceptions from the
	 * tracker are only logged.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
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
	
	/**
	 * Opens the channel in the Telegram app when its package is installed, and otherwise through
	 * the web address in a browser.
	 */
	public void openTelegram(View v) {
		boolean isAppInstalled = isAppAvailable(getApplicationContext(), "org.telegram.messenger");
		if (isAppInstalled) {
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=DakwahTanpaHenti"));
		    startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/DakwahTanpaHenti"));
			startActivity(intent);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when no package with that name is installed,
	 * which maps to false.
	 */
	private boolean isAppAvailable(Context context, String appName)
	{
	    PackageManager pm = context.getPackageManager();
	    try
	    {
	        pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
	        return true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
}
