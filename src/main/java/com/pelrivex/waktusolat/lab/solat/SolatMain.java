/*
 * Runs the main prayer-times screen. On creation it fills in preference defaults, wires the
 * compass, sliding grid menu and share popup, then either starts the state, area and place picker
 * or loads today's waktusolat row for the saved area code. updateview is the central refresh: it
 * shows the times, works out the current period, stores curwaktu and nextwaktu and re-arms a
 * one-minute repeating alarm; with no row it fetches the timetable or, in travel mode, re-runs
 * location. State is shared through the MyPrefsFile preferences, where onResume consumes one-shot
 * task keys. The picker dialog fields and isUpdating both act as guards that hold refreshes back.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.pelrivex.waktusolat.lab.AnalogClock;
import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.CommunicationUtil;
import com.pelrivex.waktusolat.lab.CustomGridViewAdapter;
import com.pelrivex.waktusolat.lab.DBUtil;
import com.pelrivex.waktusolat.lab.DhuhaActivity;
import com.pelrivex.waktusolat.lab.DinarActivity;
import com.pelrivex.waktusolat.lab.DoaActivity;
import com.pelrivex.waktusolat.lab.DoaAzanActivity;
import com.pelrivex.waktusolat.lab.EasyTracker;
import com.pelrivex.waktusolat.lab.HalalActivity;
import com.pelrivex.waktusolat.lab.Item;
import com.pelrivex.waktusolat.lab.JamakActivity;
import com.pelrivex.waktusolat.lab.JenazahActivity;
import com.pelrivex.waktusolat.lab.MainActivity;
import com.pelrivex.waktusolat.lab.MyLocation;
import com.pelrivex.waktusolat.lab.NiatSolatActivity;
import com.pelrivex.waktusolat.lab.PhotoActivity;
import com.pelrivex.waktusolat.lab.PluginActivity;
import com.pelrivex.waktusolat.lab.QunutActivity;
import com.pelrivex.waktusolat.lab.R;
import com.pelrivex.waktusolat.lab.TahajudActivity;
import com.pelrivex.waktusolat.lab.TazkirahActivity;
import com.pelrivex.waktusolat.lab.WiridActivity;
import com.pelrivex.waktusolat.lab.WudukActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SolatMain extends Activity {
	public static final String EXTRA_MODE = "com.pelrivex.waktusolat.extra.MODE";
	private TextView kemaskini, negeri, kawasan, subuh_time, zohor_time,
			asar_time, maghrib_time, isya_time, imsak_time, syuruk_time,
			hijriDateText;
	TextView txtGreg;
	private TextView txtCityName, txtWeekDay, txtDate, txtWeekDayShare,
			textTimeSubuhShare, textTimeZohorShare, textTimeAsarShare,
			textTimeMaghribShare, textTimeIsyakShare, txtHijriShare, textLogo;
	private LinearLayout layoutZohorShare, layoutAsarShare,
			layoutMaghribShare, layoutIsyakShare, layoutSubuhShare,
			layoutWSMShare;
	private FrameLayout headerLayoutShare;
	private Button btnBack;
	private ImageButton btnShare;
	private TextView dhuha_time;
	TextView txtDegree;
	/**
	 * Each picker dialog field is non-null only while that picker is open. updateview and the
	 * hijri sync in onCreate test these fields to avoid refreshing mid-pick, each select method
	 * nulls its own field after a pick, and onStop, onDestroy and onResume dismiss and null them
	 * before a picker is restarted.
	 */
	private AlertDialog tempatDialog = null;
	private AlertDialog tempatDialog2 = null;
	private AlertDialog negeriDialog = null;
	private AlertDialog kawasanDialog = null;
	private AlertDialog ad;
	/**
	 * tempats and tempats_gps are parallel arrays split on ", " from kawasan and kawasan_gps. A
	 * picked index reads both, so the GPS string must hold exactly as many entries as the place
	 * name list.
	 */
	private String[] tempats;
	private String[] tempats_gps;
	private ImageView imgQiblah, imageCompass;
	private SolatCompass compass;
	private Kiblat mQiblah;
	/**
	 * Points at the newest instance; onCreate, onResume and startLocationServices reassign it, and
	 * drawKiblat passes it to CariMasjidConstants.getTempatGps as the context.
	 */
	public static SolatMain mThis = null;
	private SolatDB solatdb;
	private CountDownTimer cdTimer;
	private CustomGridViewAdapter customGridAdapter;
	private GridView gridView;
	private CountDownTimer cdTimerLocation;
	private RelativeLayout layout_network, layout_search_location;
	boolean networkResult = false;
	boolean running = false;
	private SlidingMenu menuPrefs;
	private MyLocation myLocation;
	private Location locc;
	private Location currentBestLocation = null;
	private LocationInfo locationInfo = null;
	private String dateType = "Hijri";
	private String currentDirection = "0:0:0";
	private boolean use24jam = false;
	private boolean syncHijri = false;
	private boolean useAntiClock;
	private CheckBox chkTravel;
	private Dialog alertDialogLS;
	private AlertDialog updateDialog = null;
	/**
	 * -1 means no launch is pending. A grid tap stores its position and closes the menu, and the
	 * menu's close listener launches that item and puts the value back to -1.
	 */
	private int gridPosition = -1;
	private int retryCount = 0;
	private int BNN = 0;
	private static final String TAG = "waktusolatlab";

	/**
	 * Action ids for the share popup: 1 to 5 select one prayer's row for the share image, ID_ALL
	 * selects all five rows, and ID_SHARE shares a text link instead of an image.
	 */
	private static final int ID_SUBUH = 1;
	private static final int ID_ZOHOR = 2;
	private static final int ID_ASAR = 3;
	private static final int ID_MAGHRIB = 4;
	private static final int ID_ISYAK = 5;
	private static final int ID_ALL = 6;
	private static final int ID_SHARE = 7;
	private QuickAction quickAction = null;

	private final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Static, so every instance sees the same manager and pending intent; onPause, onStop,
	 * onDestroy and setLoc each remove updates for the pending intent when both are set and then
	 * null the manager.
	 */
	private static LocationManager locationmanager;
	private static PendingIntent locationPendingIntent;

	static final int pick_kawasan_request = 0;
	static final int pick_calendar_request = 1;
	/**
	 * True from the moment a timetable fetch or location refresh starts (clearText,
	 * LocationInfoTask.onPreExecute) until updateview finds a row or finds no network, or
	 * LocationInfoTask finishes. While it is true, onCreate, onResume and updateUse24jam skip
	 * updateview.
	 */
	public boolean isUpdating = false;

	TextView tvHeading;
	private ArrayList<Item> gridArray = new ArrayList<Item>();

	/**
	 * waktus keys are waktusolat column names; getKiblatFromDb fills it with reformatted times and
	 * updateTimeFormatInDb writes every entry back to today's row.
	 */
	HashMap<String, String> waktunames;
	HashMap<String, String> waktus;

	/**
	 * currentQiblahDegree is the bearing from Kiblat and offsetQiblahDegree is 360 minus it. Both
	 * stay 0 until runQiblahFromDb gets a usable angle, and checkKiblat reads 0 as no bearing.
	 */
	private float currentDegree = 0F;
	private float currentQiblahDegree = 0F;
	private float offsetQiblahDegree = 0F;

	Context ctx = null;

	private boolean isSensorWorking = false;
	private boolean isInit = true;
	boolean isMobile = false;
	boolean isWifi = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Build.MODEL picks one of three layouts: two exact model strings get solat_main_mega, a
		// model containing the checked substring gets solat_main_nexus9, and anything else gets
		// solat_main. Every later findViewById assumes the chosen layout carries the same ids.
		if (Build.MODEL.equals("GT-I9205") || Build.MODEL.equals("GT-I9200")) {
			setContentView(R.layout.solat_main_mega);

		}
		else if (Build.MODEL.contains("Nexus 9")) {
			setContentView(R.layout.solat_main_nexus9);
		}

		else {
			setContentView(R.layout.solat_main);
		}

		// Only builds the share popup from resources, so it can run before the views are bound.
		setShareMenu();

		waktunames = new HashMap<String, String>();
		waktus = new HashMap<String, String>();

		// From here mThis and ctx both refer to this instance; several helpers pass ctx rather
		// than this.
		mThis = this;
		ctx = mThis;

		// MyPrefsFile is the one preference file read and written throughout this class.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		// findViews has to run before setSettings, which checks and rewires chkTravel, and before
		// the compass, which is handed txtDegree and imageCompass.
		findViews();
		setSettings();

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		String headerColor = settings.getString("preference_theme_value", "");

		// Five stored theme colours are swapped for fixed alternate values before colouring the
		// action bar. Any other value, including the empty default on a first run, passes through
		// unchanged, and changeHeaderColor does nothing for an empty string.
		if (headerColor.equals("#C74B46")) {
			headerColor = "#E56964";
		} else if (headerColor.equals("#F4842D")) {
			headerColor = "#FFA24B";
		} else if (headerColor.equals("#3F9FE0")) {
			headerColor = "#5DBDFE";
		} else if (headerColor.equals("#5161BC")) {
			headerColor = "#6F7FDA";
		} else if (headerColor.equals("#666666")) {
			headerColor = "#848484";
		}

		// Color.parseColor inside changeHeaderColor throws on a string it cannot parse, so a bad
		// stored theme value is logged here instead of stopping onCreate.
		try {
			changeHeaderColor(headerColor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The compass gets the qiblah fields while they are still 0; runQiblahFromDb later writes
		// the real bearing straight into compass.currentKiblatAzimuth and
		// compass.offsetKiblatAzimuth.
		compass = new SolatCompass(this, currentQiblahDegree,
				offsetQiblahDegree, txtDegree);
		compass.arrowView = imageCompass;
		compass.arrowKiblatView = imgQiblah;

		// Sensor availability is read once here and again in every onResume; checkKiblat uses it
		// to choose between showing the arrow and the one-time warning.
		isSensorWorking = compass.isSensorAvailable();

		// The qiblah arrow stays hidden until checkKiblat sees a non-zero bearing and a working
		// sensor.
		imgQiblah.setVisibility(View.INVISIBLE);

		String backColor = settings.getString("preference_theme_desc", "");

		// The city label colour follows the theme name in preference_theme_desc, not the hex
		// value.
		CariMasjidConstants.changeTextViewColor(txtCityName, backColor);

		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),
				"fonts/Nurkholis.ttf");
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);

		setMenuPrefs();

		// The three display flags are cached from preferences; only the anticlockwise setting is
		// applied to a view straight away.
		use24jam = PrefsMenu.is24jam(settings);

		syncHijri = PrefsMenu.isSyncHijri(settings);

		useAntiClock = PrefsMenu.isAntiClock(settings);
		updateUseAntiClock(useAntiClock);

		String negerin = settings.getString("negeri", "");
		String kawasann = settings.getString("kawasan", "");
		String tempatn = settings.getString("tempat", "");

		// With no state, area or place saved, the state picker starts and init and the first
		// refresh are skipped; a completed pick reaches reInit, which fetches data for the new
		// place. Otherwise today's stored times are normalised, the qiblah arrow is drawn, the
		// view refreshes unless an update is running, and the two vendor background-permission
		// prompts are offered.
		if (negerin.isEmpty() && kawasann.isEmpty() && tempatn.isEmpty()) {
			openNegeriDialog();
		} else {
			init();
			if (isUpdating == false) {
				updateview();
			}
			ifHuaweiAlert();
			ifXiaomiAlert();
		}

		// The widget refresh runs on both branches, including the first-run picker path.
		CariMasjidConstants.UpdateWidgetTask(ctx);

		// The sync request is sent only when no picker dialog is open and a network is present, so
		// a first-run user still choosing a place is not interrupted by it.
		if (negeriDialog == null && kawasanDialog == null && tempatDialog == null && tempatDialog2 == null) {
			if (this.isNetworkAvailable()) {
				String country = settings.getString("country", "malaysia");

				CommunicationUtil.getSyncHijri(country, ctx);
			}
		}

		// The GPS mapping is requested only while the local table is empty, with "0" as the first
		// argument.
		if (DBUtil.isTableGpsMappingEmpty(ctx)) {
			CommunicationUtil.getGpsMapping("0", ctx);
		}
	}

	/**
	 * Builds a vertical QuickAction with seven entries that share one icon. Choosing Share App
	 * sends a text link; any other entry first sets which rows of the hidden share layout are
	 * visible, then ShareTask captures that layout and sends it as an image. A failure in either
	 * step is logged and the popup simply closes.
	 */
	private void setShareMenu() {
		ActionItem subuhItem = new ActionItem(ID_SUBUH, "Subuh",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem zohorItem = new ActionItem(ID_ZOHOR, "Zohor",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem asarItem = new ActionItem(ID_ASAR, "Asar",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem maghribItem = new ActionItem(ID_MAGHRIB, "Maghrib",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem isyakItem = new ActionItem(ID_ISYAK, "Isyak",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem allItem = new ActionItem(ID_ALL, "All",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));
		ActionItem shareItem = new ActionItem(ID_SHARE, "Share App",
				getResources().getDrawable(R.drawable.ic_action_next_item_white));

		quickAction = new QuickAction(this, QuickAction.VERTICAL);

		quickAction.addActionItem(subuhItem);
		quickAction.addActionItem(zohorItem);
		quickAction.addActionItem(asarItem);
		quickAction.addActionItem(maghribItem);
		quickAction.addActionItem(isyakItem);
		quickAction.addActionItem(allItem);
		quickAction.addActionItem(shareItem);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {

				if (actionId == ID_SHARE) {
					onShareThisAppClick();
				} else {

					try {
						showhidelayout(actionId);
						new ShareTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
	}

	private void setSettings() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// country is read before the default is written, so on a first run the Indonesia check
		// below sees an empty string and does nothing.
		String country = settings.getString("country", "");
		if (country.isEmpty()) {
			editor.putString("country", "malaysia");
		}

		// For Indonesia, a saved negeri of "Jakarta Raya" is rewritten to "Jakarta", the same name
		// getkodkawasanindonesia saves as its default.
		if (country.toLowerCase().equals("indonesia")) {
			String neIndon = settings.getString("negeri", "");
			if (!neIndon.isEmpty() && neIndon.equals("Jakarta Raya")) {
				editor.putString("negeri", "Jakarta");
			}
		}

		// Each prayer's reminder defaults to 3 minutes, written as both the display text and the
		// value; a reminder that already has a value is left alone.
		String subuh = settings.getString("reminder_subuh_value", "");
		if (subuh.isEmpty()) {
			editor.putString("reminder_subuh_desc", "3 minutes");
			editor.putString("reminder_subuh_value", "3");
		}
		String zohor = settings.getString("reminder_zohor_value", "");
		if (zohor.isEmpty()) {
			editor.putString("reminder_zohor_desc", "3 minutes");
			editor.putString("reminder_zohor_value", "3");
		}
		String asar = settings.getString("reminder_asar_value", "");
		if (asar.isEmpty()) {
			editor.putString("reminder_asar_desc", "3 minutes");
			editor.putString("reminder_asar_value", "3");
		}
		String maghrib = settings.getString("reminder_maghrib_value", "");
		if (maghrib.isEmpty()) {
			editor.putString("reminder_maghrib_desc", "3 minutes");
			editor.putString("reminder_maghrib_value", "3");
		}
		String isya = settings.getString("reminder_isya_value", "");
		if (isya.isEmpty()) {
			editor.putString("reminder_isya_desc", "3 minutes");
			editor.putString("reminder_isya_value", "3");
		}

		// An empty provider becomes the default provider string resource, which doSyncHijriResult
		// later compares against.
		String key_provider_selected = settings.getString(
				"key_provider_selected", "");
		if (key_provider_selected.isEmpty()) {
			editor.putString("key_provider_selected",
					getResources().getString(R.string.key_JAKIM));
		}

		// A missing auto-location key counts as on here, whereas startLocationServices and reInit
		// treat a missing key as off.
		boolean flag = settings.getBoolean("preference_auto_location", true);
		if (!flag) {
			LocationLibrary.stopAlarmAndListener(this.getBaseContext());
		}

		// Travel mode depends on auto location: if auto location was off, the location library's
		// alarm and listener are stopped and started again and the preference is forced on.
		boolean travel = PrefsLocation.getTravel(settings);
		if (travel) {
			if (!flag) {
				LocationLibrary.stopAlarmAndListener(this.getBaseContext());
				LocationLibrary.startAlarmAndListener(this.getBaseContext());
				editor.putBoolean("preference_auto_location", true);
			}
		}

		// Syncs the checkbox with the stored travel flag. As everywhere in this class, the click
		// listener is removed, setChecked is called, and a fresh listener is attached.
		if (travel) {
			this.chkTravel.setOnClickListener(null);
			this.chkTravel.setChecked(true);
			setTravelOnClick();
		} else {
			this.chkTravel.setOnClickListener(null);
			this.chkTravel.setChecked(false);
			setTravelOnClick();
		}

		// One apply covers every default written above; nothing is written when all keys were
		// already present.
		editor.apply();
	}

	/**
	 * Public re-sync of chkTravel with the stored travel flag, using the same steps as the end of
	 * setSettings.
	 */
	public void setTravelInfo() {

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		boolean travel = PrefsLocation.getTravel(settings);
		if (travel) {
			this.chkTravel.setOnClickListener(null);
			this.chkTravel.setChecked(true);
			setTravelOnClick();
		} else {
			this.chkTravel.setOnClickListener(null);
			this.chkTravel.setChecked(false);
			setTravelOnClick();
		}
		
	}

	/**
	 * Attaches a left sliding menu over the content, full-screen touch to open, holding the
	 * settings grid; setGridIcons fills that grid later, from onStart.
	 */
	private void setMenuPrefs() {
		menuPrefs = new SlidingMenu(this);
		menuPrefs.setMode(SlidingMenu.LEFT);
		menuPrefs.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuPrefs.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		// Tell the menu what we want to display inside.
		menuPrefs.setMenu(R.layout.settings_grid_layout);
		menuPrefs.setShadowWidthRes(R.dimen.shadow_width);
		menuPrefs.setShadowDrawable(R.drawable.shadow);
		menuPrefs.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuPrefs.setSlidingEnabled(true);

		// Launching waits until the menu has finished closing: the grid tap only records
		// gridPosition. The chosen intent gets sourceActivity plus both theme values, and
		// gridPosition returns to -1 whether or not the launch succeeds, so a later close launches
		// nothing.
		menuPrefs.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() {
				if (gridPosition != -1) {
					try {
						Intent intent = gridArray.get(gridPosition)
								.getIntent();

						intent.putExtra("sourceActivity", "waktusolat");

						SharedPreferences settings = getSharedPreferences(
								"MyPrefsFile", MODE_PRIVATE);

						String headerColor = settings.getString(
								"preference_theme_value", "");
						String backColor = settings.getString(
								"preference_theme_desc", "");

						intent.putExtra("headerColor", headerColor);
						intent.putExtra("backColor", backColor);

						SolatMain.this.startActivity(intent);

					} catch (ActivityNotFoundException anf) {
						anf.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					gridPosition = -1;
				}

			}
		});

		// Starts with the content showing and the menu closed.
		menuPrefs.showContent();
	}

	/**
	 * Rebuilds the grid list on each onStart, so plugins installed meanwhile appear after
	 * returning. Eleven fixed entries come first, then installed plugin packages, then six more
	 * fixed entries ending with Settings, so the number of plugins shifts the positions of those
	 * last six.
	 */
	private void setGridIcons() {

		// Clearing first keeps repeated starts from duplicating entries.
		gridArray.clear();

		Bitmap halalIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.halal_icon);

		Bitmap tazkirahIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.tazkirah);

		Bitmap homeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.mosque_img);

		Bitmap doaIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.zikir_icon);

		Bitmap qunutIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.qunut_icon);

		Bitmap dhuhaIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.dhuha_icon);

		Bitmap jamakIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.jamak_icon);

		Bitmap wiridIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.wirid_icon);

		Bitmap userIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_action_settings);

		Bitmap wudukIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.wuduk_icon);

		Bitmap azanIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.doa_azan);

		Bitmap dinarIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.dinar_icon);

		Bitmap jenazahIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.jenazah_icon);

		Bitmap tahajjudIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.tahajjud_icon);

		Bitmap niatSolatIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.niatsolat_icon);

		Bitmap pluginIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_action_plugin);

		BitmapFactory.decodeResource(getResources(),
				R.drawable.diagnostic_icon);

		Bitmap kadIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.kad_icon);

		addGridItems("Wuduk", wudukIcon, new Intent(this, WudukActivity.class));
		addGridItems("Niat Solat", niatSolatIcon, new Intent(this,
				NiatSolatActivity.class));
		addGridItems("Wirid & Zikir", wiridIcon, new Intent(this,
				WiridActivity.class));
		addGridItems("Doa Solat", doaIcon, new Intent(this, DoaActivity.class));
		addGridItems("Doa Qunut", qunutIcon, new Intent(this,
				QunutActivity.class));
		addGridItems("Doa Selepas Azan", azanIcon, new Intent(this,
				DoaAzanActivity.class));
		addGridItems("Solat Dhuha", dhuhaIcon, new Intent(this,
				DhuhaActivity.class));
		addGridItems("Solat Jamak", jamakIcon, new Intent(this,
				JamakActivity.class));
		addGridItems("Solat Tahajjud", tahajjudIcon, new Intent(this,
				TahajudActivity.class));
		addGridItems("Solat Jenazah", jenazahIcon, new Intent(this,
				JenazahActivity.class));

		addGridItems("Ayat Seribu Dinar", dinarIcon, new Intent(this,
				DinarActivity.class));

		// A failure while scanning packages leaves the plugin slice empty but keeps the rest of
		// the grid.
		try {
			getPlugins();
		} catch (Exception e) {
			e.printStackTrace();
		}

		addGridItems("Tazkirah", tazkirahIcon, new Intent(this,
				TazkirahActivity.class));
		addGridItems("Halal Food", halalIcon,
				new Intent(this, HalalActivity.class));
		addGridItems("Masjid", homeIcon, new Intent(this, MainActivity.class));
		addGridItems("Plugins", pluginIcon,
				new Intent(this, PluginActivity.class));
		addGridItems("Salam Kad", kadIcon, new Intent(this,
				PhotoActivity.class));
		addGridItems("Settings", userIcon, new Intent(this, PrefsMenu.class));

		gridView = (GridView) menuPrefs.findViewById(R.id.grid_view_settings);
		customGridAdapter = new CustomGridViewAdapter(this, R.layout.row_grid,
				gridArray);
		gridView.setAdapter(customGridAdapter);

		// A tap only stores the position and closes the menu; setMenuPrefs' close listener does
		// the launch.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				gridPosition = position;
				menuPrefs.showContent();
			}
		});

	}

	private void addGridItems(String title, Bitmap image, Intent openActivity) {
		gridArray.add(new Item(image, title, openActivity));
	}

	/**
	 * Plugins are installed packages whose names start with com.pelrivex.waktusolat.plugins. They are
	 * placed in the middle of the grid, between the fixed items.
	 */
	private void getPlugins() {
		// Plugins are added in the order getInstalledPackages returns them, without sorting.
		ArrayList<PInfo> apps = getInstalledApps(false); /*
														 * false = no system
														 * packages
														 */

		for (PInfo info : apps) {
			gridArray.add(new Item(info.icon, info.title, info.intent));
		}
	}

	/**
	 * Details of one plugin package; getPlugins copies only icon, title and intent into the grid.
	 */
	class PInfo {
		public Bitmap icon;
		public String title = "";
		public String pname = "";
		public String versionName = "";
		public int versionCode = 0;
		public Intent intent;
	}

	/**
	 * Works only for a BitmapDrawable. Any other drawable type fails the cast, the exception is
	 * caught and null is returned, so a plugin can reach the grid with a null icon.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap bitmap = null;
		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * With getSysPackages false, every package whose versionName is null is skipped before the
	 * name prefix is tested. Each match gets its launch intent, label, version name and code, and
	 * its icon converted to a bitmap.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();

		PackageManager pkManager = getPackageManager();
		List<PackageInfo> packs = pkManager.getInstalledPackages(0);

		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
			}

			// A plain prefix test: any package whose name begins with this string is listed.
			if (p.packageName.startsWith("com.pelrivex.waktusolat.plugins")) {
				PInfo newInfo = new PInfo();

				newInfo.intent = pkManager
						.getLaunchIntentForPackage(p.packageName);
				newInfo.title = p.applicationInfo.loadLabel(pkManager)
						.toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = getBitmapFromDrawable(p.applicationInfo
						.loadIcon(pkManager));
				res.add(newInfo);
			}
		}
		return res;
	}

	/**
	 * ID_ALL shows all five prayer rows and hides layoutWSMShare; a single prayer id shows only
	 * that row plus layoutWSMShare. Any other id leaves every visibility as it was.
	 */
	private void showhidelayout(int actionId) {
		switch (actionId) {
		case ID_ALL:
			layoutZohorShare.setVisibility(View.VISIBLE);
			layoutAsarShare.setVisibility(View.VISIBLE);
			layoutMaghribShare.setVisibility(View.VISIBLE);
			layoutIsyakShare.setVisibility(View.VISIBLE);
			layoutSubuhShare.setVisibility(View.VISIBLE);
			layoutWSMShare.setVisibility(View.GONE);
			break;
		case ID_SUBUH:
			layoutZohorShare.setVisibility(View.GONE);
			layoutAsarShare.setVisibility(View.GONE);
			layoutMaghribShare.setVisibility(View.GONE);
			layoutIsyakShare.setVisibility(View.GONE);
			layoutSubuhShare.setVisibility(View.VISIBLE);
			layoutWSMShare.setVisibility(View.VISIBLE);
			break;
		case ID_ZOHOR:
			layoutSubuhShare.setVisibility(View.GONE);
			layoutZohorShare.setVisibility(View.VISIBLE);
			layoutAsarShare.setVisibility(View.GONE);
			layoutMaghribShare.setVisibility(View.GONE);
			layoutIsyakShare.setVisibility(View.GONE);
			layoutWSMShare.setVisibility(View.VISIBLE);
			break;
		case ID_ASAR:
			layoutZohorShare.setVisibility(View.GONE);
			layoutAsarShare.setVisibility(View.VISIBLE);
			layoutSubuhShare.setVisibility(View.GONE);
			layoutMaghribShare.setVisibility(View.GONE);
			layoutIsyakShare.setVisibility(View.GONE);
			layoutWSMShare.setVisibility(View.VISIBLE);
			break;
		case ID_MAGHRIB:
			layoutZohorShare.setVisibility(View.GONE);
			layoutAsarShare.setVisibility(View.GONE);
			layoutMaghribShare.setVisibility(View.VISIBLE);
			layoutSubuhShare.setVisibility(View.GONE);
			layoutIsyakShare.setVisibility(View.GONE);
			layoutWSMShare.setVisibility(View.VISIBLE);
			break;
		case ID_ISYAK:
			layoutZohorShare.setVisibility(View.GONE);
			layoutAsarShare.setVisibility(View.GONE);
			layoutMaghribShare.setVisibility(View.GONE);
			layoutIsyakShare.setVisibility(View.VISIBLE);
			layoutSubuhShare.setVisibility(View.GONE);
			layoutWSMShare.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * getKiblatFromDb fills waktus from today's row and updateTimeFormatInDb writes those values
	 * back, so a later updateview parses times like 13:15 rather than 1:15, which HH:mm would read
	 * as 01:15. drawKiblat works from the saved GPS string and does not depend on the first two.
	 */
	public void init() {
		isInit = true;

		getKiblatFromDb();
		updateTimeFormatInDb();
		drawKiblat();
	}

	/**
	 * Both strings must parse as decimals; an empty one skips everything. An angle of exactly 0 or
	 * 360 is treated as no result and keeps the previous bearing. Example: an angle of 292.5 gives
	 * an offset of 67.5, both go into the compass, and checkKiblat then sets visibility.
	 */
	private void runQiblahFromDb(String mLatitude, String mLongitude) {
		if (!mLatitude.isEmpty() && !mLongitude.isEmpty()) {

			mQiblah = new Kiblat(Double.parseDouble(mLatitude),
					Double.parseDouble(mLongitude));

			float angle = mQiblah.getQiblahAngle();
			if (angle != 0F && angle != 360F) {

				currentQiblahDegree = angle;
				offsetQiblahDegree = 360F - currentQiblahDegree;

				compass.currentKiblatAzimuth = currentQiblahDegree;
				compass.offsetKiblatAzimuth = offsetQiblahDegree;

				checkKiblat();
			}

		}
	}

	/**
	 * OK opens the app's store page by package id; updateDialog holds the open dialog and is
	 * cleared by either button.
	 */
	public void showUpdateAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Waktu Solat Update");
		alertDialog.setIcon(R.drawable.ic_launcher);
		String msg = "New version available for updates. Do you want to update now?";
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ "com.pelrivex.waktusolat"));
							SolatMain.this.startActivity(intent);
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateDialog = null;
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						updateDialog = null;
					}
				});

		updateDialog = alertDialog.show();
	}

	/**
	 * Only the properties and masjid ids are handled; any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.id_menu_properties:
			handled = true;

			Intent intent = new Intent(this, PrefsMenu.class);
			this.startActivity(intent);
			break;
		case R.id.id_menu_masjid:
			handled = true;

			Intent intent2 = new Intent(this, MainActivity.class);
			this.startActivity(intent2);
			break;
		}

		return handled;
	}

	/**
	 * The compass starts and the grid is rebuilt on every start; onStop stops the compass again.
	 * Any failure is logged so the activity still starts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			compass.start();
			setGridIcons();
			EasyTracker.getInstance().activityStart(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Non-cancellable prompt. OK records open_location_services as true and opens the system
	 * location settings; Cancel records false, falls back to the manual state picker and closes
	 * the prompt.
	 */
	private void showLocationServicesAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Services Not Active");
		builder.setMessage("Please enable Location Services and GPS to locate your current location. Click cancel if your wish to select your location manually.");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {

							SharedPreferences settings = getSharedPreferences(
									"MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							editor.putBoolean("open_location_services", true);
							editor.apply();

							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							SolatMain.this.startActivity(myIntent);
							
							
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							SharedPreferences settings = getSharedPreferences(
									"MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							editor.putBoolean("open_location_services", false);
							editor.apply();

							openNegeriDialog();
							alertDialogLS.dismiss();
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});

		alertDialogLS = builder.create();
		alertDialogLS.setCanceledOnTouchOutside(false);
		alertDialogLS.setCancelable(false);
		alertDialogLS.show();
	}

	/**
	 * Returns true only when it showed a prompt, which happens when either the GPS or the network
	 * provider is off. onResume starts location services only on false. OK opens location settings
	 * and dismisses the prompt held in alertDialogLS.
	 */
	private boolean showLocationServicesAlert2() {
		boolean shown = false;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// GPS and Network Both are ON

		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Location Services Not Active");
			builder.setMessage("Please enable Location Services or GPS to locate your current location");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							try {
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								SolatMain.this.startActivity(myIntent);
								alertDialogLS.dismiss();
							} catch (ActivityNotFoundException anf) {
								anf.printStackTrace();
							}
						}
					});
			alertDialogLS = builder.create();
			alertDialogLS.setCanceledOnTouchOutside(false);
			alertDialogLS.setCancelable(false);
			alertDialogLS.show();
			shown = true;
		}

		return shown;
	}

	/**
	 * Prompt for switching on travel mode while a location provider is off; OK opens the system
	 * location settings.
	 */
	private void showTravelLocationServicesAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Services Not Active");
		builder.setMessage("Please enable Location Services or GPS to locate your current location.");

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							SolatMain.this.startActivity(myIntent);
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});

		alertDialogLS = builder.create();
		alertDialogLS.setCanceledOnTouchOutside(false);
		alertDialogLS.setCancelable(false);
		alertDialogLS.show();
	}

	/**
	 * Travel mode is offered only when both GPS and network providers are on. Otherwise the
	 * settings prompt is shown and the box is unticked at once, since the click had already ticked
	 * it.
	 */
	private void OnTravelClick() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// GPS and Network Both are ON
			showTravelOnAlert();
		} else {
			showTravelLocationServicesAlert();
			this.chkTravel.setOnClickListener(null);
			this.chkTravel.setChecked(false);
			setTravelOnClick();
		}
	}

	/**
	 * alertDialogLS is shared by every location prompt, so whatever it holds is closed first. OK
	 * saves preference_travel and request_travel as true and runs LocationInfoTask with the
	 * application context, which blanks the times and then forces a location update; Cancel
	 * unticks the box.
	 */
	private void showTravelOnAlert() {

		if (alertDialogLS != null) {
			alertDialogLS.dismiss();
			alertDialogLS = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Travelling Alert");
		builder.setMessage("Turn ON this feature only when you travel outside Malaysia, Brunei, Singapore and Indonesia. \n\nClick OK to proceed.");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							SharedPreferences settings = getSharedPreferences(
									"MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("preference_travel", true);
							editor.putBoolean("request_travel", true);
							editor.apply();

							new LocationInfoTask(getApplicationContext())
									.execute();

						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							SolatMain.this.chkTravel.setOnClickListener(null);
							SolatMain.this.chkTravel.setChecked(false);
							setTravelOnClick();
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});

		alertDialogLS = builder.create();
		alertDialogLS.setCanceledOnTouchOutside(false);
		alertDialogLS.setCancelable(false);
		alertDialogLS.show();
	}

	/**
	 * OK clears preference_travel but still sets request_travel, runs the same LocationInfoTask
	 * and leaves the box unticked. Cancel ticks it again, because the click that opened this
	 * dialog had already unticked it.
	 */
	private void showTravelOffAlert() {

		if (alertDialogLS != null) {
			alertDialogLS.dismiss();
			alertDialogLS = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Travelling Alert");
		builder.setMessage("Are you sure to turn OFF this feature?\n\nClick OK to proceed.");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {

							SharedPreferences settings = getSharedPreferences(
									"MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("preference_travel", false);
							editor.putBoolean("request_travel", true);
							editor.apply();

							new LocationInfoTask(getApplicationContext())
									.execute();
							
							SolatMain.this.chkTravel.setOnClickListener(null);
							SolatMain.this.chkTravel.setChecked(false);
							setTravelOnClick();

						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							SolatMain.this.chkTravel.setOnClickListener(null);
							SolatMain.this.chkTravel.setChecked(true);
							setTravelOnClick();
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});

		alertDialogLS = builder.create();
		alertDialogLS.setCanceledOnTouchOutside(false);
		alertDialogLS.setCancelable(false);
		alertDialogLS.show();
	}

	/**
	 * Retry arms a 60-second one-shot timer whose finish reopens this same dialog, then forces a
	 * new location update; updateview cancels that timer whenever it refreshes, so the dialog
	 * returns only if no refresh happens within the minute. Manual turns open_location_services
	 * off, hides the searching banner and opens the state picker.
	 */
	private void doLocationNotDetect() {

		if (alertDialogLS != null) {
			alertDialogLS.dismiss();
			alertDialogLS = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Not Detected");
		builder.setMessage("Unable to locate your current location.");
		builder.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							cdTimerLocation = new CountDownTimer(60000, 1000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									doLocationNotDetect();
								}
							}.start();
							startLocationServices();
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});
		builder.setNegativeButton("Manual",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {

							SharedPreferences settings = getSharedPreferences(
									"MyPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							editor.putBoolean("open_location_services", false);
							editor.apply();

							layout_search_location.setVisibility(View.GONE);

							openNegeriDialog();
							alertDialogLS.dismiss();
						} catch (ActivityNotFoundException anf) {
							anf.printStackTrace();
						}
					}
				});

		alertDialogLS = builder.create();
		alertDialogLS.setCanceledOnTouchOutside(false);
		alertDialogLS.setCancelable(false);
		alertDialogLS.show();
	}

	/**
	 * Forces preference_auto_location on if it is not already, then asks the location library for
	 * an immediate update through getAutoLocation.
	 */
	private void startLocationServices() {
		mThis = this;
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		boolean isAutoLocation = settings.getBoolean("preference_auto_location",
				false);

		if (!isAutoLocation) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("preference_auto_location", true);
			editor.apply();
		}

		getAutoLocation();
	}

	/**
	 * Stops the compass, dismisses and nulls all four picker fields so onResume can restart the
	 * state picker cleanly when no place is saved, and stops location updates on the shared static
	 * manager. Every step is inside one try, so a failure skips the remaining ones.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {
			compass.stop();

			if (tempatDialog != null) {
				tempatDialog.dismiss();
				tempatDialog = null;
			}

			if (tempatDialog2 != null) {
				tempatDialog2.dismiss();
				tempatDialog2 = null;
			}

			if (negeriDialog != null) {
				negeriDialog.dismiss();
				negeriDialog = null;
			}

			if (kawasanDialog != null) {
				kawasanDialog.dismiss();
				kawasanDialog = null;
			}

			if (locationmanager != null) {
				if (locationPendingIntent != null) {
					locationmanager.removeUpdates(locationPendingIntent);
				}
				locationmanager = null;
			}

			EasyTracker.getInstance().activityStop(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same dialog and location teardown as onStop, without stopping the compass or the tracker.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {

			Log.d(TAG, "Destroying doalogs.");
			if (tempatDialog != null) {
				tempatDialog.dismiss();
				tempatDialog = null;
			}

			if (tempatDialog2 != null) {
				tempatDialog2.dismiss();
				tempatDialog2 = null;
			}

			if (negeriDialog != null) {
				negeriDialog.dismiss();
				negeriDialog = null;
			}

			if (kawasanDialog != null) {
				kawasanDialog.dismiss();
				kawasanDialog = null;
			}

			if (locationmanager != null) {
				if (locationPendingIntent != null) {
					locationmanager.removeUpdates(locationPendingIntent);
				}
				locationmanager = null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sensor availability is re-read on each resume because checkKiblat relies on it.
		try {
			compass.start();
			isSensorWorking = compass.isSensorAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mThis = this;
		if (ctx == null) {
			ctx = this;
		}
		ctx = mThis;

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String negerin = settings.getString("negeri", "");
		String kawasann = settings.getString("kawasan", "");
		String tempatn = settings.getString("tempat", "");

		// With no place saved, any half-finished picker is torn down and the flow restarts at the
		// state list.
		if (negerin.isEmpty() && kawasann.isEmpty() && tempatn.isEmpty()) {

			if (tempatDialog2 != null) {
				tempatDialog2.dismiss();
				tempatDialog2 = null;
			}

			if (kawasanDialog != null) {
				kawasanDialog.dismiss();
				kawasanDialog = null;
			}

			if (negeriDialog != null) {
				negeriDialog.dismiss();
				negeriDialog = null;
			}
			openNegeriDialog();
		}

		if (isUpdating == false) {
			updateview();
		}

		drawKiblat();

		CariMasjidConstants.UpdateWidgetTask(ctx);

		// The task keys below are one-shot requests left in MyPrefsFile. Each is cleared before
		// acting, so the action runs once even if it fails. task takes one value per resume: a
		// timetable refetch, an auto-location update if enabled, or updateHijri, which is only
		// cleared.
		String task = settings.getString("task", "");
		if (task.equals("updateJadualByTask")) {
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("task", "");
			editor.apply();

			updateJadualByTask();

		} else if (task.equals("auto_location")) {
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("task", "");
			editor.apply();

			boolean isAutoLocation = settings.getBoolean(
					"preference_auto_location", false);
			if (isAutoLocation) {
				getAutoLocation();
			}

		} else if (task.equals("updateHijri")) {

			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();
			editor.putString("task", "");
			editor.apply();

		}

		// task24jam re-reads preference_use_24jam, then refreshes the view and the widget through
		// updateUse24jam.
		String task24jam = settings.getString("task24jam", "");
		if (task24jam.equals("updateUse24jam")) {

			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("task24jam", "");
			editor.apply();

			boolean val = settings
					.getBoolean("preference_use_24jam", false);
			updateUse24jam(val);

		}

		String taskAntiClock = settings.getString("taskAntiClock", "");
		if (taskAntiClock.equals("updateUseAntiClock")) {

			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("taskAntiClock", "");
			editor.apply();

			boolean val = settings
					.getBoolean("preference_use_anticlock", false);
			updateUseAntiClock(val);

		}

		// A theme change recolours the header and the city text in place, without recreating the
		// activity.
		String taskTheme = settings.getString("taskTheme", "");
		if (taskTheme.equals("updateTheme")) {

			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("taskTheme", "");
			editor.apply();

			String newColor = settings.getString("preference_theme_value", "");
			changeHeaderColor(newColor);

			String backColor = settings.getString("preference_theme_desc", "");
			CariMasjidConstants.changeTextViewColor(txtCityName, backColor);

		}

		// For a travel change: travel on forces auto location, restarting the location library and
		// forcing an update if it was off, then ticks the box; travel off unticks it. With a
		// network, LocationInfoTask then blanks the times and requests a new location.
		String taskTravel = settings.getString("taskTravel", "");
		if (taskTravel.equals("travel")) {
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("taskTravel", "");
			editor.apply();

			boolean travel = PrefsLocation.getTravel(settings);
			
			if (travel) {
				boolean flag = settings.getBoolean("preference_auto_location",
						false);
				if (!flag) {
					settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
					editor = settings.edit();
					editor.putBoolean("preference_auto_location", true);
					editor.apply();

					LocationLibrary.stopAlarmAndListener(this.getBaseContext());
					LocationLibrary.startAlarmAndListener(this.getBaseContext());

					getAutoLocation();
				}

				if (!chkTravel.isChecked()) {
					this.chkTravel.setOnClickListener(null);
					this.chkTravel.setChecked(true);
					setTravelOnClick();
				}

			} else {
				if (chkTravel.isChecked()) {
					this.chkTravel.setOnClickListener(null);
					this.chkTravel.setChecked(false);
					setTravelOnClick();

				}
			}

			if (this.isNetworkAvailable()) {
				new LocationInfoTask(this).execute();
			}

		}

		// task_provider and task_correction lead to the same check, but task_correction is only
		// looked at when task_provider is empty; if both are set, the correction key stays until a
		// later resume.
		String task_provider = settings.getString("task_provider", "");
		if (!task_provider.isEmpty()) {
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();
			editor.putString("task_provider", "");
			editor.apply();

			boolean shown = showLocationServicesAlert2();
			if (!shown) {
				startLocationServices();
			}

		} else {
			String task_correction = settings.getString("task_correction", "");
			if (!task_correction.isEmpty()) {
				settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				editor = settings.edit();
				editor.putString("task_correction", "");
				editor.apply();

				boolean shown = showLocationServicesAlert2();
				if (!shown) {
					startLocationServices();
				}
			}
		}
	}

	/**
	 * Stops the compass, kills MyLocation's GPS when one exists, and removes location updates on
	 * the shared manager.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			compass.stop();

			if (myLocation != null) {
				myLocation.killGps();
			}

			if (locationmanager != null) {
				if (locationPendingIntent != null) {
					locationmanager.removeUpdates(locationPendingIntent);
				}
				locationmanager = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Back closes the sliding menu first; with the menu closed the task moves to the background
	 * instead of finishing, so this activity stays alive.
	 */
	@Override
	public void onBackPressed() {
		if (menuPrefs.isMenuShowing()) {
			menuPrefs.showContent();
		} else {
			try {
				moveTaskToBack(true);
			} catch (ActivityNotFoundException anf) {
				anf.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * No bearing (current 0, or offset 0 or 360) hides the arrow and degree text. With a bearing
	 * they show only if the sensor works; otherwise they stay hidden and an alert appears once,
	 * remembered by isShowWarningCompass so it is not shown again. All view changes go through
	 * runOnUiThread.
	 */
	private void checkKiblat() {
		if (currentQiblahDegree == 0 || offsetQiblahDegree == 360
				|| offsetQiblahDegree == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					imgQiblah.setVisibility(View.INVISIBLE);
					txtDegree.setVisibility(View.INVISIBLE);

				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					if (isSensorWorking) {
						imgQiblah.setVisibility(View.VISIBLE);
						txtDegree.setVisibility(View.VISIBLE);
					} else {

						imgQiblah.setVisibility(View.INVISIBLE);
						txtDegree.setVisibility(View.INVISIBLE);

						SharedPreferences settings = getSharedPreferences(
								"MyPrefsFile", MODE_PRIVATE);
						boolean isShowWarningCompass = settings.getBoolean(
								"isShowWarningCompass", false);

						if (!isShowWarningCompass) {
							try {
								AppMsg.makeText(
										SolatMain.this,
										"Compass is not supported in your device. Kiblat disabled.",
										AppMsg.STYLE_ALERT).show();
							} catch (Exception e) {
							}

							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("isShowWarningCompass", true);
							editor.apply();
						}
					}
				}
			});
		}

	}

	/**
	 * Binds the views the class uses from the layout chosen in onCreate. headerLayoutShare keeps
	 * its drawing cache enabled so ShareTask can read it as a bitmap.
	 */
	private void findViews() {

		imsak_time = (TextView) findViewById(R.id.imsak_time);
		subuh_time = (TextView) findViewById(R.id.subuh_time);
		syuruk_time = (TextView) findViewById(R.id.syuruk_time);
		dhuha_time = (TextView) findViewById(R.id.dhuha_time);
		zohor_time = (TextView) findViewById(R.id.zohor_time);
		asar_time = (TextView) findViewById(R.id.asar_time);
		maghrib_time = (TextView) findViewById(R.id.maghrib_time);
		isya_time = (TextView) findViewById(R.id.isya_time);
		negeri = (TextView) findViewById(R.id.negeri);
		kawasan = (TextView) findViewById(R.id.kawasan);
		kemaskini = (TextView) findViewById(R.id.kemaskini);
		hijriDateText = (TextView) findViewById(R.id.hijriDateText);

		txtCityName = (TextView) findViewById(R.id.txtCityName);
		txtWeekDay = (TextView) findViewById(R.id.txtWeekDay);

		// The day name is set here once and again on every refresh.
		txtWeekDay.setText(CariMasjidConstants.getDayName());
		Typeface islamic = Typeface.createFromAsset(getAssets(),
				"fonts/trajan.ttf");

		txtGreg = (TextView) findViewById(R.id.txtGreg);
		txtGreg.setTypeface(islamic);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtDate.setTypeface(islamic);
		txtDegree = (TextView) findViewById(R.id.txtDegree);
		txtDegree.setTypeface(islamic);

		txtWeekDayShare = (TextView) findViewById(R.id.txtWeekDay_share);
		textTimeSubuhShare = (TextView) findViewById(R.id.textTimeSubuhShare);
		textTimeZohorShare = (TextView) findViewById(R.id.textTimeZohorShare);
		textTimeAsarShare = (TextView) findViewById(R.id.textTimeAsarShare);
		textTimeMaghribShare = (TextView) findViewById(R.id.textTimeMaghribShare);
		textTimeIsyakShare = (TextView) findViewById(R.id.textTimeIsyakShare);

		txtHijriShare = (TextView) findViewById(R.id.txtHijriShare);
		headerLayoutShare = (FrameLayout) findViewById(R.id.headerLayoutShare);
		headerLayoutShare.setDrawingCacheEnabled(true);

		layoutSubuhShare = (LinearLayout) findViewById(R.id.layoutSubuhShare);
		layoutZohorShare = (LinearLayout) findViewById(R.id.layoutZohorShare);
		layoutAsarShare = (LinearLayout) findViewById(R.id.layoutAsarShare);
		layoutMaghribShare = (LinearLayout) findViewById(R.id.layoutMaghribShare);
		layoutIsyakShare = (LinearLayout) findViewById(R.id.layoutIsyakShare);
		layoutWSMShare = (LinearLayout) findViewById(R.id.layoutWSMShare);

		imageCompass = (ImageView) findViewById(R.id.imgCompass);
		imgQiblah = (ImageView) findViewById(R.id.imgQiblah);

		tvHeading = (TextView) findViewById(R.id.tvHeading);

		layout_network = (RelativeLayout) findViewById(R.id.h_linear_layout_network_main);
		layout_search_location = (RelativeLayout) findViewById(R.id.layout_search_location);

		chkTravel = (CheckBox) findViewById(R.id.chk_travel);
		// chkTravel gets its listener here, before setSettings rewires it.
		setTravelOnClick();
	}

	/**
	 * The listener reads the box's new state: ticked leads to the provider checks for travel mode,
	 * unticked to a confirmation that may tick it back.
	 */
	private void setTravelOnClick() {
		chkTravel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				if (((CheckBox) v).isChecked()) {
					SolatMain.this.OnTravelClick();
				} else {
					showTravelOffAlert();
				}
			}
		});
	}

	/**
	 * Reads today's waktusolat row for the current area code and puts normalised time strings into
	 * waktus; no qiblah data is read here.
	 */
	private void getKiblatFromDb() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		waktus.clear();

		new SimpleDateFormat("HH:mm");

		solatdb = new SolatDB(getApplicationContext());
		SQLiteDatabase db = solatdb.getReadableDatabase();
		try {

			String s = (String) DateFormat.format("kk:mm", new Date());
			String curday = (String) DateFormat.format("dd-MM-yyyy", new Date());

			// Rows are keyed by a dd-MM-yyyy date and the area code. Only the first match is used,
			// and with no row waktus stays empty, so updateTimeFormatInDb writes nothing.
			Cursor cursorwaktu = db
					.rawQuery(
							"select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,direction,dhuha from waktusolat where tarikh=? and kawasan=?",
							new String[] { curday, this.getkodkawasan() });

			if (cursorwaktu.getCount() > 0) {
				cursorwaktu.moveToFirst();
				String strimsak2 = cursorwaktu.getString(0);

				// For imsak, subuh and syuruk, the first character of a two-digit hour is dropped:
				// "05:42" becomes "5:42". A value already like "5:42" has a one-digit hour and is
				// not matched, so running this again leaves it alone.
				String[] spImsak = strimsak2.split(":");
				if (spImsak[0].length() == 2) {
					waktus.put("imsak",
							String.valueOf(spImsak[0].substring(1)) + ":"
									+ spImsak[1]);
				}

				String strsubuh2 = cursorwaktu.getString(1);
				String[] spSubuh = strsubuh2.split(":");
				if (spSubuh[0].length() == 2) {
					waktus.put("subuh",
							String.valueOf(spSubuh[0].substring(1)) + ":"
									+ spSubuh[1]);
				}

				String strsyuruk2 = cursorwaktu.getString(2);
				String[] spSyuruk = strsyuruk2.split(":");
				if (spSyuruk[0].length() == 2) {
					waktus.put("syuruk",
							String.valueOf(spSyuruk[0].substring(1)) + ":"
									+ spSyuruk[1]);
				}

				// Brunei and Indonesia rows carry their own dhuha column, written with a dot; for
				// other countries dhuha is computed from subuh and syuruk.
				String country = settings.getString("country", "malaysia");
				String strdhuha2 = "";
				if (country.equals("brunei") || country.equals("indonesia")) {
					strdhuha2 = cursorwaktu.getString(10).replace(".", ":");
				} else {
					strdhuha2 = CariMasjidConstants.getDhuhaTime(strsubuh2,
							strsyuruk2);
				}

				String[] spDhuha = strdhuha2.split(":");
				if (spDhuha[0].length() == 2) {
					waktus.put("dhuha",
							String.valueOf(spDhuha[0].substring(1)) + ":"
									+ spDhuha[1]);
				}

				// A dhuha value with no colon is stored whole, with any dot replaced by a colon.
				if (spDhuha.length == 1) {
					waktus.put("dhuha", strdhuha2.replace(".", ":"));
				}

				String strzohor2 = cursorwaktu.getString(3);
				String[] spZohor = strzohor2.split(":");
				// Zohor, asar, maghrib and isya with a one-digit hour move to 24-hour form: "1:15"
				// becomes "13:15". Hours already two digits, like "13:15", are skipped, which
				// keeps a later run from adding 12 a second time.
				if (spZohor[0].length() == 1) {
					waktus.put("zohor", Convert12to24(strzohor2));
				}

				String strasar2 = cursorwaktu.getString(4);
				String[] spAsar = strasar2.split(":");
				if (spAsar[0].length() == 1) {
					waktus.put("asar", Convert12to24(strasar2));
				}

				String strmaghrib2 = cursorwaktu.getString(5);
				String[] spMaghrib = strmaghrib2.split(":");
				if (spMaghrib[0].length() == 1) {
					waktus.put("maghrib", Convert12to24(strmaghrib2));
				}

				String strisya2 = cursorwaktu.getString(6);
				String[] spIsya = strisya2.split(":");
				if (spIsya[0].length() == 1) {
					waktus.put("isya", Convert12to24(strisya2));
				}

			}
			// An exception from a malformed time is logged and stops the remaining keys, but
			// whatever was already put into waktus is still written back by updateTimeFormatInDb.
			cursorwaktu.close();

		} catch (Exception e) {
			Log.d(TAG, "Rejectedexception", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Uses the saved tempat_gps, or a country default from CariMasjidConstants when it is empty.
	 * The value must be "latitude:longitude" with exactly one colon; any other shape draws
	 * nothing.
	 */
	private void drawKiblat() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		String country = settings.getString("country", "malaysia");
		String tempat_gps = settings.getString("tempat_gps", "");

		if (tempat_gps.isEmpty()) {
			tempat_gps = CariMasjidConstants.getTempatGps(country, mThis);
		}

		String[] loc = tempat_gps.split(":");
		if (loc.length == 2) {
			String mLatitude = loc[0];
			String mLongitude = loc[1];

			runQiblahFromDb(mLatitude, mLongitude);
		}

	}

	/**
	 * Writes each waktus entry into the column of the same name on today's row for the current
	 * area code, one UPDATE per key. An empty map never opens the database.
	 */
	private void updateTimeFormatInDb() {

		if (waktus.size() > 0) {
			solatdb = new SolatDB(getApplicationContext());
			SQLiteDatabase db = solatdb.getWritableDatabase();
			try {

				String curday = (String) DateFormat.format("dd-MM-yyyy",
						new Date());

				Iterator<String> myVeryOwnIterator = waktus.keySet().iterator();
				while (myVeryOwnIterator.hasNext()) {
					String key = myVeryOwnIterator.next();
					String value = waktus.get(key);

					ContentValues values = new ContentValues();
					values.put(key, value);

					String[] args = new String[] { curday, this.getkodkawasan() };
					db.update("waktusolat", values, "tarikh=? AND kawasan=?",
							args);

				}

			} catch (Exception e) {
				Log.d(TAG, "Rejectedexception", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}

		}

	}

	/**
	 * Saves the picked place and its GPS string, copies the d-suffixed long indices into the int
	 * idx keys, sets the city label and redraws the qiblah arrow. The first apply makes tempat_d
	 * visible to the getLong reads below, since apply updates the in-memory preferences at once.
	 */
	private void selecttempat(int index) {

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("tempat_d", index);
		editor.putLong("tempat_gps_d", index);
		editor.apply();

		String tempat = tempats[index];
		String tempat_gps = tempats_gps[index];

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("tempat", tempat);
		editor.putString("tempat_gps", tempat_gps);
		editor.putString("city_name", tempat);

		tempatDialog = null;

		txtCityName.setText(tempat);

		// negeri_d and kawasan_d come from earlier steps of the picker; a missing key gives 0.
		editor.putInt("negeri_idx", (int) settings.getLong("negeri_d", 0));
		editor.putInt("kawasan_idx", (int) settings.getLong("kawasan_d", 0));
		editor.putInt("tempat_idx", (int) settings.getLong("tempat_d", 0));
		editor.putInt("tempat_gps_idx", (int) settings.getLong("tempat_gps_d", 0));
		editor.apply();
		
		drawKiblat();
		ifHuaweiAlert();
		ifXiaomiAlert();

	}

	/**
	 * Non-cancellable list of tempats; a pick goes to selecttempat.
	 */
	private void openTempatDialog() {

		tempatDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_tempat_default)
			.setItems(tempats, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialoginterface, int index) {
				selecttempat(index);
			}
		}).create();

		tempatDialog.setCancelable(false);
		tempatDialog.show();

	}

	/**
	 * Does no background work: onPreExecute blanks the times and sets isUpdating, and
	 * onPostExecute, back on the UI thread, forces a location update and then clears isUpdating.
	 */
	private class LocationInfoTask extends AsyncTask<Void, Void, Void> {
		Context context;

		public LocationInfoTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			txtWeekDay.setText("Updating...");
			imsak_time.setText("");
			subuh_time.setText("");
			syuruk_time.setText("");
			dhuha_time.setText("");
			zohor_time.setText("");
			asar_time.setText("");
			maghrib_time.setText("");
			isya_time.setText("");
			isUpdating = true;

		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			startLocationServices();
			isUpdating = false;

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}

	public void updateview() {

		// Skipped while the state, area or second place picker is open; tempatDialog is not part
		// of this check.
		if (negeriDialog == null && kawasanDialog == null
				&& tempatDialog2 == null) {
			
			ctx = this;
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

			String negerin = settings.getString("negeri", "");
			String kawasann = settings.getString("kawasan", "");
			String tempatn = settings.getString("tempat", "");

			// At least one of negeri, kawasan or tempat must be saved; otherwise nothing is
			// refreshed.
			if (!negerin.isEmpty() || !kawasann.isEmpty() || !tempatn.isEmpty()) {

				if (layout_search_location.getVisibility() == View.VISIBLE) {
					layout_search_location.setVisibility(View.GONE);
				}

				boolean flagAuto = settings.getBoolean("preference_auto_location", false);
				// The hijri offset must be an integer string such as "-1"; an empty value counts
				// as 0.
				int hijriOffset = 0;
				String os = settings.getString("preference_hijri_offset_value",
						"0");

				if (!os.isEmpty()) {
					hijriOffset = Integer.parseInt(os);
				}

				txtGreg.setText((String) DateFormat.format("d MMMM yyyy",
						new java.util.Date()));

				String curdayShare = DateFormat
						.format("dd-MM-yyyy", new java.util.Date()).toString()
						.toUpperCase();

				// This first Hijri title uses today's date; when today's row exists, it is
				// replaced further down by one that moves a day ahead after maghrib.
				txtDate.setText(CariMasjidConstants
						.getCurrentIslamicDateInTitle(
								getApplicationContext(),
								Calendar.getInstance(), hijriOffset));

				txtHijriShare.setText(CariMasjidConstants.getDayName()
						.toUpperCase()
						+ " "
						+ curdayShare
						+ " | "
						+ (txtDate.getText().toString()).toUpperCase());

				txtWeekDay.setText(CariMasjidConstants.getDayName());

				String country = settings.getString("country", "malaysia");
				negeri.setText(settings.getString("negeri",
						CariMasjidConstants.getDefaultNegeri(country)));
				kawasan.setText(settings.getString("kawasan",
						CariMasjidConstants.getDefaultKawasan(country)));
				// With no tempat saved, kawasan is split on ", ": more than one place restarts the
				// state picker, while a single place is saved as tempat directly.
				String tmpt = settings.getString("tempat", "");
				if (tmpt.isEmpty()) {
					tempats = settings.getString("kawasan",
							CariMasjidConstants.getDefaultKawasan(country))
							.split(", ");

					if (tempats.length > 1) {
						if (negeriDialog == null) {
							openNegeriDialog();

						}
					} else {
						settings = ctx.getSharedPreferences(
								"MyPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(
								"tempat",
								settings.getString(
										"kawasan",
										CariMasjidConstants
												.getDefaultKawasan(country)));
						editor.apply();

						// With auto location on, the label prefers city_name, then tempat, then
						// the country's default area; with it off, tempat and the default area are
						// used. The share header always gets the same name in upper case.
						if (flagAuto) {
							txtCityName
									.setText("  "
											+ settings
													.getString("city_name",
															settings.getString(
																	"tempat",
																	CariMasjidConstants
																			.getDefaultKawasan(country)))
											+ "  ");
							txtWeekDayShare
									.setText(settings.getString(
											"city_name",
											settings.getString(
													"tempat",
													CariMasjidConstants
															.getDefaultKawasan(country)))
											.toUpperCase());

						} else {
							txtCityName
									.setText("  "
											+ settings.getString(
													"tempat",
													CariMasjidConstants
															.getDefaultKawasan(country))
											+ "  ");
							txtWeekDayShare
									.setText(settings
											.getString(
													"tempat",
													CariMasjidConstants
															.getDefaultKawasan(country))
											.toUpperCase());

						}

					}
				} else {

					if (flagAuto) {
						txtCityName
								.setText("  "
										+ settings
												.getString("city_name",
														settings.getString(
																"tempat",
																CariMasjidConstants
																		.getDefaultKawasan(country)))
										+ "  ");
						txtWeekDayShare
								.setText(settings
										.getString(
												"city_name",
												settings.getString(
														"tempat",
														CariMasjidConstants
																.getDefaultKawasan(country)))
										.toUpperCase());
					} else {
						txtCityName
								.setText("  "
										+ settings
												.getString("tempat",
														CariMasjidConstants
																.getDefaultKawasan(country))
										+ "  ");
						txtWeekDayShare
								.setText(settings
										.getString(
												"tempat",
												CariMasjidConstants
														.getDefaultKawasan(country))
										.toUpperCase());
					}

				}

				// cdf and cdf2 are both HH:mm in the device's default timezone; only the date
				// format differs.
				SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");
				SimpleDateFormat cdf2 = new SimpleDateFormat("HH:mm");
				SimpleDateFormat cdf3 = new SimpleDateFormat("dd-MM-yyyy");

				solatdb = new SolatDB(getApplicationContext());
				SQLiteDatabase db = solatdb.getReadableDatabase();
				try {

					String curtime = cdf2.format(new Date());
					String curday = cdf3.format(new Date());
					String kaw = this.getkodkawasan();

					Cursor cursorwaktu = db
							.rawQuery(
									"select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,direction,dhuha from waktusolat where tarikh=? and kawasan=?",
									new String[] { curday, kaw });

					if (cursorwaktu.getCount() > 0) {
						cursorwaktu.moveToFirst();

						// The current time is formatted and parsed back with "HH:mm".
						// Only hour and minute are compared against the stored times. All parsed
						// values share the same epoch day, so before/after compare clock time
						// only.
						Date curdate = cdf.parse(curtime);

						String strimsak = cursorwaktu.getString(0);
						String strimsak2 = cursorwaktu.getString(0);

						String strsubuh = cursorwaktu.getString(1);
						String strsubuh2 = cursorwaktu.getString(1);

						String strsyuruk = cursorwaktu.getString(2);
						String strsyuruk2 = cursorwaktu.getString(2);

						// Dhuha comes from the row for Brunei and Indonesia and is otherwise
						// computed from subuh and syuruk, as in getKiblatFromDb.
						String strdhuha = null;
						String strdhuha2 = null;
						if (country.equals("brunei") || country.equals("indonesia")) {
							strdhuha = cursorwaktu.getString(10).replace(
									".", ":");
							strdhuha2 = cursorwaktu.getString(10).replace(
									".", ":");

						} else {
							strdhuha = CariMasjidConstants.getDhuhaTime(
									strsubuh, strsyuruk);
							strdhuha2 = CariMasjidConstants.getDhuhaTime(
									strsubuh, strsyuruk);

						}

						String strzohor = cursorwaktu.getString(3);
						String strzohor2 = cursorwaktu.getString(3);

						String strasar = cursorwaktu.getString(4);
						String strasar2 = cursorwaktu.getString(4);

						String strmaghrib = cursorwaktu.getString(5);
						String strmaghrib2 = cursorwaktu.getString(5);

						String strisya = cursorwaktu.getString(6);
						String strisya2 = cursorwaktu.getString(6);
						kemaskini.setText(cursorwaktu.getString(7));
						// Imsak, subuh, syuruk and dhuha are shown exactly as stored; only zohor
						// onward goes through the 12/24-hour formatting.
						imsak_time.setText(strimsak2);

						// Each period test below has the form a || b && c, which Java reads as a
						// || (b && c): a period matches when now equals its start, or lies after
						// its start and before the next start. A later match overwrites nextwaktu
						// and waktu, and each match disables the background of the row that
						// follows.
						String nextwaktu = "";
						String waktu = "";

						boolean is24jam = PrefsMenu.is24jam(settings);
						boolean isTravel = PrefsLocation.getTravel(settings);

						// IMSAK
						if (curdate.equals(cdf.parseObject(strimsak))
								|| curdate.after(cdf.parse(strimsak))
								&& curdate.before(cdf.parse(strsubuh))) {
							((RelativeLayout) findViewById(R.id.subuhBg))
									.setEnabled(false);
							nextwaktu = strsubuh;
							waktu = "imsak";

						} else {
							((RelativeLayout) findViewById(R.id.subuhBg))
									.setEnabled(true);
						}

						// SUBUH
						subuh_time.setText(strsubuh2);
						textTimeSubuhShare.setText(strsubuh2);

						if (curdate.equals(cdf.parseObject(strsubuh))
								|| curdate.after(cdf.parse(strsubuh))
								&& curdate.before(cdf.parse(strsyuruk))) {
							((RelativeLayout) findViewById(R.id.syurukBg))
									.setEnabled(false);
							nextwaktu = strsyuruk;
							waktu = "subuh";

						} else {
							((RelativeLayout) findViewById(R.id.syurukBg))
									.setEnabled(true);
						}
						syuruk_time.setText(strsyuruk2);

						// SYURUK
						if (curdate.equals(cdf.parseObject(strsyuruk))
								|| curdate.after(cdf.parse(strsyuruk))
								&& curdate.before(cdf.parse(strdhuha))) {
							((RelativeLayout) findViewById(R.id.dhuhaBg))
									.setEnabled(false);
							nextwaktu = strdhuha;
							waktu = "syuruk";

						} else {
							((RelativeLayout) findViewById(R.id.dhuhaBg))
									.setEnabled(true);
						}
						dhuha_time.setText(strdhuha2);

						// DHUHA
						if (curdate.equals(cdf.parseObject(strdhuha))
								|| curdate.after(cdf.parse(strdhuha))
								&& curdate.before(cdf.parse(strzohor))) {
							((RelativeLayout) findViewById(R.id.zohorBg))
									.setEnabled(false);
							nextwaktu = strzohor;
							waktu = "dhuha";

						} else {
							((RelativeLayout) findViewById(R.id.zohorBg))
									.setEnabled(true);
						}

						// In travel mode the afternoon times are shown as stored; otherwise
						// Convert24to12 formats them by the 24-hour preference. The share rows
						// copy whatever text ended up on screen.
						if (isTravel ) {
							zohor_time.setText(strzohor2);
							asar_time.setText(strasar2);
							maghrib_time.setText(strmaghrib2);
							isya_time.setText(strisya2);
						} else {
							zohor_time.setText(CariMasjidConstants
									.Convert24to12(strzohor2, is24jam));
							asar_time.setText(CariMasjidConstants
									.Convert24to12(strasar2, is24jam));
							maghrib_time.setText(CariMasjidConstants
									.Convert24to12(strmaghrib2, is24jam));
							isya_time.setText(CariMasjidConstants
									.Convert24to12(strisya2, is24jam));
						}
						textTimeZohorShare.setText(zohor_time.getText()
								.toString());

						// ZOHOR
						if (curdate.equals(cdf.parseObject(strzohor))
								|| curdate.after(cdf.parse(strzohor))
								&& curdate.before(cdf.parse(strasar))) {
							((RelativeLayout) findViewById(R.id.asarBg))
									.setEnabled(false);
							nextwaktu = strasar;
							waktu = "zohor";

						} else {
							((RelativeLayout) findViewById(R.id.asarBg))
									.setEnabled(true);
						}
						textTimeAsarShare.setText(asar_time.getText()
								.toString());

						// ASAR
						if (curdate.equals(cdf.parseObject(strasar))
								|| curdate.after(cdf.parse(strasar))
								&& curdate.before(cdf.parse(strmaghrib))) {
							((RelativeLayout) findViewById(R.id.maghribBg))
									.setEnabled(false);
							nextwaktu = strmaghrib;
							waktu = "asar";

						} else {
							((RelativeLayout) findViewById(R.id.maghribBg))
									.setEnabled(true);
						}
						textTimeMaghribShare.setText(maghrib_time.getText()
								.toString());

						// MAGHRIB
						if (curdate.equals(cdf.parseObject(strmaghrib))
								|| curdate.after(cdf.parse(strmaghrib))
								&& curdate.before(cdf.parse(strisya))) {
							((RelativeLayout) findViewById(R.id.isyakBg))
									.setEnabled(false);
							nextwaktu = strisya;
							waktu = "maghrib";

						} else {
							((RelativeLayout) findViewById(R.id.isyakBg))
									.setEnabled(true);
						}
						textTimeIsyakShare.setText(isya_time.getText()
								.toString());

						// ISYA
						if (curdate.equals(cdf.parseObject(strisya))
								|| curdate.after(cdf.parse(strisya))
								|| curdate.before(cdf.parse(strimsak))) {
							((RelativeLayout) findViewById(R.id.imsakBg))
									.setEnabled(false);
							// Isya joins all three tests with ||, so it wraps past midnight: with
							// isya at 20:30 and imsak at 5:40, both 23:10 and 03:00 count as isya
							// and nextwaktu becomes imsak.
							nextwaktu = strimsak;
							waktu = "isya";

						} else {
							((RelativeLayout) findViewById(R.id.imsakBg))
									.setEnabled(true);
						}

						// NEXT ALARM
						settings = ctx.getSharedPreferences(
								"MyPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor2 = settings.edit();
						// Saves the matched period name and the start time of the following one;
						// both are empty strings when no test matched.
						String curwaktu = settings.getString("curwaktu",
								"tiada");
						if (curwaktu != waktu) {
							editor2.putString("curwaktu", waktu);
						}

						editor2.putString("nextwaktu", nextwaktu);

						editor2.apply();

						// After maghrib the Hijri title is built from tomorrow's calendar date,
						// since instance2 moves forward one day.
						Calendar instance2 = Calendar.getInstance();
						if (CariMasjidConstants
								.maghribPassed(getApplicationContext())) {
							instance2.add(Calendar.DAY_OF_MONTH, 1);
						}

						txtDate.setText(CariMasjidConstants
								.getCurrentIslamicDateInTitle(
										getApplicationContext(),
										instance2, hijriOffset));

						txtHijriShare
								.setText(CariMasjidConstants.getDayName()
										.toUpperCase()
										+ " "
										+ curdayShare
										+ " | "
										+ (txtDate.getText().toString())
												.toUpperCase());

						// A successful refresh re-arms the one-minute alarm and resets retryCount
						// and isUpdating.
						createService();
						retryCount = 0;
						isUpdating = false;

					} else {

						// No row for today: with a network, normal mode fetches the timetable for
						// the saved area and travel mode re-runs location; without one, isUpdating
						// is cleared so a later call can try again.
						if (this.isNetworkAvailable()) {
							Bundle bundle = new Bundle();
							boolean travel = PrefsLocation
									.getTravel(settings);
							if (!travel) {
								getJadualSolat(country);
							} else {
								new LocationInfoTask(this).execute();
							}
						} else {
							isUpdating = false;
						}
					}
					cursorwaktu.close();

				} catch (Exception e) {
					Log.d(TAG, "Rejectedexception", e);
				} finally {
					if (db != null) {
						db.close();
					}
				}

				// Every refresh attempt cancels the 60-second timer from doLocationNotDetect, so
				// the not-detected dialog does not come back.
				if (cdTimerLocation != null) {
					cdTimerLocation.cancel();
					cdTimerLocation = null;
				}

			}
		}

	}

	/**
	 * Returns the area code that keys waktusolat rows. Travel mode returns kod_kawasan as stored,
	 * which may be empty. Otherwise Singapore, Brunei and Indonesia use their own getters, and any
	 * other country uses kod_kawasan, falling back to sgr03 and saving Kuala Lumpur as the place.
	 * A country outside the four named ones also forces a location update on every call.
	 */
	public String getkodkawasan() {
		ctx = this;
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// An empty country is saved as malaysia before the code lookup below.
		String country1 = settings.getString("country", "");
		if (country1.isEmpty()) {
			editor.putString("country", "malaysia");
			editor.apply();
		}

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String country = settings.getString("country", "malaysia");

		boolean travel = PrefsLocation.getTravel(settings);
		String kod = "";
		if (travel) {
			kod = settings.getString("kod_kawasan", "");
		} else {
			if (country.equals("singapore") || country.equals("brunei")
					|| country.equals("indonesia")
					|| country.equals("malaysia")) {
				// SKIP
			} else {
				getAutoLocation();
			}

			if (country.equals("singapore")) {
				kod = getkodkawasansingapore();
			} else if (country.equals("brunei")) {
				kod = getkodkawasanbrunei();
			} else if (country.equals("indonesia")) {
				kod = getkodkawasanindonesia();
			} else {
				kod = settings.getString("kod_kawasan", "");
				if (kod.isEmpty()) {
					// The fallback code is saved together with a matching place, area and state,
					// so later reads find all four keys set.
					kod = "sgr03";

					editor = settings.edit();

					editor.putString("kod_kawasan", kod);
					editor.putString("tempat", "Kuala Lumpur");
					editor.putString("kawasan", "Kuala Lumpur");
					editor.putString("negeri", "Selangor, KL dan Putrajaya");
					editor.apply();
				}
			}
		}

		return kod;
	}

	/**
	 * Returns the saved area code or, when none is saved, stores code 308 together with a default
	 * place name, area, state and GPS string.
	 */
	public String getkodkawasanindonesia() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String kod = settings.getString("kod_kawasan", "");
		if (kod.isEmpty()) {
			kod = "308";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("kod_kawasan", kod);

			editor.putString("tempat_gps", "-6.180000:106.830000");
			editor.putString("tempat", "Jakarta");
			editor.putString("kawasan", "Jakarta");
			editor.putString("negeri", "Jakarta");
			editor.apply();
		}

		return kod;
	}

	/**
	 * Same pattern as the Indonesian getter with code b01 and its own default place.
	 */
	public String getkodkawasanbrunei() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String kod = settings.getString("kod_kawasan", "");
		if (kod.isEmpty()) {
			kod = "b01";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("kod_kawasan", kod);

			editor.putString("tempat_gps", "4.930028:114.949951");
			editor.putString("tempat", "Bandar Seri Begawan");
			editor.putString("kawasan", "Bandar Seri Begawan");
			editor.putString("negeri", "Brunei-Muara");
			editor.apply();
		}

		return kod;
	}

	/**
	 * Same pattern again with code s01 and its own default place.
	 */
	public String getkodkawasansingapore() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String kod = settings.getString("kod_kawasan", "");
		if (kod.isEmpty()) {
			kod = "s01";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("kod_kawasan", kod);

			editor.putString("tempat_gps", "1.300052:103.849812");
			editor.putString("tempat", "Singapore");
			editor.putString("kawasan", "Singapore");
			editor.putString("negeri", "Singapore");
			editor.apply();
		}

		return kod;
	}

	/**
	 * Public view handler that shows the share popup anchored to the tapped view.
	 */
	public void OnShareClick(View v) {
		quickAction.show(v);
		quickAction.setAnimStyle(4);
	}

	public void onClickSpeaker(View v) {

	}

	/**
	 * Clears any pending grid launch before opening the menu, so closing it without a tap launches
	 * nothing.
	 */
	public void onLeftMenuClick(View v) {
		gridPosition = -1;
		menuPrefs.showMenu();
	}

	public void onClick(View v) {

	}

	/**
	 * Stores the flag, refreshes the view unless an update is running, and refreshes the widget.
	 */
	public void updateUse24jam(boolean val) {
		use24jam = val;

		if (isUpdating == false) {
			updateview();
		}

		CariMasjidConstants.UpdateWidgetTask(ctx);

	}

	/**
	 * Switches the analog clock's direction and the matching clock-face background together.
	 */
	private void updateUseAntiClock(boolean val) {
		useAntiClock = val;
		AnalogClock vClock = (AnalogClock) findViewById(R.id.clock);
		LinearLayout lytQiblah = (LinearLayout) findViewById(R.id.clock_layout);

		if (useAntiClock) {
			vClock.doAntiClockWise();
			lytQiblah.setBackgroundResource(R.drawable.jam_utama_anti);
		} else {
			vClock.doClockWise();
			lytQiblah.setBackgroundResource(R.drawable.jam_utama);
		}

	}

	/**
	 * View handler for the network banner; takes the same path as the updateJadualByTask task key.
	 */
	public void retryNetwork(View v) {
		this.updateJadualByTask();
	}

	/**
	 * Resets retries, closes ad if it is open, hides the network banner and, only with a
	 * connection, runs executeJadual.
	 */
	public void updateJadualByTask() {
		retryCount = 0;

		if (ad != null) {
			ad.dismiss();
			ad = null;
		}

		if (layout_network != null) {
			layout_network.setVisibility(View.GONE);
		}

		if (this.isNetworkAvailable()) {
			executeJadual();

		}
	}

	/**
	 * True when the mobile or Wi-Fi network reports CONNECTED. On a device without one of these
	 * types, getNetworkInfo returns null and the resulting exception is swallowed, leaving that
	 * type false.
	 */
	private boolean isNetworkAvailable() {
		boolean mAvailable = false;
		// These locals shadow the fields of the same names, which this method never changes.
		boolean isMobile = false;
		boolean isWifi = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) {
		NetworkInfo.State mobile = null;
		NetworkInfo.State wifi = null;

		try {
			mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		} catch (Exception e) {
		}

		try {
			wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		} catch (Exception e) {
		}

		if (mobile != null && mobile == NetworkInfo.State.CONNECTED) {
			isMobile = true;
		}

		if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
			isWifi = true;
		}
		}

		if (isWifi || isMobile) {
			mAvailable = true;
		}
		return mAvailable;
	}

	/**
	 * Wi-Fi-only version of the check above; checkUpdate uses it to show the update prompt only on
	 * Wi-Fi.
	 */
	private boolean isWifiAvailable() {
		boolean isWifi = false;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) {
			NetworkInfo.State wifi = null;

			try {
				wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			} catch (Exception e) {
			}

			if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
				isWifi = true;
			}

		}

		boolean mAvailable = false;

		if (isWifi) {
			mAvailable = true;
		}
		return mAvailable;
	}

	/**
	 * Compares version strings as decimals: "2.5" against an installed "2.4" gives 2.5 > 2.4, and
	 * the prompt appears if Wi-Fi is connected. Null or empty does nothing. Both strings must
	 * parse as decimals; NumberFormatException is not among the caught types.
	 */
	public void checkUpdate(String version) {
		try {

			if(version != null && !version.isEmpty()) {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				Double curr = Double.parseDouble(version);
				Double prev = Double.parseDouble(pInfo.versionName);

				if (curr > prev) {
					if (this.isWifiAvailable()) {
						showUpdateAlert();
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * result[0] is an integer data version per country and result[1] a Hijri offset string.
	 * Example: with solatdatasyncmalaysia at 3 and result[0] "4", the default provider selected,
	 * an area code saved and a network present, local solat data is cleared, the timetable
	 * refetched and 4 stored. Without a network the stored value stays 3, so a later sync tries
	 * again.
	 */
	public void doSyncHijriResult(String[] result) {
		if (result.length > 0) {
			int curr = Integer.parseInt(result[0]);
			ctx = this;
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				String key_provider_selected = PrefsProvider
						.getProviderValue(settings);
				if (key_provider_selected.equals(getResources().getString(
						R.string.key_JAKIM))) {
					String country = settings.getString("country", "malaysia");
					int value = settings.getInt("solatdatasync" + country, 0);

					if (curr > value) {
						String kaw = settings.getString("kod_kawasan", "");
						if (!kaw.isEmpty()) {
							if (this.isNetworkAvailable()) {
								CariMasjidConstants
										.clearSolatData(getApplicationContext());
								Bundle bundle = new Bundle();
								getJadualSolat(country);
								editor.putInt("solatdatasync" + country, curr);
							}
						}
					}
				}

				// With Hijri sync on, result[1] replaces the offset and gets a matching
				// description for -2 to +2; other values are saved without changing the
				// description. The title is then recomputed with that offset, a day ahead after
				// maghrib. A failure here is caught, and the data-version change is still applied.
				if (syncHijri) {
					try {
						String currHijriOffset = settings.getString(
								"preference_hijri_offset_value", "0");
						if (!currHijriOffset.equals(result[1])) {
							editor.putString("preference_hijri_offset_value",
									result[1]);

							if (result[1].equals("-2")) {
								editor.putString(
										"preference_hijri_offset_desc",
										"-2 days");
							} else if (result[1].equals("-1")) {
								editor.putString(
										"preference_hijri_offset_desc",
										"-1 days");
							} else if (result[1].equals("0")) {
								editor.putString(
										"preference_hijri_offset_desc",
										"No offset");
							} else if (result[1].equals("1")) {
								editor.putString(
										"preference_hijri_offset_desc", "+1 days");
							} else if (result[1].equals("2")) {
								editor.putString(
										"preference_hijri_offset_desc", "+2 days");
							}
						}

						String kod = settings.getString("kod_kawasan", "");
						if (!kod.isEmpty()) {
							String os = result[1];
							int hijriOffset = 0;
							if (!os.isEmpty()) {
								hijriOffset = Integer.parseInt(os);
							}

							Calendar instance2 = Calendar.getInstance();
							if (CariMasjidConstants
									.maghribPassed(getApplicationContext())) {
								instance2.add(Calendar.DAY_OF_MONTH, 1);
							}
							txtDate.setText(CariMasjidConstants
									.getCurrentIslamicDateInTitle(
											getApplicationContext(),
											instance2, hijriOffset));

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				editor.apply();
			}
		}

	}

	/**
	 * Normal mode fetches the timetable without a network check of its own; travel mode re-runs
	 * location only when a network is present.
	 */
	public void executeJadual() {
		retryCount = 0;
		Bundle bundle = new Bundle();

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String country = settings.getString("country", "malaysia");

		boolean travel = PrefsLocation.getTravel(settings);
		if (!travel) {
			getJadualSolat(country);
		} else {
			if (this.isNetworkAvailable()) {
				new LocationInfoTask(this).execute();
			}
		}

	}

	/**
	 * Blanks every time and sets isUpdating, so updateview stays out of the way until the flag is
	 * cleared again.
	 */
	private void clearText() {
		txtWeekDay.setText("Updating...");
		imsak_time.setText("");
		subuh_time.setText("");
		syuruk_time.setText("");
		dhuha_time.setText("");
		zohor_time.setText("");
		asar_time.setText("");
		maghrib_time.setText("");
		isya_time.setText("");
		isUpdating = true;
	}

	/**
	 * Blanks the screen, then passes the country and current area code to CommunicationUtil with
	 * ctx.
	 */
	private void getJadualSolat(String country) {
		this.clearText();

		CommunicationUtil.getJadualSolat(country, this.getkodkawasan(), ctx);
	}

	/**
	 * Sends the startService broadcast once right away, then cancels and re-arms a repeating
	 * RTC_WAKEUP alarm to ServiceReceiver every 60 000 ms. The start time is now with seconds set
	 * to 0, so it lies up to a minute in the past: at 14:03:27 the first trigger is 14:03:00 plus
	 * leftover milliseconds. Cancelling with the same request code and intent first keeps a single
	 * alarm.
	 */
	public void createService() {

		AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Context context = getApplicationContext();
		Intent intent3;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.SECOND, 0);

		Intent intentx = new Intent(
				"com.pelrivex.waktusolat.lab.startService");
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that are in
		// the stopped state.
		intentx.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		this.sendBroadcast(intentx);

		intent3 = new Intent(context, ServiceReceiver.class);
		intent3.setAction("com.pelrivex.waktusolat.lab.startService");
		PendingIntent pendingintent3 = PendingIntent.getBroadcast(context,
				6130, intent3, 0);
		alarmmanager.cancel(pendingintent3);
		alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), (60 * 1000), pendingintent3);

	}

	/**
	 * Adds 12 to the hour: "1:15" gives "13:15". getKiblatFromDb calls it only for one-digit
	 * hours, so hours 1 to 9 become 13 to 21. A non-numeric hour or a missing colon is caught and
	 * the input comes back unchanged.
	 */
	private String Convert12to24(String time) {
		String convertedTime = time;

		try {

			String[] arrTime = time.toString().split(":");
			int val = Integer.parseInt(arrTime[0]);

			convertedTime = Integer.toString(val + 12) + ":" + arrTime[1];
			System.out.println("convertedTime : " + convertedTime);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertedTime;
	}

	/**
	 * First step of the picker: closes any area dialog, then shows the country's states with no
	 * way to cancel. A pick goes to selectnegeri.
	 */
	private void openNegeriDialog() {

		if(kawasanDialog != null) {
			kawasanDialog.dismiss();
			kawasanDialog = null;
		}
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String country = settings.getString("country", "malaysia");
		
		negeriDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.select_negeri_default)
		.setItems(CariMasjidConstants.getDefaultNegeriArray(country), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialoginterface, int index) {
				
				selectnegeri(index);
			}
		}).create();

		negeriDialog.setCancelable(false);
		negeriDialog.show();

	}

	/**
	 * Saves the index as negeri_d and moves to the area list; negeriDialog is nulled because an
	 * item list closes itself on a pick.
	 */
	private void selectnegeri(int index) {

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("negeri_d", index);
		editor.apply();

		negeriDialog = null;
		openKawasanDialog();
	}

	/**
	 * Lists the areas of the state at negeri_d; Back returns to the state list. Any second place
	 * dialog still open is closed first.
	 */
	private void openKawasanDialog() {
		
		if(tempatDialog2 != null) {
			tempatDialog2.dismiss();
			tempatDialog2 = null;
		}
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String country = settings.getString("country", "malaysia");
		
		kawasanDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_kawasan_default)
			.setItems(CariMasjidConstants.getDefaultNamaKawasanArray(country)[(int) settings.getLong("negeri_d", 0)], new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialoginterface, int index) {
					selectkawasan(index);
			}
		}).setNeutralButton("Back", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openNegeriDialog();
			}
		}).create();

		kawasanDialog.setCancelable(false);
		kawasanDialog.show();

	}

	/**
	 * Looks up the code, name and GPS string at [negeri_d][index] in the country's parallel tables
	 * and saves them with the state name. A name holding several places opens the place dialog:
	 * "A, B" yields tempats {"A", "B"}. A single place is saved as tempat straight away with both
	 * place indices at 0, and reInit then fetches data for it.
	 */
	private void selectkawasan(int index) {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String country = settings.getString("country", "malaysia");

		editor.putLong("kawasan_d", index);
		editor.apply();

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editor = settings.edit();

		int negeriIdx = (int) settings.getLong("negeri_d", 0);
		
		String kod_kawasan = CariMasjidConstants.getDefaultKodKawasanArray(country)[negeriIdx]
				[index];
		editor.putString("kod_kawasan", kod_kawasan);
		String kawasan = CariMasjidConstants.getDefaultNamaKawasanArray(country)[negeriIdx]
				[index];
		editor.putString("kawasan", kawasan);
		String kawasan_gps = CariMasjidConstants.getDefaultGpsKawasanArray(country)[negeriIdx][index];
		editor.putString("kawasan_gps", kawasan_gps);
		String negeri = CariMasjidConstants.getDefaultNegeriArray(country)[negeriIdx];
		editor.putString("negeri", negeri);
		editor.apply();

		kawasanDialog = null;

		tempats = kawasan.split(", ");
		tempats_gps = kawasan_gps.split(", ");

		if (tempats.length > 1) {
			openTempatDialog2();
		} else {
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor = settings.edit();
			editor.putString("tempat", kawasan);
			editor.putString("tempat_gps", kawasan_gps);
			editor.putString("city_name", kawasan);
			editor.putInt("negeri_idx", (int) settings.getLong("negeri_d", 0));
			editor.putInt("kawasan_idx",
					(int) settings.getLong("kawasan_d", 0));
			editor.putInt("tempat_idx", 0);
			editor.putInt("tempat_gps_idx", 0);
			editor.apply();

			reInit();
			ifHuaweiAlert();
			ifXiaomiAlert();
		}

	}

	/**
	 * Saves the place the same way selecttempat does, then runs reInit to set the reset flags and
	 * fetch the timetable for the new place.
	 */
	private void selecttempat2(int index) {

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("tempat_d", index);
		editor.putLong("tempat_gps_d", index);
		editor.apply();

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editor = settings.edit();

		String tempat = tempats[index];
		String tempat_gps = tempats_gps[index];
		editor.putString("tempat", tempat);
		editor.putString("tempat_gps", tempat_gps);
		editor.putString("city_name", tempat);

		txtCityName.setText(tempat);

		tempatDialog2 = null;

		editor.putInt("negeri_idx", (int) settings.getLong("negeri_d", 0));
		editor.putInt("kawasan_idx", (int) settings.getLong("kawasan_d", 0));
		editor.putInt("tempat_idx", (int) settings.getLong("tempat_d", 0));
		editor.putInt("tempat_gps_idx", (int) settings.getLong("tempat_gps_d", 0));
		editor.apply();
		
		drawKiblat();

		reInit();
		ifHuaweiAlert();
		ifXiaomiAlert();
		
	}

	/**
	 * Back reopens the area list for the same state; a pick goes to selecttempat2.
	 */
	private void openTempatDialog2() {

		tempatDialog2 = new AlertDialog.Builder(this)
		.setTitle(R.string.select_tempat_default)
		.setItems(tempats, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialoginterface, int index) {
				selecttempat2(index);
			}
		}).setNeutralButton("Back", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openKawasanDialog();
			}
		}).create();

		tempatDialog2.setCancelable(false);
		tempatDialog2.show();

	}

	/**
	 * Sets the reset and updatetime flags, forces auto location on, refreshes the widget and then
	 * starts a timetable fetch through updateJadualByTask.
	 */
	private void reInit() {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reset", true);

		CariMasjidConstants.UpdateWidgetTask(ctx);

		editor.putBoolean("updatetime", true);

		boolean isAutoLocation = settings.getBoolean("preference_auto_location",
				false);

		if (!isAutoLocation) {
			editor.putBoolean("preference_auto_location", true);
		}

		editor.apply();
		updateJadualByTask();

	}

	/**
	 * Static hook that only stops location updates on the shared manager; neither parameter is
	 * read.
	 */
	public static void setLoc(LocationInfo locationInfo, Context ctx) {

		if (locationmanager != null) {
			if (locationPendingIntent != null) {
				locationmanager.removeUpdates(locationPendingIntent);
			}
			locationmanager = null;
		}
	}

	/**
	 * An empty string does nothing. Otherwise the action bar's header frame takes newColor, while
	 * the back and share buttons, the share background and the divider image are recoloured from
	 * the theme name in preference_theme_desc.
	 */
	private void changeHeaderColor(String newColor) {
		if (!newColor.isEmpty()) {
			View v = this.getActionBar().getCustomView();
			if (v != null) {
				FrameLayout fl = (FrameLayout) v
						.findViewById(R.id.headerLayout);
				if (fl != null) {
					fl.setBackgroundColor(Color.parseColor(newColor));
				}

				RelativeLayout shareBack = (RelativeLayout) findViewById(R.id.layoutShareBack);

				SharedPreferences settings = getSharedPreferences(
						"MyPrefsFile", MODE_PRIVATE);
				String headerColorName = settings.getString(
						"preference_theme_desc", "");

				btnBack = (Button) v.findViewById(R.id.buttonInfo);
				btnShare = (ImageButton) v.findViewById(R.id.buttonShare);

				CariMasjidConstants
						.changeButtonColor(btnBack, headerColorName);
				CariMasjidConstants
						.changeButtonColor(btnShare, headerColorName);
				CariMasjidConstants
						.changeLayoutColor(shareBack, headerColorName);

				ImageView img = (ImageView) v
						.findViewById(R.id.bottom_action_bar_info_divider1);

				CariMasjidConstants.changeImageColor(img, headerColorName);

			}
		}
	}

	/**
	 * Maps six theme names to strip colours; any other name leaves the background as it was.
	 */
	@SuppressWarnings("unused")
	private void setImageStripColor(ImageView img, String headerColorName) {

		if (img != null) {

			if (headerColorName.equals("Green")) {
				img.setBackgroundResource(R.color.header_background_strip);
			} else if (headerColorName.equals("Red")) {
				img.setBackgroundResource(R.color.header_background_red_strip);
			} else if (headerColorName.equals("Orange")) {
				img.setBackgroundResource(R.color.header_background_orange_strip);
			} else if (headerColorName.equals("Blue")) {
				img.setBackgroundResource(R.color.header_background_blue_strip);
			} else if (headerColorName.equals("Violet")) {
				img.setBackgroundResource(R.color.header_background_violet_strip);
			} else if (headerColorName.equals("Grey")) {
				img.setBackgroundResource(R.color.header_background_grey_strip);
			}
		}
	}

	/**
	 * Always returns true; the work is the forced update in sendBroadcast.
	 */
	private boolean getAutoLocation() {

		sendBroadcast(getApplicationContext());
		return true;

	}

	/**
	 * Asks LocationLibrary for a forced location update and logs any failure; this code sends no
	 * intent itself.
	 */
	private void sendBroadcast(Context context) {
		try {
			LocationLibrary.forceLocationUpdate(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown on every call until skipped. If the vendor's autostart settings activity resolves, a
	 * dialog with a Do not show again box appears, and toggling the box writes
	 * skipAutostartAppsMessage at once. If the activity does not resolve, the skip flag is saved
	 * so the lookup is not repeated. The flag lives in the separate AutostartApps file.
	 */
	private void ifXiaomiAlert() { 
		try {
			SharedPreferences settings = getSharedPreferences(
					"AutostartApps", MODE_PRIVATE);
			boolean skipMessage = settings.getBoolean(
					"skipAutostartAppsMessage", false);
			if (!skipMessage) {
				final SharedPreferences.Editor editor = settings.edit();
				Intent intent = new Intent();
				intent.setClassName("com.miui.securitycenter",
						"com.miui.permcenter.autostart.AutoStartManagementActivity");
				if (isCallable(intent)) {
					final CheckBox dontShowAgain = new CheckBox(this);
					dontShowAgain.setText("Do not show again");
					dontShowAgain
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									editor.putBoolean(
											"skipAutostartAppsMessage",
											isChecked);
									editor.apply();
								}
							});
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Xiaomi Autostart Permission")
							.setMessage(
									String.format(
											"%s requires to be enabled in 'Autostart' to function properly."
													+ "%n",
											getString(R.string.app_name)))
							.setView(dontShowAgain)
							.setPositiveButton("Autostart",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											xiaomiAutostartApps();
										}
									}).setNegativeButton(android.R.string.cancel, null)
							.show();
				} else {
					editor.putBoolean("skipAutostartAppsMessage", true);
					editor.apply();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens that settings activity with an am start shell command, adding --user and this user's
	 * serial on API 17 and up; an IOException is ignored.
	 */
	private void xiaomiAutostartApps() {
		try {
			String cmd = "am start -n com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				cmd += " --user " + getUserSerial();
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Same pattern as the autostart prompt, for the vendor's protected-apps activity, with its own
	 * ProtectedApps file and skip key.
	 */
	private void ifHuaweiAlert() {
		try {
			SharedPreferences settings = getSharedPreferences(
					"ProtectedApps", MODE_PRIVATE);
			boolean skipMessage = settings.getBoolean(
					"skipProtectedAppsMessage", false);
			if (!skipMessage) {
				final SharedPreferences.Editor editor = settings.edit();
				Intent intent = new Intent();
				intent.setClassName("com.huawei.systemmanager",
						"com.huawei.systemmanager.optimize.process.ProtectActivity");
				if (isCallable(intent)) {
					final CheckBox dontShowAgain = new CheckBox(this);
					dontShowAgain.setText("Do not show again");
					dontShowAgain
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									editor.putBoolean(
											"skipProtectedAppsMessage",
											isChecked);
									editor.apply();
								}
							});
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Huawei Protected Apps")
							.setMessage(
									String.format(
											"%s requires to be enabled in 'Protected Apps' to function properly."
													+ "%n",
											getString(R.string.app_name)))
							.setView(dontShowAgain)
							.setPositiveButton("Protected Apps",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											huaweiProtectedApps();
										}
									}).setNegativeButton(android.R.string.cancel, null)
							.show();
				} else {
					editor.putBoolean("skipProtectedAppsMessage", true);
					editor.apply();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when at least one activity resolves the explicit intent under MATCH_DEFAULT_ONLY.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	private void huaweiProtectedApps() {
		try {
			String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				cmd += " --user " + getUserSerial();
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Calls Process.myUserHandle and UserManager.getSerialNumberForUser through reflection and
	 * returns the serial as text. A missing user service, a null serial or any listed reflection
	 * failure gives an empty string.
	 */
	private String getUserSerial() {
		Object userManager = getSystemService(USER_SERVICE);
		if (userManager == null)
			return "";

		try {
			Method myUserHandleMethod = android.os.Process.class.getMethod(
					"myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(
					android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod(
					"getSerialNumberForUser", myUserHandle.getClass());
			Long userSerial = (Long) getSerialNumberForUser.invoke(userManager,
					myUserHandle);
			if (userSerial != null) {
				return String.valueOf(userSerial);
			} else {
				return "";
			}
		} catch (NoSuchMethodException | IllegalArgumentException
				| InvocationTargetException | IllegalAccessException e) {
		}
		return "";
	}

	/**
	 * The background step only sleeps 400 ms, giving the visibility changes made by showhidelayout
	 * time to be laid out before onPostExecute reads the drawing cache on the UI thread.
	 */
	private class ShareTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// All earlier files in DCIM/WSM are deleted first, so the folder holds only the
				// newest share image.
				String file_path = Environment.getExternalStorageDirectory()
						.toString() + "/DCIM/WSM/";
				File dir = new File(file_path);
				if (dir.exists() == false) {
					dir.mkdirs();
				}

				try {
					if (dir.isDirectory()) {
						File[] files = dir.listFiles();
						if (files != null) {
							for (File f : files)
								f.delete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// The file is named from the current time as yyyyMMdd_HHmmss with a .png suffix.
				String filename = sdf.format(date);

				File file = new File(dir, filename + ".png");

				FileOutputStream fOut = new FileOutputStream(file);

				Bitmap bmp = headerLayoutShare.getDrawingCache();

				// A null cache means nothing was captured: the empty file is closed and deleted
				// and no chooser opens.
				if (bmp != null) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);

					fOut.flush();
					fOut.close();

					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/*");
					share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The image is passed as a file URI with the store link and a subject as
					// extras.
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelrivex.waktusolat");
					share.putExtra(Intent.EXTRA_SUBJECT, "Waktu Solat Malaysia");
					SolatMain.this.startActivity(Intent.createChooser(share,
							"Share via"));
				} else {
					fOut.close();
					file.delete();
				}

				// Turning the cache off and on discards the captured bitmap, so the next share
				// draws the layout afresh.
				headerLayoutShare.setDrawingCacheEnabled(false);
				headerLayoutShare.setDrawingCacheEnabled(true);

			} catch (Exception e) {
				// Any failure, for example while writing to storage, falls back to sharing the
				// store link as plain text.
				e.printStackTrace();
				try {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					i.putExtra(Intent.EXTRA_SUBJECT, "Waktu Solat Malaysia");
					i.putExtra(Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id=com.pelrivex.waktusolat");
					SolatMain.this.startActivity(Intent.createChooser(i,
							"Share via"));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

		}
	}

	/**
	 * Shares a fixed short link and subject as plain text through a chooser.
	 */
	private void onShareThisAppClick() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.putExtra(Intent.EXTRA_TEXT, "https://goo.gl/66Tsp9");
		share.putExtra(Intent.EXTRA_SUBJECT, "Waktu Solat Malaysia SE");
		startActivity(Intent.createChooser(share, "Share to..."));
	}
}
