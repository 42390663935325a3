/*
 * Signs a player in to the game's web backend and then to Firebase Authentication, and then opens
 * NewGCMActivity. onCreate wires the buttons, builds one shared loading dialog and reads a device
 * identifier. The login button copies the typed fields and runs ReadLogin, which posts them with
 * the identifier to URL and keeps the reply in fields. On a "Logged In!" reply, the returned
 * password and id go to SQLDb2 and signIn runs; if Firebase sign-in fails, register runs instead,
 * and every branch of both ends by opening NewGCMActivity. The forgot-password dialog runs
 * ReadForgot against URLReset the same way, and both tasks hand results to their UI-thread step
 * through the shared email, response, message and success fields.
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
import android.widget.EditText;
import android.widget.TextView;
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

public class Login extends Activity {
    EditText etEmail;
    EditText etPassword;
    EditText etFEmail;
    Button bFSend;
    Button bLogin;
    TextView bForgot;
    TextView bSignUp;
    TextView bInstructions;
    /**
     * Endpoint that ReadLogin posts the email, password and serial to.
     */
    String URL = "https://www.game.example/login.php";
    /**
     * Endpoint that ReadForgot posts the reset email to.
     */
    String URLReset = "https://www.game.example/resetpass.php";
    LayoutInflater inflater;
    /**
     * The loading dialog is built once in onCreate, shown before each request and cancelled in
     * each onPostExecute.
     */
    AlertDialog.Builder builder;
    AlertDialog alert;
    JSONObject response;
    String message;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread,
     * which runs after it.
     */
    boolean success = true;
    /**
     * Shared by both flows: the forgot-password send button overwrites it with the reset address.
     */
    String email;
    String password;
    int id;
    String name;
    /**
     * The "password" field of the login reply; it is used as the Firebase password and saved
     * through SQLDb2.
     */
    String auth;
    /**
     * Device identifier sent as "serial" with each login request.
     */
    String uid;
    Context mContext;
    View layout;
    private FirebaseAuth mFirebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newlogin);
        Screen.lockOrientation(this);
        //Instantiate mFirebaseAuth
        mFirebaseAuth = FirebaseAuth.getInstance();
        //Instantiate all things
        etEmail = (EditText) findViewById(R.id.etLoginEmail);
        etPassword = (EditText) findViewById(R.id.etLoginPass);
        bLogin = (Button) findViewById(R.id.bLoginUser);
        bForgot = (TextView) findViewById(R.id.bForgotPass);
        bSignUp = (TextView) findViewById(R.id.bSignUp);
        bInstructions = (TextView) findViewById(R.id.bInstructions);

        //Layout Inflater to display loading dialog
        mContext = getApplicationContext();
        inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.loading, null);
        // The builder takes the activity rather than mContext because a dialog needs an activity
        // window to show.
        builder = new AlertDialog.Builder(Login.this);
        builder.setView(layout);
        alert = builder.create();
        //Get UID on login

        uid = null;
        // Reads the ro.serialno system property by reflection; any exception leaves uid null, and
        // the check below then falls back to ANDROID_ID.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            uid = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception ignored) {
        }
        // SystemProperties.get returns an empty string for an unset property, so empty is treated
        // like null here.
        if (uid == null || uid.equals("")) {
            uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }


        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display the loading bar
                alert.show();
                //Set strings for POST
                email = etEmail.getText().toString();
                password = etPassword.getText().toString();

                // A new task each time, because an AsyncTask instance can execute only once.
                new ReadLogin().execute();
            }
        });
        //Forgot Password, new dialog
        bForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater forgotInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated fresh on every click, so etFEmail and bFSend always point at the views
                // of the newest dialog.
                final View forgotLayout = forgotInflater.inflate(R.layout.forgotpass, null);
                etFEmail = (EditText) forgotLayout.findViewById(R.id.etFPEmail);
                bFSend = (Button) forgotLayout.findViewById(R.id.bFPSend);
                AlertDialog.Builder forgotBuilder = new AlertDialog.Builder(Login.this);
                forgotBuilder.setView(forgotLayout);
                forgotBuilder.setTitle("Reset Password");
                bFSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        email = etFEmail.getText().toString();
                        // Only an empty field is rejected here; any other text is sent as it is.
                        if (email.equals("")) {
                            Toast.makeText(Login.this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
                        } else {
                            alert.show();
                            new ReadForgot().execute();
                        }
                    }
                });
                forgotBuilder.create();
                forgotBuilder.show();
            }
        });
        //Register link (from login)
        bSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Login.this, Register.class);
                Login.this.startActivity(myIntent);
                // Finishing removes Login from the back stack, so Back from Register does not
                // return here.
                finish();
            }
        });
        //instructions link
        bInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Login.this, Instructions.class);
                // No finish here, so Back from Instructions returns to the login screen.
                Login.this.startActivity(myIntent);
            }
        });
    }

    /**
     * Needs email and auth already filled in by ReadLogin; it sets the Firebase display name to
     * name before leaving for NewGCMActivity.
     */
    public void signIn() {
        mFirebaseAuth.signInWithEmailAndPassword(email, auth)
                .addOnCompleteListener(Login.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Any sign-in failure, not only an unknown account, leads to an attempt to
                        // create the account.
                        if (!task.isSuccessful()) {
                            register();
                        } else {
                            //Set display name
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();
                            user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Runs when the profile update completes, whether it succeeded
                                    // or not.
                                    Intent myIntent = new Intent(Login.this, NewGCMActivity.class);
                                    Login.this.startActivity(myIntent);
                                    finish();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Creates the Firebase account from email and auth. A failure only shows a toast and still
     * continues to NewGCMActivity.
     */
    public void register() {
        mFirebaseAuth.createUserWithEmailAndPassword(email, auth)
                .addOnCompleteListener(Login.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(Login.this, "Unable to register for chat", Toast.LENGTH_SHORT).show();
                            Intent myIntent = new Intent(Login.this, NewGCMActivity.class);
                            Login.this.startActivity(myIntent);
                            finish();
                        } else {
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build();
                            user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Intent myIntent = new Intent(Login.this, NewGCMActivity.class);
                                    Login.this.startActivity(myIntent);
                                    finish();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Runs the backend login off the UI thread and then, on the UI thread, chooses between the
     * retry dialog, sign-in or showing the server's message.
     */
    public class ReadLogin extends AsyncTask<String, Integer, String> {

        //Read Login

        @Override
        protected String doInBackground(String... arg0) {
            // Reset before every request so a Retry starts from success; any exception sets it to
            // false.
            success = true;
            try {
                Requests request = new Requests();
                Map myData = new HashMap();
                myData.put("email", email);
                myData.put("password", password);
                myData.put("serial", uid);
                response = request.object(URL, myData, Login.this);
                // If any of these four keys is missing, getString or getInt throws a
                // JSONException, and success ends up false.
                auth = response.getString("password");
                id = response.getInt("id");
                name = response.getString("character");
                message = response.getString("message");
            } catch (IOException e1) {
                e1.printStackTrace();
                success = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
                success = false;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }

        protected void onPostExecute(String unused) {
            if (success == false) {
                alert.cancel();
                AlertDialog.Builder autoAction = new AlertDialog.Builder(Login.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        // Retry reuses the email and password stored in the fields; it does not
                        // read the text boxes again.
                        new ReadLogin().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the login activity itself, not just the dialog.
                        finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            } else if (message.equals("Logged In!")) {
                alert.cancel();
                Toast.makeText(Login.this, "Welcome " + name, Toast.LENGTH_SHORT).show();
                // The credential and id are stored before signIn starts, so they are saved even if
                // the Firebase steps fail.
                SQLDb2 db = new SQLDb2(Login.this);
                db.open();
                db.createEntry(auth, id);
                db.close();
                signIn();
            } else {
                alert.cancel();
                Toast.makeText(Login.this, message, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Posts the reset address off the UI thread, then reports the result and closes Login if the
     * email went out.
     */
    public class ReadForgot extends AsyncTask<String, Integer, String> {

        //Request a password reset email

        @Override
        protected String doInBackground(String... arg0) {
            success = true;
            try {
                Requests request = new Requests();
                Map myData = new HashMap();
                myData.put("email", email);
                response = request.object(URLReset, myData, Login.this);
                message = response.getString("message");
            } catch (IOException e1) {
                e1.printStackTrace();
                success = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
                success = false;
            } catch (Exception e) {
                success = false;
            }
            return null;
        }


        protected void onPostExecute(String unused) {
            // Unlike ReadLogin, it cancels the loading dialog once, before choosing a branch.
            alert.cancel();
            if (success == false) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(Login.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        // Retry sends the address that was last stored in email again.
                        new ReadForgot().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            } else if (message.equals("Email sent!")) {
                Toast.makeText(Login.this, "An email has been sent to " + email + " with reset instructions.", Toast.LENGTH_LONG).show();
                // After a successful reset request the activity closes, and the long toast stays
                // on screen.
                finish();
            } else {
                Toast.makeText(Login.this, message, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
