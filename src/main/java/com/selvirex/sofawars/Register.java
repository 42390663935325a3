/*
 * Collects a character name, email, password and confirmation, checks them on the device, then
 * runs up to three network steps in order. ReadRegister posts the new account with a device
 * identifier, ReadLogin logs in with the same email and password to fetch the auth value, id and
 * character name, and register() creates a Firebase account from them. After that it opens
 * NewGCMActivity, whether or not the Firebase step succeeds. Each step starts only from the
 * previous step's success path, and all of them pass data through shared fields of the activity
 * rather than through task parameters or results. A failed network step offers Retry, which reruns
 * that step with the values already held in the fields.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity { // This is the page for registering new characters.

    JSONObject loginResponse;
    Button register;
    String URL = "https://www.game.example/georegister.php";
    String URLLogin = "https://www.game.example/geologin.php";
    String response;
    String password;
    String email;
    boolean success = true;
    String confirm;
    String uid;
    int id;
    String characterName;
    CheckBox ageCheck;
    String name;
    EditText etChar;
    EditText etEmail;
    EditText etPass;
    EditText etConfirm;
    AlertDialog alert;
    View layout;
    String auth;
    AlertDialog.Builder builder;
    Context mContext;
    LayoutInflater inflater;
    private FirebaseAuth mFirebaseAuth;

    /**
     * Returns true only for a non-null string whose every char is in 32..126; null gives false,
     * while an empty string passes because the loop never runs. For example, "Bob 7" passes, "Zoë"
     * fails on the ë (code 235), and a tab (code 9) fails.
     */
    public static boolean isAsciiPrintable(String string) {
        boolean result = false;
        if (string != null) {
            final int len = string.length();
            result = true;
            for (int i = 0; i < len; i++) {
                if (!isAsciiPrintable(string.charAt(i))) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isAsciiPrintable(char ch) {
        // Covers space (32) through tilde (126); 127 and all control and non-ASCII chars are
        // excluded.
        return ch >= 32 && ch < 127;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signup);
        Screen.lockOrientation(this);
        mFirebaseAuth = FirebaseAuth.getInstance();
        etChar = (EditText) findViewById(R.id.etRegCharacter);
        etEmail = (EditText) findViewById(R.id.etRegEmail);
        etPass = (EditText) findViewById(R.id.etRegPassword);
        etConfirm = (EditText) findViewById(R.id.etRegConfirm);
        register = (Button) findViewById(R.id.bRegSignup);
        ageCheck = (CheckBox) findViewById(R.id.cbAgeCheck);
        // Device serial from the hidden SystemProperties, falling back to ANDROID_ID.
        uid = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // If this lookup fails for any reason, uid stays null and the fallback below applies.
            uid = (String) (get.invoke(c, "ro.serialno"));
        }
        catch (Exception ignored){
        }
        // An empty serial is treated like a missing one, so ANDROID_ID is sent in that case as
        // well.
        if(uid == null || uid.equals("")) {
            uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        mContext = getApplicationContext();
        inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.loading, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        alert = builder.create();
        register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                characterName = etChar.getText().toString();
                boolean standard = isAsciiPrintable(characterName);
                email = etEmail.getText().toString();
                password = etPass.getText().toString();
                boolean passstandard = isAsciiPrintable(password);
                confirm = etConfirm.getText().toString();
                // Checks run in this order and stop at the first failure, so only one toast shows.
                // The email is not checked here, and an empty name or password still passes the
                // ASCII test.
                if (!standard){
                    Toast.makeText(Register.this, "Non standard characters in name!", Toast.LENGTH_SHORT).show();
                }
                else if(!passstandard){
                    Toast.makeText(Register.this, "Non standard characters in password!", Toast.LENGTH_SHORT).show();
                }
                else if(!password.equals(confirm)){
                    Toast.makeText(Register.this, "Passwords must match!", Toast.LENGTH_SHORT).show();
                }
                else if (!ageCheck.isChecked()){
                    Toast.makeText(Register.this, "You must be over 18 to play!", Toast.LENGTH_SHORT).show();
                }
                else{
                    // The loading dialog stays up until ReadRegister's onPostExecute cancels it.
                    alert.show();
                    new ReadRegister().execute();
                }
            }
        });
    }

    public void register() {
        // The Firebase password is the auth value returned by login, not the typed password, so
        // auth must be set first; only ReadLogin's success path calls this.
        mFirebaseAuth.createUserWithEmailAndPassword(email,auth)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // A Firebase failure does not stop the flow: the user is told chat
                        // registration failed and still moves on to NewGCMActivity.
                        if (!task.isSuccessful()) {
                            Toast.makeText(Register.this, "Unable to register for chat", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(Register.this,NewGCMActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else{
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // The display name is the character name that the login response
                            // returned.
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();
                            user.updateProfile(profileUpdates)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // The next screen opens once the profile update
                                            // completes, whether or not it succeeded.
                                            Intent intent = new Intent(Register.this,NewGCMActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        }
                    }
                });
    }


    public class ReadLogin extends AsyncTask<String, Integer, String> {  // Logs the new character in and stores the credentials.

        @Override
        protected String doInBackground(String... params) {
            // Reset at the start so a failure from an earlier step does not carry over.
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("email", email);
                postParameters.put("password", password);
                loginResponse = request.object(URLLogin, postParameters, Register.this);
                // All three keys must be present; auth comes from the response's password field,
                // and a missing key turns the whole login into a failure.
                auth = loginResponse.getString("password");
                id = loginResponse.getInt("id");
                name = loginResponse.getString("character");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e){
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            alert.cancel();
            if (!success){
                AlertDialog.Builder autoAction = new AlertDialog.Builder(Register.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry shows the loading dialog again and repeats the login with the same
                        // email and password.
                        alert.show();
                        new ReadLogin().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel here closes the activity rather than returning to the form.
                        finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            }
            else{
                Toast.makeText(Register.this, "Welcome " + name, Toast.LENGTH_SHORT).show();
                // Stores auth and id locally before the Firebase step, so they are saved even if
                // that step fails.
                SQLDb2 db = new SQLDb2(Register.this);
                db.open();
                db.createEntry(auth, id);
                db.close();
                register();
            }
        }
    }


    public class ReadRegister extends AsyncTask<String, Integer, String> {  // Sends the registration to the server.

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("email", email);
                postParameters.put("password", password);
                postParameters.put("character", characterName);
                // serial carries the device identifier chosen in onCreate.
                postParameters.put("serial", uid);
                // The reply is kept as plain text for onPostExecute to show and compare.
                response = request.string(URL,postParameters,Register.this);

            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e){
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            alert.cancel();
            if (!success){
                AlertDialog.Builder autoAction = new AlertDialog.Builder(Register.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadRegister().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the user on the form with the entered values intact.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                autoAction.create();
                autoAction.show();
            }
            else{
                // The server's text is shown as it is, whatever it says.
                Toast.makeText(Register.this, response, Toast.LENGTH_SHORT).show();
                // Only the exact text "Success!" moves on to login; any other reply is just shown,
                // and the user stays on the form.
                if (response.equals("Success!")) {
                    alert.show();
                    new ReadLogin().execute();
                }
            }
        }
    }
}
