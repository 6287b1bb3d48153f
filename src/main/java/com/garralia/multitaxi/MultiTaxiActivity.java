/*
 * Runs a taxi driver's client: it logs in to a dispatch server inside a WebView, reads back every
 * loaded page through a JavaScript bridge, and redraws the order-selection page as a native
 * swipeable list with a toolbar. OverloadedWebViewClient handles navigation; its onPageFinished
 * injects script that hands the page HTML to MyJavaScriptInterface.showHTML. showHTML parses that
 * HTML with Jsoup on the UI thread, plays status sounds, and announces newly seen orders by
 * district on a background thread. GPS fixes are kept in curLat/curLong and posted to the server,
 * and those same coordinates feed the navigation chooser and the map link. Shared flags and
 * RingedOrders tie these paths together.
 */
package com.garralia.multitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own LocationListener, so the GPS updates requested at the end of onCreate arrive in
 * onLocationChanged and onProviderDisabled below.
 */
public class MultiTaxiActivity extends AppCompatActivity implements
		LocationListener {
	private static final int VR_REQUEST = 0;
	private Button flyButton;
	private Button positionButton;
	private Button menuButton;
	private RelativeLayout toolbar;
	private RelativeLayout mainLayot;
	private ListView listView;
	private ImageView leftMenu;
	/**
	 * Adapter behind listView; setData replaces its whole content, both after a page parse and
	 * after a swipe.
	 */
	private OrdersAdapter ordersAdapter;
	/**
	 * Orders from the latest order page; rebuilt on each parse and shortened in place by the swipe
	 * handler. It stays null until the first order page has been parsed.
	 */
	private List<Order> orders;
	/**
	 * Orders swiped away by the driver. Their ids are left out of every later parse until the
	 * options menu entry "Показать отброшенные" clears this list.
	 */
	private List<Order> rejectedOrders = new ArrayList<Order>();
	/**
	 * Toolbar links found on the order page, rebuilt on each parse; their URLs decide which
	 * toolbar buttons are shown and what label positionButton carries.
	 */
	private List<ToolbarItem> menus = new ArrayList<ToolbarItem>();
	WebView wv;
	/**
	 * Base URL placed in front of every /driver/ path. onCreate sets it before the first loadUrl,
	 * so no page loads while it is still empty.
	 */
	String strServerUrl = "";
	String strLogin = "";
	String strPassword = "";
	/**
	 * Last HTML passed to showHTML; the UI runnable inside showHTML reads it to check page titles.
	 */
	String strHtmlPage = "";
	private LocationManager lm;
	/**
	 * These three flags make each status sound play once per change of status: a flag is set when
	 * its sound plays, and cleared when another status sound plays or a menu.php page arrives.
	 */
	boolean blnAlreadyConfirmed = false;
	boolean blnAlreadyAccepted = false;
	boolean blnAlreadyCalncelled = false;
	/**
	 * Order numbers already announced. Nothing in this class removes an entry, so each order
	 * number is announced at most once for the life of the activity.
	 */
	HashSet<String> RingedOrders = new HashSet<String>();
	public ProgressDialog pd;
	/**
	 * Sound keys gathered during one showHTML call; the call clears it first and copies it before
	 * handing it to the playback thread.
	 */
	ArrayList<Integer> MustPlayId = new ArrayList<Integer>();
	final Context myApp = this;
	/**
	 * The activity's private preferences, holding the remembered USERNAME and PASSWORD.
	 */
	SharedPreferences mSharedPref;
	SoundPool soundPool;
	/**
	 * Maps fixed keys 0 to 112 onto SoundPool sample ids. Other code plays sounds by key: 0 is the
	 * per-order beep, 45 balance, 47 place, 48 close, 49 confirmation, 1 to 83 come from the
	 * district switch, and 84 to 112 are the prefix sounds used while minimized.
	 */
	HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Latest fix as text. "0" means no fix, both at start and after the GPS provider is disabled;
	 * navigation and the map link check for it before using the coordinates.
	 */
	String curLat = "0";
	String curLong = "0";
	String curDriver = "0";
    public float yPos=0;
    /**
     * Set to true at the end of setup. While it is true, showHTML scans every page for orders even
     * without a <bgsound> tag. It goes back to false once the first non-empty batch of new orders
     * is handed to the playback thread.
     */
    public boolean blnProgramStarted = false;
    final ToneGenerator tg = new ToneGenerator
            (AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    /**
     * Toggled by the options menu; gates the balance tone and the status, beep and district
     * sounds.
     */
    boolean blnEnableSound = true;
    /**
     * Kept in step with onPause/onResume; the announcement thread reads it to decide whether to
     * play a prefix sound.
     */
    boolean blnAppMinimized = false;
	
	/**
	 * Builds the long-press menu for leftMenu, which registerForContextMenu wires up in onCreate.
	 * The single item takes the pressed view's id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Авторизация");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Очистить учетные данные");
	}
	
	/**
	 * Handles the one context item by asking for confirmation. It returns true when the item was
	 * recognised, so the menu system stops passing the selection on, and false for anything else.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result=false;
		if (item.getTitle()=="Очистить учетные данные")
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Подтвердите удаление");
			alertDialog.setMessage("После очистки учетных данных, нужно будет вводить логин и пароль снова. Вы уверены, что хотите это сделать?");
			alertDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// clear() removes every entry in the activity preferences, not only the two
					// credential keys. After finish(), the next launch finds no stored login and
					// shows the login dialog.
					mSharedPref = getPreferences(MODE_PRIVATE);
			        SharedPreferences.Editor mEditor = mSharedPref.edit();
			        mEditor.clear().commit();
			        finish();
				}
			});
			alertDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
			result=true;
		}
		else
		{
			result=false;
		}
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered first, so TryMe becomes the default handler for uncaught exceptions from the
		// rest of setup and from any thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new TryMe());
		// The indeterminate "Загрузка..." dialog appears before the layout exists and stays until
		// showHTML dismisses it after the first page has been scraped.
		pd = ProgressDialog.show(this, "", "Загрузка...", true);
		pd.show();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Up to 4 samples can play at once on the music stream, so an announcement beep and a
		// district sound can overlap. Every load is queued now so the samples are ready by the
		// time the first orders arrive.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		// The key numbers are hard-coded elsewhere (the district switch and the status sounds), so
		// a new sample needs a new key rather than a renumbering of these.
		soundPoolMap.put(0, soundPool.load(this, R.raw.beep, 1));
		soundPoolMap.put(1, soundPool.load(this, R.raw.aeroport, 1));
		soundPoolMap.put(2, soundPool.load(this, R.raw.alekseevka, 1));
		soundPoolMap.put(3, soundPool.load(this, R.raw.balashevka, 1));
		soundPoolMap.put(4, soundPool.load(this, R.raw.baraban, 1));
		soundPoolMap.put(5, soundPool.load(this, R.raw.bavaria, 1));
		soundPoolMap.put(6, soundPool.load(this, R.raw.centr, 1));
		soundPoolMap.put(7, soundPool.load(this, R.raw.danilovka, 1));
		soundPoolMap.put(8, soundPool.load(this, R.raw.gagarina, 1));
		soundPoolMap.put(9, soundPool.load(this, R.raw.gd, 1));
		soundPoolMap.put(10, soundPool.load(this, R.raw.gihar, 1));
		soundPoolMap.put(11, soundPool.load(this, R.raw.gora, 1));
		soundPoolMap.put(12, soundPool.load(this, R.raw.guki, 1));
		soundPoolMap.put(13, soundPool.load(this, R.raw.guravlevka, 1));
		soundPoolMap.put(14, soundPool.load(this, R.raw.holodnayagora, 1));
		soundPoolMap.put(15, soundPool.load(this, R.raw.htz, 1));
		soundPoolMap.put(16, soundPool.load(this, R.raw.konniyrinok, 1));
		soundPoolMap.put(17, soundPool.load(this, R.raw.lisayagora, 1));
		soundPoolMap.put(18, soundPool.load(this, R.raw.metallist, 1));
		soundPoolMap.put(19, soundPool.load(this, R.raw.moskalevka, 1));
		soundPoolMap.put(20, soundPool.load(this, R.raw.muzey, 1));
		soundPoolMap.put(21, soundPool.load(this, R.raw.nauchnaya, 1));
		soundPoolMap.put(22, soundPool.load(this, R.raw.nemishlya, 1));
		soundPoolMap.put(23, soundPool.load(this, R.raw.nigniycentr, 1));
		soundPoolMap.put(24, soundPool.load(this, R.raw.niz, 1));
		soundPoolMap.put(25, soundPool.load(this, R.raw.noviedoma, 1));
		soundPoolMap.put(26, soundPool.load(this, R.raw.odesskaya, 1));
		soundPoolMap.put(27, soundPool.load(this, R.raw.osnova, 1));
		soundPoolMap.put(28, soundPool.load(this, R.raw.plehanovskaya, 1));
		soundPoolMap.put(29, soundPool.load(this, R.raw.polya, 1));
		soundPoolMap.put(30, soundPool.load(this, R.raw.pushkinskaya, 1));
		soundPoolMap.put(31, soundPool.load(this, R.raw.pyatihatki, 1));
		soundPoolMap.put(32, soundPool.load(this, R.raw.rogan, 1));
		soundPoolMap.put(33, soundPool.load(this, R.raw.sector, 1));
		soundPoolMap.put(34, soundPool.load(this, R.raw.semetagey, 1));
		soundPoolMap.put(35, soundPool.load(this, R.raw.sever, 1));
		soundPoolMap.put(36, soundPool.load(this, R.raw.shevchenko, 1));
		soundPoolMap.put(37, soundPool.load(this, R.raw.sortirovka, 1));
		soundPoolMap.put(38, soundPool.load(this, R.raw.sovetskaya, 1));
		soundPoolMap.put(39, soundPool.load(this, R.raw.ug, 1));
		soundPoolMap.put(40, soundPool.load(this, R.raw.ugd, 1));
		soundPoolMap.put(41, soundPool.load(this, R.raw.verhcentra, 1));
		soundPoolMap.put(42, soundPool.load(this, R.raw.vokzal, 1));
		soundPoolMap.put(43, soundPool.load(this, R.raw.yakira, 1));
		soundPoolMap.put(44, soundPool.load(this, R.raw.zalutino, 1));
		soundPoolMap.put(45, soundPool.load(this, R.raw.balance, 1));
		soundPoolMap.put(46, soundPool.load(this, R.raw.doorbell, 1));
		soundPoolMap.put(47, soundPool.load(this, R.raw.accepted, 1));
		soundPoolMap.put(48, soundPool.load(this, R.raw.serena, 1));
		soundPoolMap.put(49, soundPool.load(this, R.raw.confirm, 1));
		soundPoolMap.put(50, soundPool.load(this, R.raw.artema, 1));
		soundPoolMap.put(51, soundPool.load(this, R.raw.levada, 1));
		soundPoolMap.put(52, soundPool.load(this, R.raw.novoganovo, 1));
		soundPoolMap.put(53, soundPool.load(this, R.raw.bolnica, 1));
		soundPoolMap.put(54, soundPool.load(this, R.raw.shessotvtoroy, 1));
		soundPoolMap.put(55, soundPool.load(this, R.raw.gorizont, 1));
		soundPoolMap.put(56, soundPool.load(this, R.raw.dikanevka, 1));
		soundPoolMap.put(57, soundPool.load(this, R.raw.gukovskogo, 1));
		soundPoolMap.put(58, soundPool.load(this, R.raw.ivan, 1));
		soundPoolMap.put(59, soundPool.load(this, R.raw.kulinichi, 1));
		soundPoolMap.put(60, soundPool.load(this, R.raw.malish, 1));
		soundPoolMap.put(61, soundPool.load(this, R.raw.peski, 1));
		soundPoolMap.put(62, soundPool.load(this, R.raw.pesochin, 1));
		soundPoolMap.put(63, soundPool.load(this, R.raw.rudneva, 1));
        soundPoolMap.put(64, soundPool.load(this, R.raw.universitet, 1));
        soundPoolMap.put(65, soundPool.load(this, R.raw.philipovka, 1));
        soundPoolMap.put(66, soundPool.load(this, R.raw.neotlogka, 1));
        soundPoolMap.put(67, soundPool.load(this, R.raw.avtovokzal, 1));
        soundPoolMap.put(68, soundPool.load(this, R.raw.bezludovka, 1));
        soundPoolMap.put(69, soundPool.load(this, R.raw.garibaldi, 1));
        soundPoolMap.put(70, soundPool.load(this, R.raw.gosprom, 1));
        soundPoolMap.put(71, soundPool.load(this, R.raw.daffi, 1));
        soundPoolMap.put(72, soundPool.load(this, R.raw.dokuchaevo, 1));
        soundPoolMap.put(73, soundPool.load(this, R.raw.gukovo, 1));
        soundPoolMap.put(74, soundPool.load(this, R.raw.komunrinok, 1));
        soundPoolMap.put(75, soundPool.load(this, R.raw.komunalnaya, 1));
        soundPoolMap.put(76, soundPool.load(this, R.raw.novozapodniy, 1));
        soundPoolMap.put(77, soundPool.load(this, R.raw.studencheskaya, 1));
        soundPoolMap.put(78, soundPool.load(this, R.raw.turinka, 1));
        soundPoolMap.put(79, soundPool.load(this, R.raw.uborevicha, 1));
        soundPoolMap.put(80, soundPool.load(this, R.raw.ferganskaya, 1));
        soundPoolMap.put(81, soundPool.load(this, R.raw.frunze, 1));
        soundPoolMap.put(82, soundPool.load(this, R.raw.cirk, 1));
        soundPoolMap.put(83, soundPool.load(this, R.raw.shishkovka, 1));
        soundPoolMap.put(84, soundPool.load(this, R.raw.t_ecotaxi, 1));
        soundPoolMap.put(85, soundPool.load(this, R.raw.t_lider, 1));
        soundPoolMap.put(86, soundPool.load(this, R.raw.t_ontaxi, 1));
        soundPoolMap.put(87, soundPool.load(this, R.raw.t_optimalnoe, 1));
        soundPoolMap.put(88, soundPool.load(this, R.raw.t_radiotaxi, 1));
        soundPoolMap.put(89, soundPool.load(this, R.raw.t_skydrive, 1));
        soundPoolMap.put(90, soundPool.load(this, R.raw.t_taxichetirestotri, 1));
        soundPoolMap.put(91, soundPool.load(this, R.raw.t_taxidemo, 1));
        soundPoolMap.put(92, soundPool.load(this, R.raw.t_taxidnt, 1));
        soundPoolMap.put(93, soundPool.load(this, R.raw.t_taxidvenadcat, 1));
        soundPoolMap.put(94, soundPool.load(this, R.raw.t_taxieco, 1));
        soundPoolMap.put(95, soundPool.load(this, R.raw.t_taxigrandplus, 1));
        soundPoolMap.put(96, soundPool.load(this, R.raw.t_taximaestro, 1));
        soundPoolMap.put(97, soundPool.load(this, R.raw.t_taximercedes, 1));
        soundPoolMap.put(98, soundPool.load(this, R.raw.t_taximerci, 1));
        soundPoolMap.put(99, soundPool.load(this, R.raw.t_taximercury, 1));
        soundPoolMap.put(100, soundPool.load(this, R.raw.t_taxinyanya, 1));
        soundPoolMap.put(101, soundPool.load(this, R.raw.t_taxipyatsotdesyat, 1));
        soundPoolMap.put(102, soundPool.load(this, R.raw.t_taxipyatshestodin, 1));
        soundPoolMap.put(103, soundPool.load(this, R.raw.t_taxisemodinsemodin, 1));
        soundPoolMap.put(104, soundPool.load(this, R.raw.t_taxispas, 1));
        soundPoolMap.put(105, soundPool.load(this, R.raw.t_taxistudent, 1));
        soundPoolMap.put(106, soundPool.load(this, R.raw.t_taxitrio, 1));
        soundPoolMap.put(107, soundPool.load(this, R.raw.t_taxitristoshest, 1));
        soundPoolMap.put(108, soundPool.load(this, R.raw.t_taxivokzal, 1));
        soundPoolMap.put(109, soundPool.load(this, R.raw.t_taxivosemtrivosem, 1));
        soundPoolMap.put(110, soundPool.load(this, R.raw.t_taxivostok, 1));
        soundPoolMap.put(111, soundPool.load(this, R.raw.t_taxiyellow, 1));
        soundPoolMap.put(112, soundPool.load(this, R.raw.t_webtaxi, 1));
		setTitle("");
		wv = (WebView) findViewById(R.id.wv);
		mainLayot = (RelativeLayout) findViewById(R.id.mainlayot);
		listView = (ListView) findViewById(R.id.list_view);
		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		flyButton = (Button) findViewById(R.id.fly);
		positionButton = (Button) findViewById(R.id.position);
		menuButton = (Button) findViewById(R.id.menu);
		leftMenu = (ImageView) findViewById(R.id.leftmenu);
		// Starting the adapter with an empty list gives the ListView valid data before any order
		// page has been parsed.
		ordersAdapter = new OrdersAdapter(this);
		ordersAdapter.setData(new ArrayList<Order>());
		listView.setAdapter(ordersAdapter);
		// On leftMenu, a long press opens the clear-credentials context menu and a tap opens the
		// options dialog below.
		registerForContextMenu(leftMenu);
        leftMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final CharSequence[] items = {"Включить звук", "Выключить звук", "Показать отброшенные"};
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle("Опции");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// Choices are matched by label text, so renaming an entry in items also
				    	// means changing these contains checks.
				    	if(items[item].toString().contains("Включить звук"))
				    	{
				    		blnEnableSound = true;
				    		Toast.makeText(myApp, "Звук включен", Toast.LENGTH_SHORT).show();
				    	}
				    	if(items[item].toString().contains("Выключить звук"))
				    	{
				    		blnEnableSound = false;
				    		Toast.makeText(myApp, "Звук выключен", Toast.LENGTH_SHORT).show();
				    	}
				    	if(items[item].toString().contains("Показать отброшенные"))
				    	{
				    		// Clearing rejectedOrders means the next order-page parse keeps every
				    		// order again. The progress dialog stays up until the next showHTML
				    		// call dismisses it.
				    		pd.show();
				    		rejectedOrders.clear();
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
            }
        });
		// Each toolbar button shows the progress dialog and loads a /driver/ page; the dialog
		// closes only when showHTML has scraped the result.
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				wv.loadUrl(strServerUrl + "/driver/back.php");
			}
		});
		positionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				// The label was set by showHTML from the toolbar links, so it decides whether
				// position.php or parking.php is requested.
				if(positionButton.getText().equals(getString(R.string.position))) {
					wv.loadUrl(strServerUrl + "/driver/position.php");
				} else {
					wv.loadUrl(strServerUrl + "/driver/parking.php");
				}
			}
		});
		flyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				wv.loadUrl(strServerUrl + "/driver/confpolet.php");
			}
		});
		// Positions arrive in descending order, so removing by index never shifts an entry still
		// waiting to be removed; for [5, 2], index 5 is removed first and index 2 still points at
		// the same order. Each dismissed order is remembered so later parses leave it out.
		final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.OnDismissCallback() {
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					rejectedOrders.add(orders.get(position));
					orders.remove(position);
				}
				ordersAdapter.setData(orders);
			}
		});
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pd.show();
				// Drops the first two characters of the order href, such as a leading "./":
				// "./confirm.php?order=123&..." becomes strServerUrl +
				// "/driver/confirm.php?order=123&...".
				wv.loadUrl(strServerUrl + "/driver/" + ordersAdapter.getItem(position).url.substring(2));
			}
		});
		wv.setWebViewClient(new OverloadedWebViewClient());
		// Any download is handed to an ACTION_VIEW intent; if no activity can take it, the
		// exception is swallowed and nothing happens.
		wv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				try {
					// Starting Download using default Browser
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {}
			}
		});
		// The toolbar and its buttons stay hidden until showHTML recognises the order page and
		// decides which buttons apply.
		toolbar.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		flyButton.setVisibility(View.INVISIBLE);
		positionButton.setVisibility(View.INVISIBLE);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setBuiltInZoomControls(false);
		// JavaScript must be on for the script injected in onPageFinished. The bridge object is
		// exposed as window.HTMLOUT, the name that script calls.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		wv.setBackgroundColor(Color.TRANSPARENT);
		// Forces the first pages to be scanned for orders; see the field comment.
		blnProgramStarted = true;
		// Must be set before any of the loadUrl calls below, which all build on it.
		strServerUrl = "http://kharkov.dispatch.example";
		// Login order: field credentials first, then the stored USERNAME/PASSWORD preferences, and
		// only if both are empty the login dialog. The login URL carries v=2.2 plus the
		// URL-encoded user and password, so spaces or '&' in them do not break the query.
		if (strLogin != "" && strPassword != "") {
			wv.loadUrl(strServerUrl + "/driver/login.php?v=2.2&u=" + Uri.encode(strLogin) + "&p=" + Uri.encode(strPassword));
		} else {
			mSharedPref = getPreferences(MODE_PRIVATE);
			// These locals shadow the fields, so the stored values are used only for this request
			// and the fields stay empty.
			String strLogin = mSharedPref.getString("USERNAME", "");
			String strPassword = mSharedPref.getString("PASSWORD", "");
			if (strLogin != "" && strPassword != "") {
				wv.loadUrl(strServerUrl + "/driver/login.php?v=2.2&u=" + Uri.encode(strLogin) + "&p=" + Uri.encode(strPassword));
			} else {
				final Dialog login = new Dialog(new ContextThemeWrapper(this, R.style.DarkDialog));
				login.setContentView(R.layout.login_dialog);
				login.setTitle("Авторизация");
				Button btnLogin = (Button) login.findViewById(R.id.btnLogin);
				Button btnCancel = (Button) login.findViewById(R.id.btnCancel);
				final EditText txtUsername = (EditText) login.findViewById(R.id.txtUsername);
				final EditText txtPassword = (EditText) login.findViewById(R.id.txtPassword);
				btnLogin.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Both trimmed inputs must be non-empty; otherwise the tap does nothing
						// and the dialog stays open.
						if (txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0) {
							final String strLogin = txtUsername.getText().toString().trim();
							final String strPassword = txtPassword.getText().toString().trim();
							// The dialog is dismissed before the login page loads, and the trimmed
							// values (not the raw text) are sent and later stored.
							login.dismiss();
							wv.loadUrl(strServerUrl + "/driver/login.php?v=2.2" + "&u=" + Uri.encode(strLogin) + "&p=" + Uri.encode(strPassword));
							// The Handler is created on the UI thread, so after 2500 ms the
							// "remember?" dialog is built there. The credentials are written only
							// if the driver picks "Да".
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(MultiTaxiActivity.this);
									alertDialog.setTitle("Авторизация");
									alertDialog.setMessage("Запомнить эти логин и пароль для последующих запусков?");
									alertDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mSharedPref = getPreferences(MODE_PRIVATE);
											SharedPreferences.Editor mEditor = mSharedPref.edit();
											mEditor.putString("USERNAME", strLogin);
											mEditor.putString("PASSWORD", strPassword);
											mEditor.commit();
										}
									});
									alertDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
									alertDialog.show();
								}
							}, 2500);
						}
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						login.dismiss();
						// Cancelling the login ends the whole process rather than leaving a
						// WebView with no session.
						System.exit(0);
					}
				});
				login.show();
			}
		}
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS fixes arrive at most every 5000 ms with no minimum distance, so even a stationary
		// driver keeps reporting. The request is made after the first page load has been started.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000,
				0, this);
	}

	/**
	 * Blocks until it can connect (up to 20 s) and read a status, so it must not run on the UI
	 * thread. Only HTTP 200 gives true; any other status, a malformed URL or an I/O failure gives
	 * false.
	 */
	public boolean GetConnectUrl(String strCheckUrl) {
		try {
			URL url = new URL(strCheckUrl);
			HttpURLConnection urlc = (HttpURLConnection) url
					.openConnection();
			// Asks the server to close the connection after the response instead of keeping it
			// alive.
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(20000);
			urlc.connect();
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException e1) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// String.valueOf never returns null here, so the check below only has to screen out empty
		// and "0" values.
		final String lat = String.valueOf(location.getLatitude());
		final String lon = String.valueOf(location.getLongitude());
		final String speed = String.valueOf(location.getSpeed());
		if (lat != null && lat != "" && lat != "0" && lon != null && lon != ""
				&& lon != "0") {
			curLat = lat;
			curLong = lon;
			// The new thread only hops back to the UI thread, because a WebView may only be
			// created and used there. The runnable reads curLat/curLong when it runs, not the
			// locals.
			Thread t = new Thread() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// A separate throwaway WebView sends each report, so the driver's
							// visible page is not navigated. Destroying it in onPageFinished
							// releases it once the request completes.
							WebView webView = new WebView(MultiTaxiActivity.this);
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									return false;
								}
								@Override
								public void onPageFinished(WebView view, String url) {
									view.destroy();
								}
							});
							// Speed is Location.getSpeed in metres per second. Example request:
							// /driver/gpstracker.php?hlat=50.0&hlong=36.2&speed=0.0.
							webView.loadUrl(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat
									+ "&hlong=" + curLong + "&speed=" + speed);
						}
					});
				}
			};
			t.start();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Resetting to "0" makes navigation show the no-satellite toast and stops onPageFinished
		// from rewriting the map link until a new fix arrives.
		curLat = "0";
		curLong = "0";
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	@Override
	protected void onPause() {
		blnAppMinimized = true;
	    super.onPause();
	}
	@Override
	protected void onResume() {
		blnAppMinimized = false;
	    super.onResume();

	}
	/**
	 * Intercepts every navigation in wv and shows the error page. Its onPageFinished is what
	 * starts the scrape that drives the whole native UI.
	 */
	private class OverloadedWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hides the WebView on any navigation to a new URL, so the previous page is not shown
			// while the next one loads; showHTML decides afterwards which view becomes visible.
			if (!url.equals(wv.getOriginalUrl())) {
				wv.setVisibility(View.GONE);
			}
			if(url.contains("makecall.php"))
			{
				try {		
			        // The phone number is everything after "phone=":
			        // ".../makecall.php?phone=0501234567" dials tel:0501234567. The call starts
			        // only when the URL's host matches the server host. ACTION_CALL dials without
			        // asking, needs the call permission, and any failure is swallowed. The WebView
			        // is not navigated in this branch.
			        Pattern p = Pattern.compile("makecall\\.php\\?phone\\=(.*)");
			        Matcher m = p.matcher(url);
			        if(isServerUrl(url) && m.find()){
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + m.group(1).toString()));
						startActivity(intent);
			        }
				}
				catch(Exception ex) {}
			}
			else
			{
				if (url.contains("balance.php")) {
					if (blnEnableSound) {
						// A short alert tone plus sample key 45. Volume is the music stream level
						// as a fraction of its maximum: 7 of 15 gives about 0.47, and both
						// channels use it.
						new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);
						AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						float actualVolume = (float) mgrAudio
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						float maxVolume = (float) mgrAudio.getStreamMaxVolume
								(AudioManager.STREAM_MUSIC);
						float volume = actualVolume / maxVolume;
						int priority = 1;
						int no_loop = 0;
						float normal_playback_rate = 1f;
						soundPool.play(soundPoolMap.get(45), volume, volume,
								priority, no_loop, normal_playback_rate);
					}
				}
				if (url.contains("listenspeech.php")) {
					view.loadUrl(url);
				} else {
					view.loadUrl(url);
				}
			}
			// Returning true stops WebView's own loading, so the explicit view.loadUrl calls above
			// (or the call intent) are the only way a page advances.
			return true; // then it is not handled by default action
		}

		/**
		 * Compares hosts ignoring case. It returns false when the server host can't be parsed, and
		 * false when the target has no host, since equalsIgnoreCase(null) is false.
		 */
		private boolean isServerUrl(String url) {
			String serverHost = Uri.parse(strServerUrl).getHost();
			String targetHost = Uri.parse(url).getHost();
			return serverHost != null && serverHost.equalsIgnoreCase(targetHost);
		}

		/**
		 * Replaces the failed page with an inline notice whose meta refresh goes to index.php
		 * after 5 seconds, so the client keeps retrying on its own. Because the notice's meta tag
		 * mentions index.php, showHTML will also set isIndex for it.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String myhtml = "<html><head><meta http-equiv='refresh' content='5;URL="
					+ strServerUrl
					+ "/driver/index.php'"
					+ " ></head><body><font color='red'><h1><center>Нет подключения к интернету!</center></h1></font></body></html>";
			String mymime = "text/html";
			String myencoding = "utf-8";
			view.loadDataWithBaseURL(null, myhtml, mymime, myencoding, null);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A "#OpenNavigator:lat,lon" fragment asks for a route. The first group is greedy, so
			// it runs to the last comma: "#OpenNavigator:50.01,36.23" gives 50.01 and 36.23.
			if (url.contains("#OpenNavigator:"))
			{
				try {
				// A route needs a current fix as its starting point; without one, the driver only
				// sees the no-satellite toast.
				if (curLat != null && curLat != "" && curLat != "0" && curLong != null && curLong != ""
						&& curLong != "0") {
					Pattern p = Pattern.compile("\\#OpenNavigator\\:(.*)\\,(.*)");
					Matcher m = p.matcher(url);
					if (m.find()) {
						final CharSequence[] items = { "CityGuide", "NavitelNav", "YandexNav", "GoogleMaps" };

						AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
						builder.setTitle("Что использовать для навигации?");
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	if(items[item].toString().contains("CityGuide"))
						    	{
						    		try {
										Intent intent = new Intent();					
										intent.setAction(Intent.ACTION_SEND);
										intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
										intent.setPackage("cityguide.probki.net");
										List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
										if (infos == null || infos.size() == 0) {
											intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=cityguide.probki.net"));				
										}
										else
										{
											// The command text clears any old route and sets a new
											// one to the target coordinates taken from the
											// fragment.
											intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + m.group(1).toString() + " " + m.group(2).toString());
										}
										startActivity(intent);
						    		}
									catch (Exception e) {}
						    	}
						    	
						    	if(items[item].toString().contains("NavitelNav"))
						    	{
						    		Uri intentUri = Uri.parse("google.navigation:ll=" + m.group(1).toString() + "," + m.group(2).toString());
						    		Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
						    		intent.setPackage("com.navitel");
						    		PackageManager pm = getPackageManager();
						    		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
									if (infos == null || infos.size() == 0) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=com.navitel"));				
									}
									startActivity(intent);
						    	}
						    	
						    	if(items[item].toString().contains("YandexNav"))
						    	{
						    		Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
									intent.setPackage("ru.yandex.yandexnavi");
									PackageManager pm = getPackageManager();
									List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
									if (infos == null || infos.size() == 0) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));				
									}
									else
									{
										// The start point is the current fix and the end point is
										// the target from the fragment.
										intent.putExtra("lat_from", curLat.toString());
										intent.putExtra("lon_from", curLong.toString());
										intent.putExtra("lat_to", m.group(1).toString());
										intent.putExtra("lon_to", m.group(2).toString());
									}
									startActivity(intent);
						    	}
						    	
						    	if(items[item].toString().contains("GoogleMaps"))
						    	{
						    		// Opens a web maps URL with the current fix as saddr and the
						    		// target as daddr; no installed-app check is needed.
						    		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						    			    Uri.parse("https://maps.google.com/maps?saddr=" + curLat.toString() + "," + curLong.toString() + "&daddr=" + m.group(1).toString() + "," + m.group(2).toString()));
						    		startActivity(intent);
						    	}
						    }
						});
						AlertDialog alert = builder.create();
						alert.show();
					}						
				}
				else
				{
					Toast.makeText(myApp, "Нет связи со спутниками", Toast.LENGTH_SHORT).show();
				}
				}catch(Exception ex) {}
			}
			// After every page, the injected script first sends the whole document to
			// HTMLOUT.showHTML and then, if there is a fix, points the "tomap" link at
			// position.php with the coordinates. The HTML that was sent therefore still has the
			// old link.
			if (curLat != null && !curLat.equals("") && !curLat.equals("0") && curLong != null
					&& !curLong.equals("") && !curLong.equals("0")) {
				view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');document.getElementById('tomap').href='./position.php?lat="
						+ curLat + "&long=" + curLong + "';");
			} else {
				view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}

	/**
	 * Bridge object reached from page script as window.HTMLOUT. WebView calls its methods on its
	 * own background thread, which is why view changes are posted with runOnUiThread while the
	 * sound and flag logic runs directly on that thread.
	 */
	class MyJavaScriptInterface {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void showHTML(String html) {
			// Stored before posting so the UI runnable can check titles against it.
			strHtmlPage = html;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// isIndex is set when any meta tag mentions index.php, such as a refresh
						// pointing there; a page is treated as the order list only with both that
						// tag and the order-list title.
						Document document = Jsoup.parse(html);
						Elements meta = document.getElementsByTag("meta");
						boolean isIndex = false;
						for (Element element : meta) {
							if (element.toString().contains("index.php")) {
								isIndex = true;
								break;
							}
						}
						// On the settings page, the background colour is read from the inline body
						// style and applied to the layout and to visible rows. The groups are text
						// colour, background colour and font size, and the pattern needs the space
						// after "font-size:". If "</style>" is missing, or the colour is unknown
						// to parseColor, the exception is caught below and the rest of this
						// runnable is skipped.
						if (strHtmlPage.contains("<title>Настройки</title>")) {
							String bgcolor = "black";
							Pattern p = Pattern
									.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
							Matcher m = p.matcher(html.substring(1,
									html.indexOf("</style>")));
							while (m.find()) {
								bgcolor = m.group(2).toString();
							}
							mainLayot.setBackgroundColor(Color
									.parseColor(bgcolor));
							for (int i=0; i < listView.getChildCount(); i++) { 
								listView.getChildAt(i).setBackgroundColor(Color.parseColor(bgcolor));
							} 
						}
						toolbar.setVisibility(View.VISIBLE);
						// Only the order list page becomes native. Rows are gathered by class as
						// green, then red, then normal, so the list follows that grouping rather
						// than page order.
						if (strHtmlPage
								.contains("<title>Выбop зaкaзa</title>")
								&& isIndex) {
							menus = new ArrayList<ToolbarItem>();
							orders = new ArrayList<Order>();
							Element body = document.body();
							Elements elements = body.getElementsByAttributeValue(
									"class", "green");
							elements.addAll(body.getElementsByAttributeValue(
									"class", "red"));
							elements.addAll(body.getElementsByAttributeValue(
									"class", "normal"));
							for (int i = 0; i < elements.size(); i++) {
								Element e = elements.get(i);
								String href = e.attr("href");
								// These three fixed messages are not orders; they only recolour
								// the background and add no row.
								if (e.text().equals("Нет cвoбoдныx зaкaзoв")
										|| e.text().equals("Нужno cтaть нa кaрту")
										|| e.text().equals("Нужno включить gps")) {
									String bgcolor = "black";
									Pattern p = Pattern
											.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
									Matcher m = p.matcher(html.substring(1,
											html.indexOf("</style>")));
									while (m.find()) {
										bgcolor = m.group(2).toString();
									}
									mainLayot.setBackgroundColor(Color
											.parseColor(bgcolor));
									listView.setBackgroundColor(Color
											.parseColor(bgcolor));
								}
								else {
								// The id is the href text from index 20 up to the first '&'. For
								// "./confirm.php?order=123&x=5" the prefix "./confirm.php?order="
								// is exactly 20 characters, giving 123. A non-numeric id throws,
								// and the outer catch then drops the whole parse, leaving the old
								// list on screen.
								int id = Integer.valueOf(href.substring(20, href
										.indexOf('&')));
								// Defaults used when the style does not match; if several matches
								// are found, the last one wins.
								int fontsize = 20;
								String bgcolor = "black";
								Pattern p = Pattern
										.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
								Matcher m = p.matcher(html.substring(1,
										html.indexOf("</style>")));
								while (m.find()) {
									fontsize = Integer.parseInt(m.group(3)
											.toString());
									bgcolor = m.group(2).toString();
									mainLayot.setBackgroundColor(Color
											.parseColor(bgcolor));
									listView.setBackgroundColor(Color
											.parseColor(bgcolor));
								}
								// An order is added unless Utils.containsId finds its id among the
								// swiped-away orders; when nothing has been rejected, the check is
								// skipped.
								if (rejectedOrders.size() > 0) {
									if (!Utils.containsId(rejectedOrders, id)) {
										orders.add(new Order(e.text(), href, e
												.getElementsByTag("font").attr(
														"color"), bgcolor, 0,
												fontsize, id));
									}
								} else {
									orders.add(new Order(e.text(), href, e
											.getElementsByTag("font").attr(
													"color"), bgcolor, 0,
											fontsize, id));
								}
								}
							}
							ordersAdapter.setData(orders);
							// Toolbar links become "/driver" + href without its first character:
							// "./back.php" gives "/driver/back.php".
							Elements menu = body.getElementsByAttributeValue(
									"class", "interv");
							for (Element element : menu) {
								menus.add(new ToolbarItem("/driver"
										+ element.attr("href").substring(1),
										element.text()));
							}
							// Every button is hidden first and then shown again only for a
							// matching link, so buttons from the previous page never linger. The
							// position and parking links share positionButton, and whichever comes
							// later in menus sets its label.
							menuButton.setVisibility(View.INVISIBLE);
							flyButton.setVisibility(View.INVISIBLE);
							positionButton.setVisibility(View.INVISIBLE);
							for (ToolbarItem item : menus) {
								if (item.url.contains("position")) {
									positionButton.setText(R.string.position);
									positionButton.setVisibility(View.VISIBLE);
								}
								if (item.url.contains("back")) {
									menuButton.setVisibility(View.VISIBLE);
								}
								if (item.url.contains("confpolet")) {
									flyButton.setVisibility(View.VISIBLE);
								}
								if (item.url.contains("parking")) {
									positionButton.setText(R.string.parking);
									positionButton.setVisibility(View.VISIBLE);
								}
							}
							listView.setVisibility(View.VISIBLE);
							toolbar.setVisibility(View.VISIBLE);
							wv.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							toolbar.setVisibility(View.GONE);
							wv.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
					}
				}
			});
			// The status checks run one after another on the bridge thread, so a page containing
			// several markers plays each one whose flag is still clear. Each sound uses the
			// music-volume fraction: 3 of 15 gives 0.2.
			if (html.contains("confaccept.php") && blnAlreadyConfirmed == false) {
				if (blnEnableSound) {
					AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float actualVolume = (float) mgrAudio
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = (float) mgrAudio.getStreamMaxVolume
							(AudioManager.STREAM_MUSIC);
					float volume = actualVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(49), volume, volume,
							priority, no_loop, normal_playback_rate);
				}
				// Setting this flag and clearing the other two means a repeat of the same page
				// stays silent, while a change to another status sounds again.
				blnAlreadyAccepted = false;
				blnAlreadyCalncelled = false;
				blnAlreadyConfirmed = true;
			}
			if (html.contains("place.php") && blnAlreadyAccepted == false) {
				if (blnEnableSound) {
					AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float actualVolume = (float) mgrAudio
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = (float) mgrAudio.getStreamMaxVolume
							(AudioManager.STREAM_MUSIC);
					float volume = actualVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(47), volume, volume,
							priority, no_loop, normal_playback_rate);
				}
				blnAlreadyAccepted = true;
				blnAlreadyCalncelled = false;
				blnAlreadyConfirmed = false;
			}
			if (html.contains("close.php") && blnAlreadyCalncelled == false) {
				if (blnEnableSound) {
					AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float actualVolume = (float) mgrAudio
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = (float) mgrAudio.getStreamMaxVolume
							(AudioManager.STREAM_MUSIC);
					float volume = actualVolume / maxVolume;
					int priority = 1;
					int no_loop = 0;
					float normal_playback_rate = 1f;
					soundPool.play(soundPoolMap.get(48), volume, volume,
							priority, no_loop, normal_playback_rate);
				}
				blnAlreadyCalncelled = true;
				blnAlreadyAccepted = false; 
				blnAlreadyConfirmed = false; 
			} 
			// Reaching the menu clears all three flags, so the next confirm, place or close page
			// plays its sound even if it matches the previous status.
			if (html.contains("menu.php")) {
				blnAlreadyAccepted = false; 
				blnAlreadyCalncelled = false; 
				blnAlreadyConfirmed = false; 
			}
			// Orders are scanned when the page carries a <bgsound> tag, or on every page until the
			// first batch has been found after launch.
			if (html.contains("<bgsound") || blnProgramStarted) {
				MustPlayId.clear();
				// Collect the district sounds of orders that have not been announced yet
				Pattern p = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*\\=(\\d+)\">");
				Matcher m = p.matcher(html);
				while (m.find()) {
						// Each order number is handled once; repeat sightings on later pages add
						// no sound.
						if (!RingedOrders.contains(m.group(1).toString())){
							RingedOrders.add(m.group(1).toString());
							int intSound = 0;
							// Maps the second captured number onto a district sample key from 1 to
							// 83. Numbers not listed keep key 0, and the order then gets only the
							// beep.
							switch(Integer.parseInt(m.group(2).toString())){  
							case 1: case 56: case 76: case 123: case 225: case 313: case 331: case 388: case 441: case 491: case 557: case 662: case 750: case 760: intSound=31; break;
							case 6: case 7: case 24: case 50: case 111: case 126: case 144: case 269: case 312: case 387: case 458: case 496: case 497: case 566: case 647: case 752: case 773: intSound=37; break;
							case 8: case 9: case 64: case 67: case 68: case 122: case 140: case 153: case 172: case 242: case 286: case 309: case 310: case 311: case 382: case 413: case 460: case 506: case 575: case 748: case 775: intSound=14; break;
							case 10: case 121: case 156: case 243: case 381: case 454: case 505: case 532: case 576: case 636: case 637: case 747: case 776: intSound=5; break;
							case 11: case 89: case 109: case 128: case 170: case 236: case 327: case 346: case 499: case 534: case 585: case 638: case 671: case 708: case 724: intSound=19; break;
							case 13: case 21: case 69: case 70: case 79: case 108: case 113: case 119: case 131: case 142: case 159: case 173: case 241: case 264: case 285: case 304: case 305: case 306: case 307: case 308: case 319: case 377: case 396: case 403: case 450: case 501: case 539: case 570: case 640: case 660: case 699: case 720: case 733: intSound=26; break;
							case 14: case 160: case 239: case 266: case 375: case 414: case 451: case 502: case 584: case 661: case 702: case 732: intSound=1; break;
							case 17: case 44: case 118: case 291: case 302: case 303: case 361: case 365: case 401: case 429: case 473: case 542: case 582: case 728: case 771: intSound=15; break;
							case 18: case 19: case 117: case 151: case 250: case 254: case 359: case 364: case 430: case 471: case 544: case 580: case 667: case 770: intSound=32; break;
							case 26: case 27: case 47: case 73: case 82: case 104: case 145: case 146: case 177: case 278: case 354: case 362: case 417: case 420: case 449: case 744: case 777: intSound=23; break;
							case 31: case 57: case 152: case 227: case 267: case 367: case 411: case 437: case 486: case 562: case 587: case 740: case 764: intSound=7; break;
							case 32: case 33: case 55: case 124: case 183: case 226: case 288: case 296: case 297: case 332: case 337: case 358: case 391: case 490: case 565: case 759: intSound=12; break;
							case 35: case 53: case 132: case 222: case 390: case 408: case 442: case 489: case 526: case 556: case 690: case 715: case 749: case 762: intSound=29; break;
							case 39: case 363: case 398: case 415: case 439: case 487: case 521: case 560: case 654: case 655: case 736: case 768: intSound=13; break;
							case 40: case 428: case 446: case 474: intSound=60; break;
							case 45: case 162: case 186: case 274: case 334: case 372: case 402: case 432: case 479: case 540: case 548: case 730: case 772: intSound=25; break;
							case 46: case 317: case 329: case 353: case 378: case 484: intSound=18; break;
							case 51: case 101: case 127: case 279: case 392: case 422: case 445: case 488: case 522: case 559: case 742: case 769: intSound=30; break;
							case 52: case 133: case 180: case 223: case 282: case 393: case 421: case 444: case 493: case 527: case 558: case 664: case 689: case 743: case 761: intSound=21; break;
							case 54: case 77: case 149: case 150: case 221: case 252: case 260: case 261: case 287: case 292: case 293: case 294: case 295: case 333: case 357: case 389: case 410: case 423: case 443: case 492: case 525: case 555: case 650: case 691: case 751: case 763: intSound=2; break;
							case 58: case 74: case 78: case 135: case 289: case 298: case 299: case 300: case 338: case 351: case 366: case 436: case 511: case 519: case 563: case 643: case 738: case 739: case 765: intSound=35; break;
							case 59: case 315: intSound=36; break;
							case 60: case 182: case 228: case 368: case 394: case 434: case 512: case 517: case 709: case 718: case 766: intSound=6; break;
							case 61: case 94: case 134: case 184: case 230: case 257: case 290: case 301: case 323: case 340: case 352: case 370: case 424: case 435: case 477: case 515: case 546: case 670: case 767: intSound=39; break;
							case 84: case 141: case 155: case 270: case 385: case 459: case 507: case 530: case 578: case 651: case 652: case 653: case 774: intSound=17; break;
							case 86: case 235: case 528: intSound=20; break;
							case 87: case 237: case 536: case 572: intSound=16; break;
							case 88: case 233: case 529: case 648: intSound=9; break;
							case 91: case 232: case 355: case 369: case 399: case 438: case 483: case 514: intSound=43; break;
							case 103: case 277: case 679: intSound=28; break;
							case 106: case 168: case 280: case 328: case 339: case 350: case 457: case 495: case 567: case 713: case 745: intSound=40; break;
							case 110: case 533: intSound=11; break;
							case 112: case 161: case 175: case 249: case 374: case 400: case 453: case 472: case 634: case 703: intSound=10; break;
							case 114: case 157: case 174: case 240: case 318: case 376: case 537: case 586: case 658: case 659: case 705: intSound=27; break;
							case 115: case 158: case 238: case 326: case 538: case 571: intSound=3; break;
							case 120: case 129: case 231: case 258: case 262: case 322: case 371: case 412: case 425: case 427: case 478: case 513: case 549: case 642: case 669: case 719: case 722: intSound=22; break;
							case 130: case 447: intSound=34; break;
							case 143: intSound=8; break;
							case 147: case 148: case 171: case 324: case 509: case 569: intSound=38; break;
							case 154: case 244: case 380: case 461: case 508: case 531: case 577: case 756: intSound=44; break;
							case 164: case 248: case 635: case 704: case 734: intSound=65; break;
							case 166: case 247: case 452: case 500: case 633: case 706: intSound=56; break;
							case 224: case 523: case 692: intSound=64; break;
							case 229: case 314: intSound=41; break;
							case 246: case 384: case 707: case 746: intSound=52; break;
							case 251: case 541: case 583: case 656: case 657: case 729: intSound=76; break;
							case 316: case 373: case 731: intSound=50; break;
							case 336: case 469: intSound=72; break;
							case 379: case 404: case 405: case 665: case 710: intSound=51; break;
							case 386: case 406: intSound=42; break;
							case 395: case 561: case 717: intSound=61; break;
							case 426: case 476: case 551: case 666: case 716: case 721: intSound=54; break;
							case 431: case 470: case 579: case 757: intSound=55; break;
							case 433: intSound=53; break;
							case 440: case 741: intSound=57; break;
							case 448: case 535: case 573: case 711: intSound=63; break;
							case 455: case 504: intSound=62; break;
							case 456: case 753: intSound=58; break;
							case 468: intSound=68; break;
							case 480: intSound=73; break;
							case 481: intSound=74; break;
							case 494: intSound=67; break;
							case 510: case 516: case 553: case 592: intSound=77; break;
							case 518: intSound=79; break;
							case 520: case 590: case 644: case 645: case 663: intSound=83; break;
							case 524: intSound=66; break;
							case 543: case 581: case 641: intSound=81; break;
							case 547: intSound=75; break;
							case 550: intSound=80; break;
							case 552: intSound=69; break;
							case 554: case 735: intSound=78; break;
							case 564: intSound=71; break;
							case 568: intSound=70; break;
							case 574: intSound=82; break;
							}
							MustPlayId.add(intSound);
						}
					}
				if (!MustPlayId.isEmpty())
				{
					blnProgramStarted = false;
					// The copy keeps the playback thread independent of MustPlayId, which the next
					// showHTML call clears.
					final List<Integer> PlayIds = new ArrayList<Integer>(MustPlayId);
					final Thread myThread= new Thread(new Runnable(){    
					    @Override    
					    public void run() {
							try{
									// Volume is computed once per batch as current music level
									// over maximum, so a change mid-batch has no effect until the
									// next batch.
									AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									float actualVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
									float maxVolume = (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									float volume = actualVolume / maxVolume;
									int priority = 1;
									int no_loop = 0;
									float normal_playback_rate = 1f;
	
									// For each order: an alert tone plus beep key 0, then, if the
									// key is above 0, the sound is on and the server URL contains
									// "kharkov", the district sound after 500 ms, then a 1000 ms
									// gap. Two orders with districts take about 3 s: beep, 500,
									// district, 1000, twice.
									for (int intnext : PlayIds)
									{
										if(!blnProgramStarted)
										{
											if(blnEnableSound) {
												final ToneGenerator tg = new ToneGenerator
														(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
												tg.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);
												soundPool.play(soundPoolMap.get(0), volume, volume, priority, no_loop,
														normal_playback_rate);
											}
										}
										if (intnext > 0 && strServerUrl.contains("kharkov") && !blnProgramStarted && blnEnableSound) {
                                            // While the activity is paused, each branch below that
                                            // is taken plays one of keys 84 to 112 between two 500
                                            // ms sleeps, before the district sound.
                                            if(blnAppMinimized) {
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.ecotaxi.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(84), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.lider.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(85), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.ontaxi.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(86), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.optimalnoe.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(87), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.radiotaxi.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(88), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.skydrive.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(89), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxichetirestotri.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(90), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxidemo.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(91), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxidnt.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(92), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxidvenadcat.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(93), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxieco.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(94), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxigrandplus.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(95), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taximaestro.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(96), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taximercedes.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(97), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taximerci.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(98), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taximercury.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(99), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxinyanya.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(100), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxipyatsotdesyat.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(101), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxipyatshestodin.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(102), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxisemodinsemodin.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(103), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxispas.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(104), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxistudent.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(105), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxitrio.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(106), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxitristoshest.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(107), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxivokzal.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(108), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxivosemtrivosem.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(109), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxivostok.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(110), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.taxiyellow.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(111), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                                if (("driver.taxivosemtrivosem.mtkharkov".toLowerCase() == "driver.webtaxi.mtkharkov")) {
                                                    Thread.sleep(500);
                                                    soundPool.play(soundPoolMap.get(112), volume, volume, priority, no_loop, normal_playback_rate);
                                                    Thread.sleep(500);
                                                }
                                            }
                                            Thread.sleep(500);
											soundPool.play(soundPoolMap.get(intnext), volume, volume, priority, no_loop,
													normal_playback_rate);
										}
										try{
										if(!blnProgramStarted)
										{
											Thread.sleep(1000);
										}
										}
										catch (InterruptedException e) {}
									}
									// Cleared again once the batch ends; any exception in the
									// batch is swallowed, and its remaining sounds are lost.
									blnProgramStarted = false;
							}
							catch (Exception e){}
					    }    
					});
					myThread.start(); 
				}
			}
			// Matches the exact inline body styles. A white page gets a white WebView, and the
			// dark style makes the WebView transparent so the layout background shows through.
			runOnUiThread(new Runnable() {
				public void run() {
					if (html.contains("body{color:black;background-color:white;")) {
						wv.setBackgroundColor(Color.WHITE);
					}
					if (html.contains("body{color:#aaaaaa;background-color:black;")) {
						wv.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});
			// Every scraped page closes the progress dialog opened by a button, a list tap, or
			// onCreate.
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
		}
	}

	/**
	 * Replaces the default back behaviour with an exit confirmation; the base method is never
	 * called, so back never leaves the activity without "Да".
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Выход");
		alertDialog.setMessage("Выйти из программы?");
		alertDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Ends the whole process when the activity is destroyed, so the GPS listener and any
	 * announcement thread stop with it.
	 */
	@Override
	public void onDestroy() {
        System.runFinalizersOnExit(true);
        System.exit(0);
        super.onDestroy();
	}
}
