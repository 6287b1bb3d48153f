/*
 * Robolectric tests that drive MultiTaxiActivity through the behaviour a driver sees, each
 * starting from a fresh launch in the @Before method. Pages are fed through the HTMLOUT JavaScript
 * bridge, or WebViewClient callbacks are called directly. The tests then check the loaded URL, the
 * order list, dialogs, toasts, preferences and SoundPool playback. Most steps are followed by idle
 * so work posted to the main looper runs; waitFor polls for work done on other threads, such as
 * sounds and GPS reports. The RecordingWebView shadow, installed for the whole class, records
 * which WebView loaded each URL and checks that background changes happen on the main thread.
 */
package com.garralia.multitaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, each run through MultiTaxiActivity as the launcher starts it. Pages
 * reach the app as the page script hands them over: HTMLOUT's showHTML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultiTaxiActivityTest.RecordingWebView.class)
public class MultiTaxiActivityTest {

    /**
     * Body style from which the app reads text colour, background colour and font size; the order
     * assertions expect black and 24 from it.
     */
    private static final String STYLE = "<style>body{color:#aaaaaa;background-color:black;font-size: 24px;}</style>";
    /**
     * Three toolbar links of class interv, then three orders whose class, font colour and href
     * give each row's colour, id and URL; &amp; in the hrefs comes back as & in Order.url.
     */
    private static final String ORDERS_PAGE = "<head><meta http-equiv=\"refresh\" content=\"15;URL=./index.php\">"
            + "<title>Выбop зaкaзa</title>" + STYLE + "</head><body>\n"
            + "<a class=\"interv\" href=\"./back.php\">Меню</a>\n"
            + "<a class=\"interv\" href=\"./position.php\">Позиция</a>\n"
            + "<a class=\"interv\" href=\"./confpolet.php\">Полет</a>\n"
            + "<a class=\"green\" href=\"./confirm.php?order=101&amp;d=1\"><font color=\"green\">Центр</font></a>\n"
            + "<a class=\"red\" href=\"./confirm.php?order=102&amp;d=6\"><font color=\"red\">Вокзал</font></a>\n"
            + "<a class=\"normal\" href=\"./confirm.php?order=103&amp;d=0\"><font color=\"\">Салтовка</font></a>\n"
            + "</body>";
    /**
     * Base that every app request is built on; expected URLs are this plus /driver/ and the page
     * path.
     */
    private static final String SERVER = "http://kharkov.dispatch.example";

