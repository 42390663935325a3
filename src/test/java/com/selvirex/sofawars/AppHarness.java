package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test of the suite shares: the game-server stand-in on 127.0.0.1 with the `server`
 * setting pointed at it, players made through the app's own Requests as the client makes them,
 * screens started as the app starts them, and waits for their background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String PASSWORD = "secret1";
    protected GameServer server;
    protected Application app;
    private HttpServer other;

    /** A player as the server knows them. */
    protected static class Player {
        int id;
        String auth, email, name;
    }

    @Before
    public void startServer() {
        // Statics outlive a test in this JVM: no gang chat is open at the start of the next.
        SDKGangChat.sIsActive = false;
        server = GameServer.start(0);
        app = RuntimeEnvironment.getApplication();
        serverUp(true);
    }

    @After
    public void stopServer() {
        server.stop();
        if (other != null) other.stop(0);
    }

    /** Points the app at the game server, or at a port where nothing answers. */
    protected void serverUp(boolean up) {
        pointAt(up ? server.port() : 1);
    }

    /** Points the app at a server that answers every request with the body, e.g. a reply missing a field. */
    protected void replying(String body) throws IOException {
        if (other != null) other.stop(0);
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        pointAt(other.getAddress().getPort());
    }

    private void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "http://127.0.0.1:" + port).commit();
    }

    /** Calls an endpoint through Requests; the host is ignored by the `server` setting. */
    protected JSONObject call(String endpoint, Object... keysAndValues) throws Exception {
        return new Requests().object("https://www.game.example/" + endpoint, params(keysAndValues), app);
    }

    protected JSONArray callArray(String endpoint, Object... keysAndValues) throws Exception {
        return new Requests().array("https://www.game.example/" + endpoint, params(keysAndValues), app);
    }

    /** The id and auth of a player, as most endpoints want them first. */
    protected Object[] as(Player player, Object... more) {
        Object[] all = new Object[more.length + 4];
        all[0] = "id";
        all[1] = String.valueOf(player.id);
        all[2] = "auth";
        all[3] = player.auth;
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** Registers and logs in a player as Register does. */
    protected Player register(String name) throws Exception {
        Player player = new Player();
        player.name = name;
        player.email = name.toLowerCase() + System.nanoTime() + "@mail.test";
        new Requests().string("https://www.game.example/georegister.php", params("email", player.email,
                "password", PASSWORD, "character", name, "serial", "s"), app);
        JSONObject login = call("geologin.php", "email", player.email, "password", PASSWORD);
        player.auth = login.getString("password");
        player.id = login.getInt("id");
        return player;
    }

    /** Registers a player and places their HQ at the point. */
    protected Player registerWithHQ(String name, double latitude, double longitude) throws Exception {
        Player player = register(name);
        call("placehq.php", as(player, "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)));
        return player;
    }

    /** Stores the player's login on this install as Login and CheckHQ do. */
    protected void signIn(Player player) {
        SQLDb2 db = new SQLDb2(app);
        db.open();
        db.createEntry(player.auth, player.id);
        db.close();
        app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("Email", player.email).putString("Name", player.name).commit();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Signs the player in and starts the app from FirstLoad, through CheckHQ, to MainActivity. */
    protected MainActivity openMain(Player player) throws Exception {
        signIn(player);
        return (MainActivity) next(next(launch(FirstLoad.class)));
    }

    /** The fragment that MainActivity shows. */
    protected static Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Base64 of the text's UTF-8 bytes, as the client sends names and messages. */
    protected static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** Starts the screen that the activity opened last, as the system would. */
    protected Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was opened", intent != null);
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs the main looper until every background request and what it posted back is done. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 20000; quiet < 3 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !poolThreadRunning()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            sleep(20);
        }
    }

    /** A pool thread just started for a task is running before the pool counts it active. */
    private static boolean poolThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    protected void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Presses a button of the dialog shown last, e.g. Yes or Retry. */
    protected void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The dialog shown last is showing and is the "An error occurred!" dialog of a failed request. */
    protected static void assertErrorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("An error occurred!", shadowOf(dialog).getTitle().toString());
    }

    /** Every text the view and its children show, one a line. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
