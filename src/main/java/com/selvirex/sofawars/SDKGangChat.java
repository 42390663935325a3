/*
 * Runs a gang chat screen on top of Firebase: messages for the player's gang live under one
 * database path, and new ones arrive through a child listener that feeds a list adapter. Auth
 * state drives the session: onResume registers an auth listener, which either attaches the read
 * listener or signs in (registering on failure) and attaches once the display name is set.
 * Outgoing text, picked photos, meme links and bot results from two search endpoints are pushed as
 * FriendlyMessage records, and most sends trigger a gang notification request. Tapping a message
 * opens its image, its video or the sender's profile, and shared fields such as bUrl, searchTerm
 * and success carry data between the UI callbacks and the background tasks.
 */
package com.selvirex.sofawars;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.wingsofts.dragphotoview.DragPhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKGangChat extends Activity{

    /**
     * Request code passed to the chooser and checked in onActivityResult, so only results from the
     * photo picker start the send-image dialog.
     */
    private static final int RC_PHOTO_PICKER =  2;
    /**
     * Gang number read from preferences in onCreate; it selects the database path, so a missing
     * value falls back to gang 0.
     */
    int gangID;
    /**
     * Set by imageSearch or ytSearch in the background and read in their onPostExecute to choose
     * between posting a bot result and showing a no-results toast.
     */
    boolean found;
    /**
     * Bitmap downloaded by ExpandImage.doInBackground and shown by its onPostExecute; it stays
     * null if the download fails.
     */
    Bitmap bigpic;
    /**
     * auth serves as the Firebase password in signIn and register, bUrl and vUrl hold the clicked
     * message's photo and video values, and searchTerm holds the Base64 form after encodeSearch
     * runs.
     */
    String auth, mName, email, vUrl, searchTerm, imageURL, videoURL, bUrl, memeName;
    /**
     * Used twice: as the character cap on the input box and as the number of most recent messages
     * the read listener asks for.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 300;
    /**
     * Static flag that is true only between onResume and onPause, so other code can tell whether
     * this chat is in the foreground.
     */
    public static boolean sIsActive = false;
    SharedPreferences prefs;
    /**
     * id is the local player id stamped on every message this user sends; chMeme is the tag index
     * of the meme picked in the menu dialog.
     */
    int id, chMeme;
    /**
     * Holds the 24 meme thumbnails of the picker dialog; each index matches its view tag and the
     * entry at that index in R.array.memes and R.array.memenames.
     */
    ImageView [] iv = new ImageView[24];
    private  Button mSendButton;
    private  ListView mMessageListView;
    private  ImageButton mPhotoPickerButton;
    private EditText mMessageEditText;
    private MessageAdapter mMessageAdapter;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mMessagesDatabaseReference;
    private ChildEventListener mChildEventListener;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseStorage mFirebaseStorage;
    private StorageReference mChatPhotosStorageReference;
    private ProgressBar mProgressBar;
    /**
     * Search endpoint for videos; it receives the Base64 search term and answers with JSON holding
     * found, a Base64 imageurl and a plain videourl.
     */
    String URLYT = "https://chat.example/newchatyt.php";
    /**
     * Search endpoint for images; it receives the Base64 search term and answers with JSON holding
     * found and a Base64 url.
     */
    String URLImage = "https://chat.example/newchatimage.php";
    /**
     * Notification endpoint; the notify task posts only the gang id here and ignores the reply.
     */
    String URLGNotify = "https://chat.example/newgangchatsendnotification.php";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionBar = getActionBar();
        // An eight-digit color string is read as alpha, red, green, blue, so a zero alpha gives a
        // fully transparent bar.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
         actionBar.setTitle("Gang Chat");

        setContentView(R.layout.sdkchat);

        Screen.lockOrientation(this);

        // Row 1 of the local database supplies the auth string, which doubles as the Firebase
        // password, and the player id put on outgoing messages.
        SQLDb2 db = new SQLDb2(this);
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();

        // Name and email feed the display name and the Firebase login; email must be present for
        // signIn and register to work.
        prefs = getGcmPreferences(this);
        mName = prefs.getString("Name", "");
        email = prefs.getString("Email", null);
        gangID = prefs.getInt("GangID", 0);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseStorage = FirebaseStorage.getInstance();

        // The path is built per gang, so gangID 7 reads and writes under gang_messages/gang7, and
        // every push in this class lands there.
        mMessagesDatabaseReference = mFirebaseDatabase.getReference().child("gang_messages/gang" + gangID);
        // Uploaded chat photos share one folder; uniqueness comes from the timestamp prefix added
        // in onActivityResult.
        mChatPhotosStorageReference = mFirebaseStorage.getReference().child("gang_chat_photos");

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mMessageListView = (ListView) findViewById(R.id.messageListView);
        mPhotoPickerButton = (ImageButton) findViewById(R.id.photoPickerButton);
        mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        mSendButton = (Button) findViewById(R.id.sendButton);

        // This list backs the adapter, so onItemClick can index it by the clicked position to get
        // the message shown there.
        final List<FriendlyMessage> friendlyMessages = new ArrayList<>();
        mMessageAdapter = new MessageAdapter(this, R.layout.item_message, friendlyMessages);
        mMessageListView.setAdapter(mMessageAdapter);

        mProgressBar.setVisibility(ProgressBar.INVISIBLE);

        mPhotoPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks any app for one JPEG; EXTRA_LOCAL_ONLY limits the chooser to content
                // already on the device, and the result returns with RC_PHOTO_PICKER.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), RC_PHOTO_PICKER);
            }
        });

        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Send is enabled only when the text holds a non-space character, so a message of
                // blanks cannot be sent.
                if (charSequence.toString().trim().length() > 0) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Caps typed input at 300 characters, the same constant that limits how many messages are
        // loaded.
        mMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT)});

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = mMessageEditText.getText().toString();

                // Commands need more than three characters and a two-character prefix: "!!cats"
                // has length 6 and searches images for "cats", while "!!a" has length 3 and is
                // sent as plain text. The command text stays in the box, because the search task
                // posts it as the user's message when a result is found.
                if (msg.length() > 3 && msg.substring(0, 2).equals("!!")) {
                    searchTerm = msg.substring(2, msg.length());
                    encodeSearch();
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    // The search runs off the main thread; its onPostExecute posts the results or
                    // offers a retry.
                    new imageSearch().execute();
                    // Send stays disabled until the text changes; clearing the box after a found
                    // result fires the watcher, which keeps it disabled because the box is empty.
                    mSendButton.setEnabled(false);
                } else if (msg.length() > 3 && msg.substring(0, 2).equals("!?")) {
                    searchTerm = msg.substring(2, msg.length());
                    encodeSearch();
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    new ytSearch().execute();
                    mSendButton.setEnabled(false);
                } else {

                    // Plain text is pushed with null photo and video fields, which onItemClick
                    // reads as a text message that may open the sender's profile.
                    long l = System.currentTimeMillis();
                    FriendlyMessage friendlyMessage = new FriendlyMessage(id, msg, mName, null, l, null);
                    mMessagesDatabaseReference.push().setValue(friendlyMessage);
                    mMessageEditText.setText("");
                    // Every plain send also asks the server to notify the gang; the request result
                    // is not checked.
                    new notify().execute();

                }
            }
        });


        // Registered in onResume and removed in onPause, so it fires on each resume with the
        // current user: signed-in users get the read listener attached, and otherwise the list is
        // cleared and signIn starts.
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    onSignedInInitialise(user.getDisplayName());

                } else {
                    // User is signed out
                    onSignedOutCleanup();

                    // signIn falls back to register if the login fails, and both attach the read
                    // listener only after the display name update completes.
                    signIn();


                }
            }
        };

        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // Position maps straight into the backing list because the list view has no header
                // rows added here.
                FriendlyMessage friendlyMessage = friendlyMessages.get(position);
                bUrl = friendlyMessage.getPhotoUrl();
                vUrl = friendlyMessage.getVideoUrl();

                //if there is a photo url, show it, else if there is a vUrl, watch it on youtube

                if (bUrl != null && vUrl == null) {
                    //shw image
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    // A photo with no video opens full size; bot video results carry both a
                    // thumbnail and a video id, so they take the video branch instead.
                    new ExpandImage().execute();

                } else if (vUrl != null) {
                    // vUrl is used as a bare video id appended to the watch URL and opened in
                    // whatever app handles the view intent.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + vUrl));
                    startActivity(browserIntent);

                } else {
                    //text message clicked, offer the sender's profile
                    final int pID = friendlyMessage.getPlayerId();
                    // Bot messages are pushed with player id 0, so tapping them never offers a
                    // profile.
                    if (pID !=0) {
                        AlertDialog.Builder autoAction = new AlertDialog.Builder(SDKGangChat.this);
                        autoAction.setTitle("Visit Profile?");
                        autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle out = new Bundle();
                                out.putInt("id", pID);
                                Intent profileIntent = new Intent(SDKGangChat.this, NewProfile.class);
                                profileIntent.putExtras(out);
                                startActivity(profileIntent);
                            }
                        });
                        autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        autoAction.create();
                        autoAction.show();
                    }
                }

            }
        });

        try {
            // Clears the unread flag for gang chat as the screen opens; the same flag is cleared
            // again for each message delivered.
            SharedPreferences.Editor editprefs = prefs.edit();
            editprefs.putBoolean("NewGangChat", false);
            editprefs.apply();
        } catch (NullPointerException e) {

        }



        mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last row in view, the read listener is attached;
                // if it stops anywhere else, the listener is removed, so new messages arrive only
                // while the user is at the end of the list.
                if (scrollState == SCROLL_STATE_IDLE && mMessageListView.getLastVisiblePosition() - mMessageListView.getHeaderViewsCount() - mMessageListView.getFooterViewsCount()
                        >= (mMessageAdapter.getCount() - 1)) {
                    attachDatabaseReadListener();
                } else {
                    detatchDatabaseReadListener();
                }

            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Attaches only when no listener is held, so repeated calls from scrolling and auth changes do
     * not stack listeners; detatchDatabaseReadListener nulls the field so a later call creates a
     * fresh one.
     */
    private void attachDatabaseReadListener() {
        if (mChildEventListener == null) {
            mChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Each child is mapped onto FriendlyMessage and appended, so the list order
                    // follows the order in which the database delivers children.
                    FriendlyMessage friendlyMessage = dataSnapshot.getValue(FriendlyMessage.class);
                    mMessageAdapter.add(friendlyMessage);
                    try {
                        // Opening the chat counts as reading it, so each incoming message clears
                        // the unread flag while this listener is active.
                        SharedPreferences.Editor editprefs = prefs.edit();
                        editprefs.putBoolean("NewGangChat", false);
                        editprefs.apply();

                    } catch (NullPointerException e) {

                    }

                }

                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                public void onCancelled(DatabaseError databaseError) {

                }
            };
       // The query asks for at most the last 300 children; on attach the database first replays
       // those existing children through onChildAdded, then reports new ones as they arrive, so
       // the list is emptied first or a reattach after scrolling would show every message twice.
       mMessageAdapter.clear();
       mMessagesDatabaseReference.limitToLast(DEFAULT_MSG_LENGTH_LIMIT).addChildEventListener(mChildEventListener);

        }
    }

    /**
     * For a picked photo, shows a full-screen preview dialog whose send button uploads the file,
     * then pushes a photo message that points at the stored copy.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK) {
            final Uri selectedImageUri = data.getData();

            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(
                        selectedImageUri);
                // The whole picked image is decoded into memory only for the preview; the upload
                // sends the original file from its URI.
                final Bitmap initialImage = BitmapFactory.decodeStream(imageStream);

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.sendimage, null);
                ImageView ivExpanded = (ImageView) layout.findViewById(R.id.ivExpanded);
                final Button bSend = (Button) layout.findViewById(R.id.bSendImage);



                ivExpanded.setImageBitmap(initialImage);
                // Sizes the preview to nearly fill the screen, leaving 15 pixels of width and 100
                // pixels of height for dialog chrome and the send button.
                ivExpanded.setMinimumWidth(width - 15);
                ivExpanded.setMinimumHeight(height - 100);

                AlertDialog.Builder autoAction = new AlertDialog.Builder(this);
                autoAction.setView(layout);
             final  AlertDialog ad = autoAction.show();

                bSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so a second tap cannot start a duplicate upload while
                        // the first is running.
                        bSend.setEnabled(false);


                        // The stored name is the current milliseconds followed by the URI's last
                        // segment, such as 1500000000000photo.jpg, so two uploads of the same file
                        // get different names.
                        final StorageReference photoRef = mChatPhotosStorageReference.child(System.currentTimeMillis() + selectedImageUri.getLastPathSegment());
                        photoRef.putFile(selectedImageUri)
                                .addOnSuccessListener(SDKGangChat.this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                        long l = System.currentTimeMillis();
                                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                        FriendlyMessage friendlyMessage = new FriendlyMessage(id, null, mName, downloadUrl.toString(), l, null);
                                        // The preview dialog closes only after the database write
                                        // completes, so it stays open while the message is being
                                        // saved.
                                        mMessagesDatabaseReference.push().setValue(friendlyMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                ad.cancel();
                                            }
                                        });
                                        // The notification is sent as soon as the push is started,
                                        // without waiting for the write to finish.
                                        new notify().execute();
                                    }
                                });
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The username argument is unused; signing in only starts listening for messages.
     */
    private void onSignedInInitialise(String username) {
        attachDatabaseReadListener();

    }

    /**
     * Clearing the adapter before detaching means a signed-out screen shows no earlier messages.
     */
    private void onSignedOutCleanup() {
        mMessageAdapter.clear();
        detatchDatabaseReadListener();
    }
    /**
     * Nulling the field after removal lets attachDatabaseReadListener build and attach a new
     * listener later.
     */
    private void detatchDatabaseReadListener() {
        if (mChildEventListener != null) {
            mMessagesDatabaseReference.removeEventListener(mChildEventListener);
            mChildEventListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAuthStateListener !=null) {
            mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
        }
        detatchDatabaseReadListener();
        mMessageAdapter.clear();
        sIsActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAuth.addAuthStateListener(mAuthStateListener);
        sIsActive = true;

    }

    /**
     * Opens the private preferences file named after GcmIntentServicePushy's simple class name, so
     * any code opening that same name reads the Name, Email, GangID and NewGangChat values used
     * here.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return this.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Downloads bUrl over HTTP and decodes it, blocking the calling thread, which is why only
     * ExpandImage.doInBackground calls it. It returns null on an IOException or when the data
     * cannot be decoded as an image.
     */
    public Bitmap image() {
        Bitmap bitmap = null;
        try {
            URL url = new URL(bUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.chatmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.postmeme:


                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.memepick, null);
                // Each tag is the view's own index, which later selects the drawable from
                // R.array.memes and the name from R.array.memenames, so the tags, the layout and
                // both arrays must stay in the same order.
                iv[0] = (ImageView) layout.findViewById(R.id.ivBad);
                iv[0].setTag(0);
                iv[1] = (ImageView) layout.findViewById(R.id.ivBuzz);
                iv[1].setTag(1);
                iv[2] = (ImageView) layout.findViewById(R.id.ivCbg);
                iv[2].setTag(2);
                iv[3] = (ImageView) layout.findViewById(R.id.ivDoge);
                iv[3].setTag(3);
                iv[4] = (ImageView) layout.findViewById(R.id.ivErmg);
                iv[4].setTag(4);
                iv[5] = (ImageView) layout.findViewById(R.id.ivFacepalm);
                iv[5].setTag(5);
                iv[6] = (ImageView) layout.findViewById(R.id.ivFry);
                iv[6].setTag(6);
                iv[7] = (ImageView) layout.findViewById(R.id.ivFwp);
                iv[7].setTag(7);
                iv[8] = (ImageView) layout.findViewById(R.id.ivInteresting);
                iv[8].setTag(8);
                iv[9] = (ImageView) layout.findViewById(R.id.ivKermit);
                iv[9].setTag(9);
                iv[10] = (ImageView) layout.findViewById(R.id.ivMordor);
                iv[10].setTag(10);
                iv[11] = (ImageView) layout.findViewById(R.id.ivOfficespace);
                iv[11].setTag(11);
                iv[12] = (ImageView) layout.findViewById(R.id.ivPatrick);
                iv[12].setTag(12);
                iv[13] = (ImageView) layout.findViewById(R.id.ivPhilosoraptor);
                iv[13].setTag(13);
                iv[14] = (ImageView) layout.findViewById(R.id.ivSadobama);
                iv[14].setTag(14);
                iv[15] = (ImageView) layout.findViewById(R.id.ivSarcasticbear);
                iv[15].setTag(15);
                iv[16] = (ImageView) layout.findViewById(R.id.ivSki);
                iv[16].setTag(16);
                iv[17] = (ImageView) layout.findViewById(R.id.ivSohappy);
                iv[17].setTag(17);
                iv[18] = (ImageView) layout.findViewById(R.id.ivSuccess);
                iv[18].setTag(18);
                iv[19] = (ImageView) layout.findViewById(R.id.ivWinter);
                iv[19].setTag(19);
                iv[20] = (ImageView) layout.findViewById(R.id.ivWonka);
                iv[20].setTag(20);
                iv[21] = (ImageView) layout.findViewById(R.id.ivXy);
                iv[21].setTag(21);
                iv[22] = (ImageView) layout.findViewById(R.id.ivYodawg);
                iv[22].setTag(22);
                iv[23] = (ImageView) layout.findViewById(R.id.ivYuno);
                iv[23].setTag(23);

                AlertDialog.Builder memeBuilder = new AlertDialog.Builder(this);
                memeBuilder.setView(layout);
                final  AlertDialog memePickDialog = memeBuilder.show();

                // All 24 thumbnails share one listener shape; each reads its own tag, so no loop
                // variable has to be captured.
                for (int i = 0; i < 24; i++) {
                    iv[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            memePickDialog.cancel();
                            // The tag was stored as an Integer, so the cast unboxes it to the
                            // index used for both arrays.
                            chMeme = (int) v.getTag();

                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.memedesign, null);
                            ImageView ivMeme = (ImageView) layout.findViewById(R.id.ivMeme);
                            // getResourceId returns -1 if the index has no resource entry in the
                            // array.
                            TypedArray imgs = getResources().obtainTypedArray(R.array.memes);
                            ivMeme.setImageResource(imgs.getResourceId(chMeme, -1));

                            String[] mn = getResources().getStringArray(R.array.memenames);
                            memeName = mn[chMeme];

                            final EditText topText = (EditText) layout.findViewById(R.id.etTop);
                            final EditText bottomText = (EditText) layout.findViewById(R.id.etBottom);
                            Button submit = (Button) layout.findViewById(R.id.bSubmit);

                            AlertDialog.Builder autoAction = new AlertDialog.Builder(SDKGangChat.this);
                            autoAction.setView(layout);
                            autoAction.setTitle("Enter Text");
                            final AlertDialog textDialog = autoAction.show();

                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String top = topText.getText().toString();
                                    String bottom = bottomText.getText().toString();
                                    // Captions are lowercased, "?" and "&" are dropped and spaces
                                    // become "-", so "Such Wow?" becomes "such-wow" and cannot
                                    // start a query or separate parameters in the URL.
                                    top = top.toLowerCase().replace("?","").replace("&","").replace(" ", "-");
                                    bottom = bottom.toLowerCase().replace("?","").replace("&","").replace(" ", "-");
                                    // An empty caption becomes "-" so the URL keeps both path
                                    // segments.
                                    if (top.equals("")){
                                        top = "-";
                                    }
                                    if (bottom.equals("")) {
                                        bottom = "-";
                                    }


                                    // The meme service renders the image from the URL path alone,
                                    // so the message stores only this link as its photo URL.
                                    String link = "https://memegen.link/" + memeName + "/" + top + "/" + bottom + ".jpg";

                                    textDialog.cancel();
                                    long l = System.currentTimeMillis();
                                    FriendlyMessage friendlyMessage = new FriendlyMessage(id, null, mName, link, l, null);
                                    // Posted like an uploaded photo, with null text, so tapping it
                                    // opens the image viewer; no gang notification is sent for
                                    // memes.
                                    mMessagesDatabaseReference.push().setValue(friendlyMessage);

                                }
                            });
                        }
                    });
                }
                break;
        }

        // Returning false after handling the item lets the default menu handling continue as well.
        return false;
    }

    /**
     * Replaces searchTerm with the Base64 of its UTF-8 bytes, so "cats" becomes "Y2F0cw==" plus
     * the newline that the DEFAULT flag appends. UTF-8 is always supported, so the catch is not
     * reached in practice.
     */
    public void encodeSearch() {
        byte[] data = null;
        try {
            data = searchTerm.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        searchTerm = Base64.encodeToString(data, Base64.DEFAULT);
    }


    /**
     * Logs in with the stored email and the auth value as the password. On failure it tries to
     * create the account, and on success it sets the display name to mName before attaching the
     * read listener.
     */
    public void signIn() {
        mFirebaseAuth.signInWithEmailAndPassword(email, auth)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Any login failure, not only a missing account, leads to a registration
                        // attempt with the same credentials.
                        if (!task.isSuccessful()) {
                            register();
                        } else {

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(mName).build();

                            // The read listener is attached whether or not the profile update
                            // succeeds, because the completion callback does not check the task.
                            user.updateProfile(profileUpdates)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            onSignedInInitialise(mName);
                                        }
                                    });
                        }

                    }
                });


    }

    /**
     * Creates the Firebase account with the same email and password; on failure the user sees only
     * a toast and no read listener is attached.
     */
    public void register() {
        mFirebaseAuth.createUserWithEmailAndPassword(email, auth)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // No retry happens here, so the chat stays empty until the next auth state
                        // change.
                        if (!task.isSuccessful()) {
                            Toast.makeText(SDKGangChat.this, "Unable to register", Toast.LENGTH_SHORT).show();
                        } else {

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(mName).build();

                            user.updateProfile(profileUpdates)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            onSignedInInitialise(mName);
                                        }
                                    });
                        }

                    }
                });

    }



    /**
     * Shared by notify, imageSearch and ytSearch: each resets it to true. The searches set it false
     * when the request fails or the reply lacks a field they use; notify, whose reply is ignored,
     * only on an exception other than IOException or JSONException.
     */
    boolean success = true;
    /**
     * Fire-and-forget background request that asks the server to notify the gang; the response and
     * any error are not shown to the user.
     */
    public class notify extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                // Only the gang id is sent; the sender and the message content are not part of the
                // request.
                postParameters.put("gangid", gangID);
                request.object(URLGNotify, postParameters, SDKGangChat.this);
            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                success = false;
            }

            return null;
        }
        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Sends the encoded searchTerm to the image endpoint in the background, then on the main
     * thread posts the user's command text and an image bot message, shows a no-results toast, or
     * offers a retry.
     */
    public class imageSearch extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("search", searchTerm);
                JSONObject jObjR = request.object(URLImage, postParameters, SDKGangChat.this);

                // found is read before the URL, so a reply without the url key raises a
                // JSONException after found is already set.
                found = jObjR.getBoolean("found");

                // The image URL arrives Base64-encoded and is decoded back into a UTF-8 string for
                // the photo message.
                byte[] data = Base64.decode(jObjR.getString("url"), Base64.DEFAULT);
                imageURL = new String(data, "UTF-8");


            } catch (IOException e) {
                e.printStackTrace();
                success = false;

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply with found false may leave out the url; any other missing field is an
                // error, so a stale imageURL is never posted.
                success = !found;
            } catch (Exception e) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            // Retry reuses searchTerm, which is still the encoded value, so the search runs again
            // without re-encoding.
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(SDKGangChat.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        new imageSearch().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                autoAction.create();
                autoAction.show();

            } else {
                // Send stays disabled until the text changes.
                if (found) {

                    long l = System.currentTimeMillis();
                    // The user's message is the raw box text, including the "!!" prefix, so the
                    // chat shows the command that produced the result.
                    FriendlyMessage friendlyMessage = new FriendlyMessage(id, mMessageEditText.getText().toString(), mName, null, l, null);
                    mMessagesDatabaseReference.push().setValue(friendlyMessage);
                    mMessageEditText.setText("");
                    // Both messages share the same timestamp; the bot message uses player id 0 and
                    // a fixed bot name, so tapping it opens the image and offers no profile.
                    FriendlyMessage friendlyMessageImage = new FriendlyMessage(0, null, "*** Image Bot ***", imageURL, l, null);
                    mMessagesDatabaseReference.push().setValue(friendlyMessageImage);
                    new notify().execute();

                } else {
                    Toast.makeText(SDKGangChat.this, "No results found", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * Same flow as imageSearch against the video endpoint, but the result carries both a thumbnail
     * URL and a video id.
     */
    public class ytSearch extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("search", searchTerm);
                JSONObject jObjR = request.object(URLYT, postParameters, SDKGangChat.this);

                found = jObjR.getBoolean("found");

                // Only the thumbnail URL is Base64-encoded; the video id that follows is used as
                // given.
                byte[] data = Base64.decode(jObjR.getString("imageurl"), Base64.DEFAULT);
                imageURL = new String(data, "UTF-8");

                // Stored as given and later appended to the watch URL when the bot message is
                // tapped.
                videoURL = jObjR.getString("videourl");

            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden before the success check, so it also goes away when the error dialog shows;
            // Retry shows it again.
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(SDKGangChat.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        new ytSearch().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                autoAction.create();
                autoAction.show();

            } else {



                if (found) {

                    long l = System.currentTimeMillis();
                    FriendlyMessage friendlyMessage = new FriendlyMessage(id, mMessageEditText.getText().toString(), mName, null, l, null);
                    mMessagesDatabaseReference.push().setValue(friendlyMessage);
                    mMessageEditText.setText("");
                    // Setting both the thumbnail and the video id makes the list show an image
                    // while a tap opens the video, because onItemClick checks the video field
                    // first.
                    FriendlyMessage friendlyMessageImage = new FriendlyMessage(0, null, "*** Video Bot ***", imageURL, l, videoURL);
                    mMessagesDatabaseReference.push().setValue(friendlyMessageImage);
                    new notify().execute();

                } else {
                    Toast.makeText(SDKGangChat.this, "No results found", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Downloads the tapped message's photo in the background and shows it in a draggable viewer
     * dialog, where a long press saves the bitmap as a PNG.
     */
    public class ExpandImage extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... params) {
            // Reads bUrl, which the item click set just before starting this task.
            bigpic = image();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.expanded, null);
            final DragPhotoView ivExpanded = (DragPhotoView) layout.findViewById(R.id.ivExpanded);


            // bigpic may be null if the download failed; the dialog still opens, with no image.
            ivExpanded.setImageBitmap(bigpic);


            mProgressBar.setVisibility(ProgressBar.INVISIBLE);

            // Saves the image currently shown, taken from the view's drawable rather than bigpic,
            // to external storage.
            ivExpanded.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    BitmapDrawable drawable = (BitmapDrawable) ivExpanded.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    // A failed download leaves the viewer without a bitmap, so there is nothing
                    // to save.
                    if (bitmap == null) {
                        Toast.makeText(SDKGangChat.this, "Error during image saving", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Files go under SofaWars/pictures at the root of external storage; mkdirs
                    // creates missing parent folders, and its result is not checked.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/SofaWars/pictures");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The name is the current time as year_month_day_hour_minute_second, so two
                    // saves in the same second use the same file name and the second overwrites
                    // the first.
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy_MM_dd_HH_mm_ss");
                    Date now = new Date();
                    String fileName = formatter.format(now) + ".png";
                    File image = new File(dir, fileName);
                    // This local flag shadows the class field of the same name, so saving never
                    // changes the search tasks' state.
                    boolean success = false;
                    try {
                        FileOutputStream outStream = new FileOutputStream(image);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                        outStream.close();
                        success = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (success) {
                        Toast.makeText(SDKGangChat.this, "Image saved to " + dir.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SDKGangChat.this, "Error during image saving", Toast.LENGTH_LONG).show();
                    }


                    return true;
                }
            });

            // Stretches the viewer to the full screen width and to the screen height minus 200
            // pixels, leaving room for the dialog frame.
            ivExpanded.setMinimumWidth(width);
            ivExpanded.setMinimumHeight(height-200);
            AlertDialog.Builder autoAction = new AlertDialog.Builder(SDKGangChat.this);
            autoAction.setView(layout);
            autoAction.create();
            autoAction.show();
        }
    }


}