    private MultiTaxiActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    /**
     * As the WebView's bridge does: on its own thread, and only through a method marked
     * {@link JavascriptInterface}.
     */
    private void show(String html) throws Exception {
        // getMethod sees only public methods, so a non-public showHTML fails here.
        Object bridge = shadowOf(activity.wv).getJavascriptInterface("HTMLOUT");
        Method showHTML = bridge.getClass().getMethod("showHTML", String.class);
        // The bridge method must carry @JavascriptInterface for script to reach it.
        assertTrue(showHTML.isAnnotationPresent(JavascriptInterface.class));
        // Invoked on a new thread like the WebView's bridge thread; get() waits and rethrows a
        // failure as ExecutionException.
        FutureTask<Object> call = new FutureTask<Object>(() -> showHTML.invoke(bridge, html));
        new Thread(call).start();
        call.get();
        // Then 100 ms of main looper time lets the UI updates the app posted run.
        idle(100);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running tasks due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String loadedUrl() {
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(activity.wv).getWebViewClient();
    }

    private ShadowSoundPool sounds() {
        return shadowOf(activity.soundPool);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 50 times every 100 ms, about five seconds, then asserts so a timeout fails
        // the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(100);
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<String>();
        // Walks the adapter rather than the visible children, so rows off screen count too.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Order) list().getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Real touch events on the list: press on a row, drag sideways by dx in steps, lift. */
    private void drag(int row, float dx) {
        // getChildAt counts visible children, so row matches the adapter index only while the list
        // is at its top.
        View child = list().getChildAt(row);
        // Starting a quarter of the width in means a drag of 0.75 width ends at the right edge.
        float x = list().getWidth() / 4f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves 100 ms apart, each a fifth of dx further: dx 300 gives 60, 120, 180, 240,
            // 300. With dx 0 the finger never moves, so the touch stays a tap.
            list().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
        // A second of looper time lets the slide-out, spring-back or click finish.
        idle(1000);
    }

    private Dialog loginDialog() {
        Dialog login = ShadowDialog.getLatestDialog();
        // The title check keeps another dialog from being taken for the login one.
        assertEquals("Авторизация", shadowOf(login).getTitle());
        return login;
    }

    private SharedPreferences preferences() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsLoginLoadsEverySoundAndAsksForGps() throws Exception {
        Dialog login = loginDialog();
        assertTrue(login.isShowing());
        assertTrue(activity.pd.isShowing());
        assertNull(loadedUrl());
        // Every R.raw sound is in the SoundPool: playing each loaded id plays each resource.
        for (int soundId : activity.soundPoolMap.values()) {
            activity.soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
        // Each field of R.raw holds a raw resource id, so no sound file can be missed from the
        // pool.
        for (Field sound : R.raw.class.getFields()) {
            assertTrue(sound.getName(), sounds().wasResourcePlayed(sound.getInt(null)));
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The activity itself must be registered for GPS updates.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
    }

    private void logIn(String username, String password) {
        Dialog login = loginDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle(100);
    }

    @Test
    public void logInLoadsLoginPageAndYesRemembersTheLogin() {
        // The username is trimmed and encoded ("driver 7" becomes driver%207); the password is
        // only encoded, & becoming %26.
        logIn(" driver 7 ", "p&ss");
        assertEquals(SERVER + "/driver/login.php?v=2.2&u=driver%207&p=p%26ss", loadedUrl());
        assertFalse(loginDialog().isShowing());
        // The remember question appears after a delay, so 2.5 s of looper time passes first.
        idle(2500);
        AlertDialog remember = latestAlert();
        assertEquals("Запомнить эти логин и пароль для последующих запусков?", shadowOf(remember).getMessage());
        click(remember, AlertDialog.BUTTON_POSITIVE);
        // Yes stores the trimmed username and the raw password.
        assertEquals("driver 7", preferences().getString("USERNAME", null));
        assertEquals("p&ss", preferences().getString("PASSWORD", null));
        // The cancel button calls System.exit(0), which would end the test run: it is not pressed here.
    }

    @Test
    public void emptyLoginFieldSendsNothingAndNoForgetsTheLogin() {
        // A password of spaces counts as empty: nothing loads and the dialog stays.
        logIn("driver", "  ");
        assertNull(loadedUrl());
        assertTrue(loginDialog().isShowing());
        logIn("driver", "secret");
        idle(2500);
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(preferences().contains("USERNAME"));
    }

    @Test
    public void savedLoginLogsInAtOnceWithNoDialog() throws Exception {
        // getPreferences names its file after the activity class, so this is the store the new
        // launch reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MultiTaxiActivity", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", "driver").putString("PASSWORD", "secret").commit();
        // Clears the dialogs from the @Before launch so only this launch's dialogs are checked.
        ShadowDialog.reset();
        activity = Launcher.launch();
        assertEquals(SERVER + "/driver/login.php?v=2.2&u=driver&p=secret", loadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("Авторизация".equals(shadowOf(dialog).getTitle()));
        }
    }

    /** Long-press on the left menu icon, then the context menu's "Очистить учетные данные". */
    private AlertDialog clearCredentials() {
        // A long press opens the context menu; its item 0 leads to the delete confirmation.
        activity.findViewById(R.id.leftmenu).performLongClick();
        idle(100);
        shadowOf(latestAlert()).clickOnItem(0);
        idle(100);
        return latestAlert();
    }

    @Test
    public void forgetTheLoginClearsPreferencesOnYesOnly() {
        preferences().edit().putString("USERNAME", "driver").putString("PASSWORD", "secret").commit();
        AlertDialog confirm = clearCredentials();
        assertEquals("Подтвердите удаление", shadowOf(confirm).getTitle());
        // No keeps the stored login and the activity running; yes clears it and finishes.
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("driver", preferences().getString("USERNAME", null));
        assertFalse(activity.isFinishing());

        click(clearCredentials(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(preferences().contains("USERNAME"));
        assertTrue(activity.isFinishing());
    }

    private void option(int item) {
        // A short press opens the options list; these tests use item 0 for sound on, 1 for sound
        // off and 2 to show rejected orders again.
        activity.findViewById(R.id.leftmenu).performClick();
        idle(100);
        shadowOf(latestAlert()).clickOnItem(item);
        idle(100);
    }

    @Test
    public void optionsTurnSoundOffAndOnAndShowRejectedOrdersAgain() throws Exception {
        option(1);
        assertEquals("Звук выключен", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.blnEnableSound);
        option(0);
        assertEquals("Звук включен", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.blnEnableSound);

        show(ORDERS_PAGE);
        // Swiping row 0 three quarters of the width rejects Центр, so the same page reloaded shows
        // two rows until option 2 brings it back.
        drag(0, list().getWidth() * 0.75f);
        show(ORDERS_PAGE);
        assertEquals(2, list().getAdapter().getCount());
        option(2);
        show(ORDERS_PAGE);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void orderPageBecomesRowsAndOtherPagesShowTheWebView() throws Exception {
        show(ORDERS_PAGE);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, activity.wv.getVisibility());
        // Name comes from the link text, colour from the class, background and size from the body
        // style, and id from the order parameter.
        Order green = (Order) list().getAdapter().getItem(0);
        assertEquals("Центр", green.name);
        assertEquals("./confirm.php?order=101&d=1", green.url);
        assertEquals("green", green.color);
        assertEquals("black", green.bgcolor);
        assertEquals(24, green.size);
        assertEquals(101, green.id);
        assertEquals("[Центр, Вокзал, Салтовка]", rowNames().toString());

        // A page with no order links and only a link back to index.php leaves the list empty, and
        // its background colour paints both the list and the main layout.
        show(ORDERS_PAGE.replaceAll("<a class=\"(green|red|normal)\".*\n", "")
                .replace("</body>", "<a class=\"normal\" href=\"./index.php\">Нет cвoбoдныx зaкaзoв</a></body>")
                .replace("background-color:black", "background-color:#336699"));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(Color.parseColor("#336699"), background(list()));
        assertEquals(Color.parseColor("#336699"), background(activity.findViewById(R.id.mainlayot)));

        // A page without order links switches to the WebView, which takes its background colour
        // from the page style.
        show("<head><title>Заказ 101</title><style>body{color:black;background-color:white;font-size: 20px;}</style></head>"
                + "<body><a href=\"./confaccept.php?order=101\">Взять</a></body>");
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, activity.wv.getVisibility());
        assertEquals(Color.WHITE, shadowOf(activity.wv).getBackgroundColor());
    }

    private TextView rowText(int row, int id) {
        return list().getChildAt(row).findViewById(id);
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int background(int row) {
        return background(list().getChildAt(row));
    }

    @Test
    public void rowsArePaintedByColourAndNewOrdersFadeInFromGreen() throws Exception {
        show(ORDERS_PAGE);
        // Waits out the fade-in that new rows start with.
        idle(1000);
        // Green and red orders keep their colours; a normal order on black gets light-blue text
        // and white secondary text.
        assertEquals(Color.parseColor("#008000"), rowText(0, R.id.name).getCurrentTextColor());
        assertEquals(Color.RED, rowText(1, R.id.name).getCurrentTextColor());
        assertEquals(Color.parseColor("#99CCFF"), rowText(2, R.id.name).getCurrentTextColor());
        assertEquals(Color.WHITE, rowText(2, R.id.more).getCurrentTextColor());

        // On a white page, new order 104 becomes row 3 and is caught mid-fade, still more green
        // than red.
        show(ORDERS_PAGE.replace("background-color:black", "background-color:white").replace("</body>",
                "<a class=\"normal\" href=\"./confirm.php?order=104&amp;d=0\"><font color=\"\">Рогань</font></a>\n</body>"));
        int fading = background(3);
        assertTrue(Color.green(fading) > Color.red(fading));
        idle(1000);
        // After the fade, normal rows on white turn blue with black secondary text; old rows are
        // transparent and the new row ends white.
        assertEquals(Color.BLUE, rowText(2, R.id.name).getCurrentTextColor());
        assertEquals(Color.BLACK, rowText(2, R.id.more).getCurrentTextColor());
        assertEquals(Color.TRANSPARENT, background(0));
        assertEquals(Color.WHITE, background(3));

        // A row that showed a bold order shows the next order in its own normal type.
        OrdersAdapter adapter = new OrdersAdapter(activity);
        adapter.setData(Arrays.asList(new Order("Центр", "./confirm.php?order=101&d=1", "green", "black", 1, 24, 101),
                new Order("Вокзал", "./confirm.php?order=102&d=6", "red", "black", 0, 24, 102)));
        View row = adapter.getView(0, null, list());
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.name)).getTypefaceStyle());
        adapter.getView(1, row, list());
        assertEquals(Typeface.NORMAL, ((TextView) row.findViewById(R.id.name)).getTypefaceStyle());
    }

    @Test
    public void tappingARowOpensItsOrder() throws Exception {
        show(ORDERS_PAGE);
        // A drag of zero is a tap, which loads the row's order URL under the server's /driver/
        // path.
        drag(1, 0);
        assertEquals(SERVER + "/driver/confirm.php?order=102&d=6", loadedUrl());
    }

    @Test
    public void swipedOrderLeavesTheListAndLaterOrderPages() throws Exception {
        show(ORDERS_PAGE);
        // 30 px over half a second is neither past half the width nor a fling, so the row springs
        // back and stays.
        drag(0, 30);
        assertEquals(3, list().getAdapter().getCount());
        drag(0, list().getWidth() * 0.75f);
        assertEquals("[Вокзал, Салтовка]", rowNames().toString());
        // Dismissing a row sends no request.
        assertNull(loadedUrl());
        show(ORDERS_PAGE);
        assertEquals("[Вокзал, Салтовка]", rowNames().toString());
    }

    @Test
    public void toolbarButtonsLoadTheirPages() throws Exception {
        // The page's toolbar links decide where the menu, position and flight buttons go.
        show(ORDERS_PAGE);
        Button position = activity.findViewById(R.id.position);
        assertEquals(activity.getString(R.string.position), position.getText().toString());
        activity.findViewById(R.id.menu).performClick();
        assertEquals(SERVER + "/driver/back.php", loadedUrl());
        position.performClick();
        assertEquals(SERVER + "/driver/position.php", loadedUrl());
        activity.findViewById(R.id.fly).performClick();
        assertEquals(SERVER + "/driver/confpolet.php", loadedUrl());

        // When the page offers parking instead of position, the button changes label and target;
        // with no flight link, the fly button turns invisible.
        show(ORDERS_PAGE.replace("./position.php", "./parking.php").replace("./confpolet.php", "./other.php"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fly).getVisibility());
        assertEquals(activity.getString(R.string.parking), position.getText().toString());
        position.performClick();
        assertEquals(SERVER + "/driver/parking.php", loadedUrl());
    }

    @Test
    public void settingsPageColoursTheLayoutAndRows() throws Exception {
        show(ORDERS_PAGE);
        idle(1000);
        // A settings page recolours the main layout and the rows already shown.
        show("<head><title>Настройки</title><style>body{color:white;background-color:#336699;font-size: 20px;}</style></head><body></body>");
        assertEquals(Color.parseColor("#336699"), background(activity.findViewById(R.id.mainlayot)));
        assertEquals(Color.parseColor("#336699"), background(0));
    }

    @Test
    public void newOrdersRingTheirDistrictsAndOrderStepsRingOnce() throws Exception {
        show(ORDERS_PAGE);
        // Waits for a sound the first orders page plays, which arrives off the main thread.
        waitFor(() -> sounds().wasResourcePlayed(R.raw.pyatihatki));
        // A page that comes while the orders are announced lets the announcement finish.
        show(ORDERS_PAGE.replace("<body>", "<body><bgsound src=\"beep.wav\">"));
        // The announcement finishes with its later sound, and the page's bgsound adds the beep.
        waitFor(() -> sounds().wasResourcePlayed(R.raw.sortirovka));
        assertTrue(sounds().wasResourcePlayed(R.raw.beep));

        // A confirm page shown twice rings once; it rings again only after other pages in between
        // (here place, close and menu, which ring accepted and serena), for a count of two.
        String confirmed = "<head></head><body><a href=\"./confaccept.php\">Да</a></body>";
        show(confirmed);
        show(confirmed);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.confirm).size());
        show("<a href=\"./place.php\">");
        show("<a href=\"./close.php\">");
        assertTrue(sounds().wasResourcePlayed(R.raw.accepted));
        assertTrue(sounds().wasResourcePlayed(R.raw.serena));
        show("<a href=\"./menu.php\">");
        show(confirmed);
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.confirm).size());

