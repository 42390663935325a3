/*
 * Robolectric tests of the gang chat screen SDKGangChat, driven through a Firebase database and a
 * local test server. makeGang creates a gang through the server's PHP endpoints and keeps its id
 * in the gang field, and openChat stores that id as "GangID" before launching the chat. post
 * writes messages straight into the gang's Firebase path, so it must run after makeGang. The tests
 * read the chat back through the ListView adapter, with last, row and tap counting positions back
 * from the end of the list. They cover sending text, the !! image and !? video bot commands,
 * memes, photo upload, full-size viewing and saving, and the server's gang notification count.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GangChatTest extends AppHarness {

    /**
     * Name colour the tests expect on bot messages, parsed once from its hex string.
     */
    private static final int ORANGE = Color.parseColor("#f4600f");
    /**
     * Gang id set by makeGang; post and the preference writes use it, so before makeGang runs it
     * holds 0 and would address the wrong message path.
     */
    private int gang;

    /** A fresh install: nobody is signed in to chat yet. */
    @Before
    public void signedOut() {
        // Each test starts with no Firebase user, so only the signIn calls inside a test decide
        // who the chat sees.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The three messages are posted before the chat opens, so they must come from the initial
     * load. They sit 3, 2 and 1 places from the end in posting order.
     */
    @Test
    public void gangMenuOpensChatListingLastMessages() throws Exception {
        Player me = register("Ann");
        makeGang(me);
        // Calendar months are zero-based here, so month 0 is January. The expected time text shows
        // the day, then the month, then the year, hours and minutes.
        long t = new GregorianCalendar(2020, 0, 2, 3, 4).getTimeInMillis();
        // nanoTime makes the text unique, so the asserts cannot match a message that an earlier
        // test left in the same database.
        String tag = "m" + System.nanoTime();
        post(me.id, "mine " + tag, "Ann", null, t, null);
        // Null text with a photo URL makes this a photo-only message from another player, whose
        // row hides the text view and shows the image view.
        post(7, null, "Bob", imageUrl("cat"), t, null);
        // Player id 0 with a bot name is the shape of a bot message, which the test expects to
        // show in ORANGE.
        post(0, "welcome " + tag, "*** Welcome Bot ***", null, t, null);
        signIn(me);
        Activity main = launch(MainActivity.class);
        click(main, R.id.bMainGang);
        click(main, R.id.bGangMenuLChat);
        SDKGangChat chat = (SDKGangChat) next(main);
        // Checks that the name passed to register reached the Firebase user that the chat's
        // own-message colouring depends on.
        assertEquals("Ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        View mine = row(chat, 3), photo = row(chat, 2), bot = row(chat, 1);
        assertEquals("Ann", text(mine, R.id.nameTextView));
        assertEquals("mine " + tag, text(mine, R.id.messageTextView));
        assertEquals("02/01/2020 03:04", text(mine, R.id.timeTextView));
        assertEquals(Color.GREEN, color(mine, R.id.nameTextView));
        assertEquals("Bob", text(photo, R.id.nameTextView));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.photoImageView).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.messageTextView).getVisibility());
        assertEquals("02/01/2020 03:04", text(photo, R.id.timeTextView));
        assertFalse(color(photo, R.id.nameTextView) == Color.GREEN || color(photo, R.id.nameTextView) == ORANGE);
        assertEquals("welcome " + tag, text(bot, R.id.messageTextView));
        assertEquals(ORANGE, color(bot, R.id.nameTextView));

        // After sign-out the already loaded list must stay intact and no toast may appear.
        FirebaseAuth.getInstance().signOut();
        settle();
        assertEquals("welcome " + tag, last(chat, 1).getText());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers a chat opened with no saved "Name" preference; only GangID is put back.
     */
    @Test
    public void chatListsMessagesBeforeANameIsSaved() throws Exception {
        Player me = register("Ann");
        makeGang(me);
        signIn(me);
        // Uses the same preferences file that openChat writes, named after GcmIntentServicePushy.
        app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .remove("Name").putInt("GangID", gang).commit();
        SDKGangChat chat = launch(SDKGangChat.class);
        // Posted after launch, so this message arrives through the live listener rather than the
        // initial load.
        post(7, "hello", "Bob", null, System.currentTimeMillis(), null);
        send(chat, "hi all");
        assertEquals("hello", text(row(chat, 2), R.id.messageTextView));
        assertEquals("hi all", text(row(chat, 1), R.id.messageTextView));
    }

    @Test
    public void sendPostsTextNotifiesGangAndShowsOthersMessages() throws Exception {
        Player me = register("Ann");
        SDKGangChat chat = openChat(me);
        View send = chat.findViewById(R.id.sendButton);
        EditText box = (EditText) chat.findViewById(R.id.messageEditText);
        box.setText("hi");
        // The send button follows the text: "hi" enables it, while whitespace-only text disables
        // it.
        assertTrue(send.isEnabled());
        box.setText("   ");
        assertFalse(send.isEnabled());
        String tag = "s" + System.nanoTime();
        box.setText("hello " + tag);
        click(chat, R.id.sendButton);

        // A successful send clears the input box.
        assertEquals("", box.getText().toString());
        FriendlyMessage sent = last(chat, 1);
        assertEquals("hello " + tag, sent.getText());
        assertEquals("Ann", sent.getName());
        assertEquals(me.id, sent.getPlayerId());
        // One send must produce exactly one gang notification on the test server.
        assertEquals(1, server.gangNotifications(gang));

        post(99, "reply " + tag, "Bob", null, System.currentTimeMillis(), null);
        assertEquals("reply " + tag, last(chat, 1).getText());

        // While the list is touch-scrolled, a new message must not be appended. Once the list is
        // at its last row and idle again, the held message is added, giving count + 1.
        int count = list(chat).getCount();
        scroll(chat, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        post(99, "later " + tag, "Bob", null, System.currentTimeMillis(), null);
        assertEquals(count, list(chat).getCount());
        list(chat).setSelection(count - 1);
        settle();
        scroll(chat, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(count + 1, list(chat).getCount());
        assertEquals("later " + tag, last(chat, 1).getText());
    }

    /**
     * "!!Cat" posts the command text, then an Image Bot message with player id 0. The expected URL
     * uses "cat", so the search term is expected in lower case. Both posts together count as one
     * notification.
     */
    @Test
    public void imageCommandPostsCommandAndImageBotPicture() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        send(chat, "!!Cat");

        assertEquals("!!Cat", last(chat, 2).getText());
        FriendlyMessage bot = last(chat, 1);
        assertEquals("*** Image Bot ***", bot.getName());
        assertEquals(imageUrl("cat"), bot.getPhotoUrl());
        assertEquals(0, bot.getPlayerId());
        assertEquals("", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        assertEquals(1, server.gangNotifications(gang));
    }

    @Test
    public void videoCommandPostsVideoBotAndTapOpensVideo() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        send(chat, "!?dog");

        assertEquals("!?dog", last(chat, 2).getText());
        FriendlyMessage bot = last(chat, 1);
        assertEquals("*** Video Bot ***", bot.getName());
        assertEquals(imageUrl("dog"), bot.getPhotoUrl());
        assertEquals(1, server.gangNotifications(gang));
        // Tapping the video bot row must open an ACTION_VIEW intent with the watch link from the
        // server's video reply.
        tap(chat, 1);
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid-dog-001", video.getDataString());
    }

    @Test
    public void searchWithoutResultPostsNothing() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        int before = list(chat).getCount();
        for (String command : new String[] {"!!zebra", "!?zebra"}) {
            // The toast is reset each round, so the second command cannot pass on the first
            // command's toast.
            ShadowToast.reset();
            send(chat, command);
            assertEquals("No results found", ShadowToast.getTextOfLatestToast());
            assertEquals(before, list(chat).getCount());
        }
        // Neither failed search may notify the gang.
        assertEquals(0, server.gangNotifications(gang));
    }

    @Test
    public void searchErrorOffersRetryAndCancelStopsProgress() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        // While the server is down, each command shows the error dialog, and Cancel must also hide
        // the progress bar.
        serverUp(false);
        for (String command : new String[] {"!!boat", "!?boat"}) {
            send(chat, command);
            assertErrorShown();
            press(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressBar).getVisibility());
        }

        // This send happens while the server is still down. The server is brought back before
        // Retry, so the retried image search succeeds.
        send(chat, "!!boat");
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(imageUrl("boat"), last(chat, 1).getPhotoUrl());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressBar).getVisibility());

        int count = list(chat).getCount();
        // A reply of {"found":true} with no other fields counts as an error, and the list must not
        // grow. {"found":false} instead gives the "No results found" toast.
        replying("{\"found\":true}");
        for (String command : new String[] {"!!boat", "!?boat"}) {
            send(chat, command);
            assertErrorShown();
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        assertEquals(count, list(chat).getCount());
        replying("{\"found\":false}");
        send(chat, "!!boat");
        assertEquals("No results found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memePostsMemeLink() throws Exception {
        Player me = register("Ann");
        SDKGangChat chat = openChat(me);
        // Menu, then the doge template, then the text dialog. The top text "Such Wow?" is expected
        // as "such-wow" (lower case, hyphen, no question mark) and the bottom slot as "-".
        shadowOf(chat).clickMenuItem(R.id.postmeme);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ivDoge).performClick();
        settle();
        AlertDialog design = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Text", shadowOf(design).getTitle().toString());
        ((EditText) design.findViewById(R.id.etTop)).setText("Such Wow?");
        design.findViewById(R.id.bSubmit).performClick();
        settle();

        FriendlyMessage meme = last(chat, 1);
        assertEquals("https://memegen.link/doge/such-wow/-.jpg", meme.getPhotoUrl());
        assertEquals(me.id, meme.getPlayerId());
        // A meme is photo-only, so its text is null.
        assertNull(meme.getText());
    }

    @Test
    public void pickedPhotoIsUploadedAndPosted() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        // A real 8x8 PNG on disk lets the test compare the uploaded bytes with the file itself.
        File png = File.createTempFile("pick", ".png");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x4a90e2);
        ImageIO.write(image, "png", png);
        click(chat, R.id.photoPickerButton);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        // The picker starts a chooser wrapping ACTION_GET_CONTENT. The result is fed back with the
        // file's URI, which opens the preview dialog.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        preview.findViewById(R.id.bSendImage).performClick();
        settle();

        assertFalse(preview.isShowing());
        FriendlyMessage photo = last(chat, 1);
        assertEquals("Ann", photo.getName());
        assertTrue(photo.getPhotoUrl(), photo.getPhotoUrl().endsWith(png.getName()));
        // The uploaded URL must end in the picked file's name and serve back exactly its bytes.
        assertArrayEquals(Files.readAllBytes(png.toPath()), download(photo.getPhotoUrl()));
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.photoImageView).getVisibility());
        assertEquals(1, server.gangNotifications(gang));
    }

    @Test
    public void tapPhotoShowsItFullSizeAndLongPressSavesPng() throws Exception {
        SDKGangChat chat = openChat(register("Ann"));
        post(0, null, "*** Image Bot ***", imageUrl("money"), System.currentTimeMillis(), null);
        tap(chat, 1);
        ImageView full = (ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ivExpanded);
        // The expanded view must hold the bitmap served for "money", 16 pixels wide, and the
        // progress bar must be hidden again once it loads.
        assertEquals(16, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.progressBar).getVisibility());

        // The toast text must name this same directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "SofaWars/pictures");
        full.performLongClick();
        assertEquals("Image saved to " + dir, ShadowToast.getTextOfLatestToast());
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        // The first four bytes of the PNG file signature show the saved file really was encoded as
        // PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);

        // "gone" has no image on the server, so saving must fail with a toast and add no file,
        // leaving the count at 1.
        post(0, null, "*** Image Bot ***", imageUrl("gone"), System.currentTimeMillis(), null);
        tap(chat, 1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ivExpanded).performLongClick();
        assertEquals("Error during image saving", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void tapOtherPlayersTextOffersTheirProfile() throws Exception {
        Player bob = register("Bob");
        SDKGangChat chat = openChat(register("Ann"));
        post(bob.id, "visit me", "Bob", null, System.currentTimeMillis(), null);
        post(0, "bot says", "*** Welcome Bot ***", null, System.currentTimeMillis(), null);
        tap(chat, 1);
        // Tapping a bot's text must show no dialog. Only another player's text offers the profile.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(chat, 2);
        assertEquals("Visit Profile?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        Activity profile = next(chat);
        assertTrue(profile instanceof NewProfile);
        // The profile activity receives the tapped message's player id as the "id" extra.
        assertEquals(bob.id, profile.getIntent().getIntExtra("id", 0));
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Bob"));
    }

    /**
     * Creates a gang named "Sofas" (base64-encoded by b64) led by the player, then reads its id
     * back from checkgang.php.
     */
    private void makeGang(Player leader) throws Exception {
        call("creategang.php", as(leader, "name", b64("Sofas")));
        gang = call("checkgang.php", as(leader)).getInt("gangid");
    }

    /** The chat as the gang menu opens it, with the GangID stored as GangCheck stores it. */
    private SDKGangChat openChat(Player me) throws Exception {
        // makeGang must come first, since GangID and the chat's message path both come from the
        // gang field.
        makeGang(me);
        signIn(me);
        app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putInt("GangID", gang).commit();
        return launch(SDKGangChat.class);
    }

    /** Another client's message to the gang. */
    private void post(int id, String text, String name, String photo, long time, String video) {
        // push() adds a new child under gang_messages/gang<id>, so repeated posts never overwrite
        // one another. settle then lets the chat's listener deliver the message.
        FirebaseDatabase.getInstance().getReference().child("gang_messages/gang" + gang).push()
                .setValue(new FriendlyMessage(id, text, name, photo, time, video));
        settle();
    }

    private void send(SDKGangChat chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        // The click only sends when the text enables the button, as
        // sendPostsTextNotifiesGangAndShowsOthersMessages checks.
        click(chat, R.id.sendButton);
    }

    /** The list's scroll state changes as when the user starts or stops scrolling it. */
    private void scroll(Activity chat, int state) {
        // Calls the list's registered scroll listener directly, then settles so its effects run.
        shadowOf(list(chat)).getOnScrollListener().onScrollStateChanged(list(chat), state);
        settle();
    }

    private static ListView list(Activity chat) {
        return (ListView) chat.findViewById(R.id.messageListView);
    }

    /** The listed message `back` places from the end (1 = last). */
    private static FriendlyMessage last(Activity chat, int back) {
        // Position is count minus back. With 5 rows, back 1 reads position 4 and back 2 reads
        // position 3.
        return (FriendlyMessage) list(chat).getAdapter().getItem(list(chat).getCount() - back);
    }

    private static View row(Activity chat, int back) {
        ListView list = list(chat);
        // Passing null as convertView makes the adapter build a new row for that item.
        return list.getAdapter().getView(list.getCount() - back, null, list);
    }

    private void tap(Activity chat, int back) {
        // The item click listener gets a null view and id 0, so it can only use the position.
        list(chat).performItemClick(null, list(chat).getCount() - back, 0);
        settle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    private String imageUrl(String term) {
        // Image URLs point at the local test server's port, so the expected values match what the
        // server hands out for each term.
        return "http://127.0.0.1:" + server.port() + "/images/" + term + ".png";
    }

    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
