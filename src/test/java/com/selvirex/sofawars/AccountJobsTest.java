/*
 * Drives the account screens end to end against the local game server through AppHarness. The
 * tests launch screens, type into fields and click, then check toasts, the next started activity,
 * row 1 of SQLDb2 and the chat user. Failure paths point the app at replying("{}"), a reply
 * missing fields, or at a stopped server. They then call serverUp(true) and press Retry to show
 * that the same request is sent again and succeeds. The private helpers fill forms and read what a
 * screen opened, and each of them settles so that background requests finish before the asserts.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import gameserver.GameServer;
import me.pushy.sdk.Pushy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-8 and 27: start-up, login, registration, push registration, HQ placement, password change. */
public class AccountJobsTest extends AppHarness {

    @Test
    public void firstLoadOpensLoginUntilALoginIsStored() throws Exception {
        // A fresh install has no row 1, so FirstLoad sends it to Login; once the login is stored,
        // FirstLoad goes on to CheckHQ.
        assertTrue(next(launch(FirstLoad.class)) instanceof Login);
        store(register("Ann"));
        assertEquals(CheckHQ.class.getName(), opened(launch(FirstLoad.class)));
    }

    @Test
    public void loginStoresTheLoginAndSignsIntoChatByCharacterName() throws Exception {
        Player p = register("Bob");
        // register only creates the account on the server and stores nothing locally, so FirstLoad
        // still opens Login here.
        Activity login = next(launch(FirstLoad.class));
        logIn(login, p.email, PASSWORD);
        assertEquals("Welcome Bob", toast());
        SQLDb2 db = new SQLDb2(app);
        db.open();
        // Login must store exactly the auth and id the server returned when the player was
        // registered.
        assertEquals(p.auth, db.getAuth(1));
        assertEquals(p.id, db.getID(1));
        db.close();
        // The chat user is named by the character name, not by the email.
        assertEquals("Bob", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(NewGCMActivity.class.getName(), opened(login));

        // After signing out, a second login from a directly launched Login meets the chat account
        // the first login made, and must still sign into it.
        FirebaseAuth.getInstance().signOut();
        login = launch(Login.class);
        logIn(login, p.email, PASSWORD);
        assertEquals("Welcome Bob", toast());
        assertEquals("Bob", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(NewGCMActivity.class.getName(), opened(login));
    }

    @Test
    public void loginShowsTheRefusalAndRetriesOnceTheServerIsBack() throws Exception {
        Player p = register("Cy");
        Activity login = next(launch(FirstLoad.class));
        // A refused login shows the server's message as a toast and opens no screen.
        logIn(login, p.email, "wrong1");
        assertEquals("Incorrect email or password", toast());
        assertNull(opened(login));

        // A 200 reply lacking the fields Login reads is treated like a failed request, so the
        // error dialog appears.
        replying("{}");
        logIn(login, p.email, PASSWORD);
        assertErrorShown();
        assertNull(opened(login));
        serverUp(true);

        // The port is kept so that the restarted server sits where the `server` setting already
        // points; while it is stopped the connection fails and Login offers Retry and Cancel.
        int port = server.port();
        server.stop();
        logIn(login, p.email, PASSWORD);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An error occurred!", shadowOf(error).getTitle().toString());
        assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(opened(login));

        server = GameServer.start(port);
        // Registers the same email and password again so the restarted server has the account the
        // retried login asks for.
        enrol(p.email, "Cy");
        // Retry repeats the login with the fields still filled, so nothing is typed again.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Welcome Cy", toast());
        assertEquals(NewGCMActivity.class.getName(), opened(login));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyEmailThenSendsTheReset() throws Exception {
        Player p = register("Dee");
        Activity login = next(launch(FirstLoad.class));
        click(login, R.id.bForgotPass);
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        // Sending with the email field empty is refused locally and keeps Login open.
        forgot.findViewById(R.id.bFPSend).performClick();
        settle();
        assertEquals("Please enter a valid email", toast());
        assertFalse(login.isFinishing());

        ((EditText) forgot.findViewById(R.id.etFPEmail)).setText(p.email);
        replying("{}");
        forgot.findViewById(R.id.bFPSend).performClick();
        settle();
        assertErrorShown();
        assertFalse(login.isFinishing());

        serverUp(true);
        forgot.findViewById(R.id.bFPSend).performClick();
        settle();
        assertEquals("An email has been sent to " + p.email + " with reset instructions.", toast());
        // Only one reset reaches the game server, because the earlier attempt went to the replying
        // server.
        assertEquals(1, server.resetRequests(p.email));
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerLogsTheNewCharacterIn() throws Exception {
        Activity login = next(launch(FirstLoad.class));
        click(login, R.id.bSignUp);
        Activity register = next(login);
        // The nanoTime suffix keeps the email unique, since registration refuses a taken email.
        String email = "eve" + System.nanoTime() + "@mail.test";
        fill(register, "Eve", email, PASSWORD, PASSWORD, true);
        // Registration's own "Success!" toast comes first; the latest toast is from the login that
        // follows it.
        assertTrue(ShadowToast.showedToast("Success!"));
        assertEquals("Welcome Eve", toast());
        SQLDb2 db = new SQLDb2(app);
        db.open();
        // Asks the server for the account to learn the auth and id it issued, which must match row
        // 1.
        JSONObject account = call("login.php", "email", email, "password", PASSWORD);
        assertEquals(account.getString("password"), db.getAuth(1));
        assertEquals(account.getInt("id"), db.getID(1));
        db.close();
        assertEquals("Eve", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(NewGCMActivity.class.getName(), opened(register));
    }

    @Test
    public void registerRetriesTheLoginWhenItsReplyLacksAField() throws Exception {
        String email = "kit" + System.nanoTime() + "@mail.test";
        // The account already exists on the game server before the form is sent.
        enrol(email, "Kit");
        Activity register = launch(Register.class);
        // With every reply "Success!", registration passes but the following login gets a body
        // that is not JSON, so the error dialog appears.
        replying("Success!");
        fill(register, "Kit", email, PASSWORD, PASSWORD, true);
        replying("{}");
        // Retry sends the login again; against "{}" it fails again and the dialog stays up.
        press(AlertDialog.BUTTON_POSITIVE);
        assertErrorShown();
        assertNull(opened(register));

        serverUp(true);
        // The third try reaches the game server, where the account made by enrol lets the login
        // succeed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Welcome Kit", toast());
        SQLDb2 db = new SQLDb2(app);
        db.open();
        assertEquals(call("login.php", "email", email, "password", PASSWORD).getString("password"), db.getAuth(1));
        db.close();
        assertEquals(NewGCMActivity.class.getName(), opened(register));
    }

    @Test
    public void registerRefusesBadFormsAndTakenNames() throws Exception {
        Player taken = register("Fay");
        Activity register = launch(Register.class);
        String email = "gus" + System.nanoTime() + "@mail.test";
        // The form is resubmitted with one fault at a time and only the latest toast is read: the
        // name check, the password characters, the match, the age box, then the server's taken
        // email and taken name.
        fill(register, "Güs", email, PASSWORD, PASSWORD, true);
        assertEquals("Non standard characters in name!", toast());
        fill(register, "Gus", email, "pässwörd", "pässwörd", true);
        assertEquals("Non standard characters in password!", toast());
        fill(register, "Gus", email, PASSWORD, PASSWORD + "x", true);
        assertEquals("Passwords must match!", toast());
        fill(register, "Gus", email, PASSWORD, PASSWORD, false);
        assertEquals("You must be over 18 to play!", toast());
        fill(register, "Gus", taken.email, PASSWORD, PASSWORD, true);
        assertEquals("That email is already registered", toast());
        fill(register, "Fay", email, PASSWORD, PASSWORD, true);
        assertEquals("That character name is taken", toast());
        // None of the refused attempts opened a screen.
        assertNull(opened(register));
    }

    @Test
    public void loginLinksToTheInstructions() throws Exception {
        Activity login = next(launch(FirstLoad.class));
        click(login, R.id.bInstructions);
        Activity instructions = next(login);
        assertTrue(instructions instanceof Instructions);
        // Collects every TextView's text in the window and looks for the instructions string among
        // it.
        assertTrue(texts(instructions.getWindow().getDecorView()).contains(app.getString(R.string.instructions)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void pushRegistrationSendsTheTokenThenOpensCheckHQ() throws Exception {
        Player p = register("Gil");
        store(p);
        Activity gcm = launch(NewGCMActivity.class);
        // The token the server stored for the player must equal the one Pushy.register gives.
        assertEquals(Pushy.register(app), server.pushToken(p.id));
        assertEquals(CheckHQ.class.getName(), opened(gcm));
    }

    @Test
    public void checkHQSavesEmailAndNameThenOpensTheMainScreen() throws Exception {
        Player p = registerWithHQ("Hal", 51.5, -0.12);
        store(p);
        // CheckHQ sends its request on launch, so the broken reply has to be in place before
        // launching it.
        replying("{}");
        Activity failed = launch(CheckHQ.class);
        assertErrorShown();
        assertNull(opened(failed));
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // After Retry against the game server, the failed screen starts CheckHQ.
        assertEquals(CheckHQ.class.getName(), opened(failed));

        // A fresh start goes through CheckHQ, which must save the email and name and then open
        // MainActivity.
        Activity check = next(launch(FirstLoad.class));
        SharedPreferences prefs = app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
        assertEquals(p.email, prefs.getString("Email", null));
        assertEquals("Hal", prefs.getString("Name", null));
        assertEquals(MainActivity.class.getName(), opened(check));
    }

    @Test
    public void newPlayerPlacesTheHQByLongPress() throws Exception {
        Player p = register("Ida");
        store(p);
        // For a player without an HQ, CheckHQ opens NewPlaceHQ instead of MainActivity.
        Activity place = next(next(launch(FirstLoad.class)));
        assertTrue(place instanceof NewPlaceHQ);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) place.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        // A short tap only shows the hint; only a long press sends the placement.
        map[0].getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
        assertEquals("Long press on map to place HQ", toast());
        assertNull(opened(place));
        replying("{}");
        map[0].getOnMapLongClickListener().onMapLongClick(new LatLng(48.85, 2.35));
        settle();
        assertErrorShown();
        assertNull(opened(place));
        serverUp(true);

        map[0].getOnMapLongClickListener().onMapLongClick(new LatLng(48.85, 2.35));
        settle();
        assertEquals("HQ Placed!", toast());
        JSONObject hq = call("headquarters.php", as(p));
        // The server must store the exact tapped coordinates, compared to within 1e-9.
        assertEquals(48.85, hq.getDouble("latitude"), 1e-9);
        assertEquals(2.35, hq.getDouble("longitude"), 1e-9);
        assertEquals(MainActivity.class.getName(), opened(place));
    }

    @Test
    public void changePasswordChecksTheFormThenStoresTheNewAuth() throws Exception {
        Player p = registerWithHQ("Jo", 51.5, -0.12);
        // Logging in makes the chat account with the old auth; CheckHQ signs the chat out again
        // and no gang chat signs it in before the change.
        logIn(next(launch(FirstLoad.class)), p.email, PASSWORD);
        Activity main = next(next(launch(FirstLoad.class)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The password button starts ChangePassword as a separate activity.
        click(main, R.id.bMainPassword);
        Activity change = next(main);
        // ChangePassword applies the same character and match checks as registration and stays
        // open while they fail.
        newPassword(change, "pässwörd", "pässwörd");
        assertEquals("Non standard characters in password!", toast());
        newPassword(change, "secret2", "secret3");
        assertEquals("Passwords must match!", toast());
        assertFalse(change.isFinishing());

        newPassword(change, "secret2", "secret2");
        assertEquals("Password Changed!", toast());
        assertTrue(change.isFinishing());
        SQLDb2 db = new SQLDb2(app);
        db.open();
        // A successful change stores a new auth in row 1.
        assertNotEquals(p.auth, db.getAuth(1));
        db.close();
        // FirstLoad with the new auth still reaches MainActivity, so the server accepts it.
        assertEquals(MainActivity.class.getName(), opened(next(launch(FirstLoad.class))));

        FirebaseAuth.getInstance().signOut();
        // The chat account was made with the old auth, so this login must still sign into it
        // without the chat failure toast.
        logIn(launch(Login.class), p.email, "secret2");
        assertFalse(ShadowToast.showedToast("Unable to register for chat"));
        assertEquals("Jo", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    /**
     * Writes only row 1, without the Email and Name preferences that signIn also saves.
     */
    private void store(Player player) {
        SQLDb2 db = new SQLDb2(app);
        db.open();
        db.createEntry(player.auth, player.id);
        db.close();
    }

    /**
     * Registers straight through Requests without a serial and without logging in; the reply is
     * not read.
     */
    private void enrol(String email, String name) throws Exception {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("email", email);
        form.put("password", PASSWORD);
        form.put("character", name);
        new Requests().string("https://www.game.example/georegister.php", form, app);
    }

    /**
     * The class name of the next activity the screen started, or null when it started none.
     */
    private static String opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void logIn(Activity login, String email, String password) {
        type(login, R.id.etLoginEmail, email);
        type(login, R.id.etLoginPass, password);
        click(login, R.id.bLoginUser);
    }

    /**
     * Sets the age box from adult and submits; click settles, so the reply has arrived when it
     * returns.
     */
    private void fill(Activity register, String name, String email, String password, String confirm, boolean adult) {
        type(register, R.id.etRegCharacter, name);
        type(register, R.id.etRegEmail, email);
        type(register, R.id.etRegPassword, password);
        type(register, R.id.etRegConfirm, confirm);
        ((CheckBox) register.findViewById(R.id.cbAgeCheck)).setChecked(adult);
        click(register, R.id.bRegSignup);
    }

    private void newPassword(Activity change, String password, String repeat) {
        type(change, R.id.etChangePwd, password);
        type(change, R.id.etChangePwdRepeat, repeat);
        click(change, R.id.bChangePassword);
    }
}