        // An order already rung stays quiet; a new one on a page with <bgsound rings.
        sounds().clearPlayed();
        // Only order 105 is new: its announcement still comes, but a sound the first page played
        // for orders already rung does not repeat.
        show(ORDERS_PAGE.replace("<body>", "<body><bgsound src=\"beep.wav\">").replace("order=102", "order=105"));
        waitFor(() -> sounds().wasResourcePlayed(R.raw.sortirovka));
        assertFalse(sounds().wasResourcePlayed(R.raw.pyatihatki));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        option(1);
        // With sound off, neither the page's bgsound, its confirm link nor a balance link plays;
        // the sleep gives background playback time to start if it would.
        show(ORDERS_PAGE.replace("</body>", "<a href=\"./confaccept.php\">Да</a></body>"));
        client().shouldOverrideUrlLoading(activity.wv, SERVER + "/driver/balance.php");
        Thread.sleep(1500);
        assertFalse(sounds().wasResourcePlayed(R.raw.beep));
        assertFalse(sounds().wasResourcePlayed(R.raw.confirm));
        assertFalse(sounds().wasResourcePlayed(R.raw.balance));
    }

    @Test
    public void linksCallOnlyOnTheServersHostAndLoadInTheWebView() {
        // On the server's host, makecall starts ACTION_CALL with the phone parameter as a tel:
        // URI.
        client().shouldOverrideUrlLoading(activity.wv, SERVER + "/driver/makecall.php?phone=0501234567");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0501234567", call.getDataString());

        // The same path on another host starts nothing.
        client().shouldOverrideUrlLoading(activity.wv, "http://other.example/driver/makecall.php?phone=0501234567");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A balance link plays its sound and still loads in the WebView.
        client().shouldOverrideUrlLoading(activity.wv, SERVER + "/driver/balance.php");
        assertTrue(sounds().wasResourcePlayed(R.raw.balance));
        assertEquals(SERVER + "/driver/balance.php", loadedUrl());
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The speed appears in the report URL as 12.5.
        location.setSpeed(12.5f);
        location.setTime(System.currentTimeMillis());
        gps().simulateLocation(location);
        idle(100);
    }

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void navigatorLinkOffersNavigatorsWithAFix() {
        locate(49.99, 36.23);
        // A page URL ending in #OpenNavigator:lat,long makes the app load, through the bridge, a
        // position link carrying the current location, and offer four navigators.
        client().onPageFinished(activity.wv, SERVER + "/driver/order.php#OpenNavigator:50.1,36.2");
        assertTrue(loadedUrl().startsWith("javascript:window.HTMLOUT.showHTML("));
        assertTrue(loadedUrl().contains("'./position.php?lat=49.99&long=36.23'"));
        AlertDialog navigators = latestAlert();
        assertEquals(4, shadowOf(navigators).getItems().length);
        // Item 3 opens a Google Maps route from the current location to the link's coordinates.
        shadowOf(navigators).clickOnItem(3);
        assertEquals("https://maps.google.com/maps?saddr=49.99,36.23&daddr=50.1,36.2",
                shadowOf(activity).getNextStartedActivity().getDataString());

        client().onPageFinished(activity.wv, SERVER + "/driver/order.php#OpenNavigator:50.1,36.2");
        shadowOf(latestAlert()).clickOnItem(0);
        // Item 0 opens a market page for a navigator app.
        assertEquals("market://details?id=cityguide.probki.net", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadErrorShowsNoConnectionPageThatRefreshes() {
        // A load error replaces the page with a red no-connection message that refreshes to the
        // failing URL after five seconds.
        client().onReceivedError(activity.wv, WebViewClient.ERROR_HOST_LOOKUP, "offline", SERVER + "/driver/index.php");
        String page = shadowOf(activity.wv).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<font color='red'><h1><center>Нет подключения к интернету!</center></h1></font>"));
        assertTrue(page.contains("content='5;URL=" + SERVER + "/driver/index.php'"));
    }

    /**
     * Records the WebView that loads each URL, the GPS report's own among them, and, as the platform's
     * WebView does, refuses a change of its background off the main thread.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so entries outlive short-lived WebViews such as the report's; a test that reads
         * it clears it first.
         */
        static final Map<String, WebView> loaded = new HashMap<String, WebView>();

        @Implementation
        protected void loadUrl(String url) {
            // realView is the WebView this shadow belongs to, which may be a WebView other than
            // activity.wv.
            loaded.put(url, (WebView) realView);
            super.loadUrl(url);
        }

        @Implementation
        protected void setBackgroundColor(int color) {
            // Fails the test when the background is changed off the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            super.setBackgroundColor(color);
        }
    }

    @Test
    public void locationIsReportedAndADisabledProviderLosesTheFix() throws Exception {
        String report = SERVER + "/driver/gpstracker.php?hlat=49.99&hlong=36.23&speed=12.5";
        RecordingWebView.loaded.clear();
        locate(49.99, 36.23);
        // The report is loaded by its own WebView; each poll idles the main looper so that load
        // can happen.
        waitFor(() -> {
            idle(10);
            return RecordingWebView.loaded.containsKey(report);
        });
        // Once the report is sent, its WebView is released.
        WebView reporter = RecordingWebView.loaded.get(report);
        // Finishing the report page must destroy the WebView that sent it.
        shadowOf(reporter).getWebViewClient().onPageFinished(reporter, report);
        assertTrue(shadowOf(reporter).wasDestroyCalled());
        // With GPS disabled the location is lost, so a navigator link only shows a no-satellites
        // toast and reloads the page HTML through the bridge.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(100);
        client().onPageFinished(activity.wv, SERVER + "/driver/order.php#OpenNavigator:50.1,36.2");
        assertEquals("Нет связи со спутниками", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');",
                loadedUrl());
    }

    @Test
    public void downloadLinkOpensTheUrl() {
        // A download hands its URL to an ACTION_VIEW intent.
        shadowOf(activity.wv).getDownloadListener().onDownloadStart(SERVER + "/files/tariffs.pdf", "WebView", "", "application/pdf", 1024);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SERVER + "/files/tariffs.pdf", view.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Back asks before leaving: no keeps the activity, yes finishes it.
        activity.onBackPressed();
        AlertDialog quit = latestAlert();
        assertEquals("Выйти из программы?", shadowOf(quit).getMessage());
        click(quit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Quitting then destroys the activity, and onDestroy ends the process with System.exit(0),
        // which would end the test run, so the activity is not destroyed here.
    }

    @Test
    public void getConnectUrlIsTrueOnlyForA200Answer() throws Exception {
        // A local server on a free port answers 200 for /ok and 404 for any other path, with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(activity.GetConnectUrl(base + "/ok"));
            assertFalse(activity.GetConnectUrl(base + "/missing"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the connection fails, and a malformed URL also gives false.
        assertFalse(activity.GetConnectUrl(base + "/ok"));
        assertFalse(activity.GetConnectUrl("not a url"));
    }
}
