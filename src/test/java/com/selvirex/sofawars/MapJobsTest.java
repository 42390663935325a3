package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapJobsTest extends AppHarness {

    @Test
    public void headquartersPlacesCollectsAndRefreshes() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        place(bob, 11, 51.51, -0.12, 1);
        for (int dealer : dealers(bob)) call("attacksingle.php", as(alice, "dealerid", dealer));
        place(alice, 1, 51.501, -0.12, 1);
        Activity main = main(alice);
        click(main, R.id.bMainHeadquarters);
        GoogleMap map = map(main, R.id.map2);
        assertEquals("1/40 Dealers", text(main, R.id.tvHQDealerCount));
        assertEquals("Bank - $25,105,000", text(main, R.id.tvHQShowMoney));
        assertEquals("Collect $0", text(main, R.id.bHQCollect));
        assertEquals(2, map.getGroundOverlays().size());
        Spinner levels = (Spinner) main.findViewById(R.id.spinner);
        assertEquals(2, levels.getCount());
        assertEquals("Level 1 - 5k", levels.getItemAtPosition(0));
        assertEquals("Level 2 - 10k", levels.getSelectedItem());

        map.getOnMapClickListener().onMapClick(new LatLng(51.502, -0.12));
        settle();
        assertEquals("2/40 Dealers", text(main, R.id.tvHQDealerCount));
        assertEquals("Bank - $25,095,000", text(main, R.id.tvHQShowMoney));
        assertEquals(240f, map.getGroundOverlays().get(2).getImage().hue, 0);
        map.getOnMapClickListener().onMapClick(new LatLng(52.5, -0.12));
        settle();
        assertEquals("Dealers must be placed within 5 km of your HQ", ShadowToast.getTextOfLatestToast());
        assertEquals("2/40 Dealers", text(main, R.id.tvHQDealerCount));
        assertEquals(2, dealers(alice).size());

        server.advance(120000);
        call("attacksingle.php", as(bob, "dealerid", dealers(alice).get(0)));
        app.sendBroadcast(new Intent("hq"));
        settle();
        assertEquals("1/40 Dealers", text(main, R.id.tvHQDealerCount));
        assertEquals("Collect $400", text(main, R.id.bHQCollect));
        assertEquals(2, map.getGroundOverlays().size());
        click(main, R.id.bHQCollect);
        assertEquals("Collected $400", ShadowToast.getTextOfLatestToast());
        assertEquals("Bank - $25,085,400", text(main, R.id.tvHQShowMoney));
        assertEquals("Collect $0", text(main, R.id.bHQCollect));
    }

    @Test
    public void headquartersRecoversAfterFailedPlacement() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12);
        signIn(alice);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        click(main, R.id.bMainHeadquarters);
        Headquarters hq = (Headquarters) main.getFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap map = map(main, R.id.map2);
        failPlacement(map);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1/20 Dealers", text(main, R.id.tvHQDealerCount));
        assertFalse(hq.alert.isShowing());

        for (int dealers = 2; dealers <= 3; dealers++) {
            failPlacement(map);
            press(AlertDialog.BUTTON_NEGATIVE);
            place(alice, 1, 51.502, -0.12, 1);
            if (dealers == 2) app.sendBroadcast(new Intent("hq"));
            else controller.pause().resume();
            settle();
            assertEquals(dealers + "/20 Dealers", text(main, R.id.tvHQDealerCount));
        }
    }

    @Test
    public void worldLoadsAreasAttacksAndMovesHQ() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.52, -0.1),
                carol = registerWithHQ("Carol", 48.85, 2.35);
        place(alice, 1, 51.501, -0.12, 1);
        place(bob, 1, 51.521, -0.1, 1);
        place(carol, 2, 48.851, 2.35, 1);
        Activity main = main(alice);
        click(main, R.id.bMainWorld);
        GoogleMap map = map(main, R.id.map);
        assertEquals("[HQ, null, Bob]", titles(map));

        map.getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
        settle();
        assertEquals("[HQ, null, Carol, Carol]", titles(map));
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
        settle();
        assertTrue(ShadowToast.showedToast("You killed Carol's level 1 dealer and stole $10,000"));
        assertEquals("[HQ, null, Carol]", titles(map));
        assertEquals(1, dealers(carol).size());

        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.6, -0.2));
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("HQ moved"));
        assertEquals("[HQ, null, Bob]", titles(map));
        assertEquals(51.6, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(51.6, call("headquarters.php", as(alice)).getDouble("latitude"), 1e-9);
    }


    private void failPlacement(GoogleMap map) {
        serverUp(false);
        map.getOnMapClickListener().onMapClick(new LatLng(51.501, -0.12));
        settle();
        assertEquals("An error occurred!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        serverUp(true);
    }

    private void serverUp(boolean up) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server", "http://127.0.0.1:" + (up ? server.port() : 1)).commit();
    }

    private Activity main(Player player) throws Exception {
        signIn(player);
        return next(next(launch(FirstLoad.class)));
    }

    private static GoogleMap map(Activity activity, int id) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private void place(Player player, int count, double lat, double lng, int type) throws Exception {
        for (int i = 0; i < count; i++)
            call("place.php", as(player, "latitude", String.valueOf(lat + i * 0.0001), "longitude", String.valueOf(lng), "type", String.valueOf(type)));
    }

    private List<Integer> dealers(Player player) throws Exception {
        JSONArray all = call("headquarters.php", as(player)).getJSONArray("dealers");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) ids.add(all.getJSONObject(i).getInt("id"));
        return ids;
    }

    private static String titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
