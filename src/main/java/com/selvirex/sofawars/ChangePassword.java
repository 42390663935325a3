/*
 * Lets the user set a new password after checking that the two entries match and use only
 * printable ASCII. The password is posted with the stored id and auth, and a loading dialog shows
 * from the click until the reply. When the server replies exactly "Password Changed!", the
 * returned newpass is written to the local database and then set as the Firebase account password.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity {

	EditText etPass,etRepeat;
	Button bChange;
	int id;
	String password,auth,message,repeat,newpass;
	String URL = "https://www.game-api.example/changepassword.php";
	boolean success = true;
	Context mContext;
	LayoutInflater inflater;
	AlertDialog.Builder builder;
	AlertDialog alert;
	View layout;
	
	/**
	 * A null string returns false and an empty string returns true, because the loop never runs.
	 */
	public static boolean isAsciiPrintable(String str) {
	    if (str == null) {
	        return false;
	    }
	    int sz = str.length();
	    for (int i = 0; i < sz; i++) {
	        if (isAsciiPrintable(str.charAt(i)) == false) {
	            return false;
	        }
	    }
	    return true;
	}

	public static boolean isAsciiPrintable(char ch) {
	    // Accepts codes 32 (space) through 126 (tilde), so tabs, newlines and non-ASCII characters
	    // such as 'é' (233) are rejected.
	    return ch >= 32 && ch < 127;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepassword);
		
		etPass = (EditText)findViewById(R.id.etChangePwd);
		etRepeat = (EditText)findViewById(R.id.etChangePwdRepeat);
		bChange = (Button)findViewById(R.id.bChangePassword);	
		
		SQLDb2 db = new SQLDb2(this);
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		// The loading layout is inflated from the application context, but the dialog is built on
		// the activity.
		mContext = getApplicationContext();
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		
		alert = builder.create();
		
		bChange.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				// The dialog is shown before validation, so each rejecting branch must cancel it.
				alert.show();
				password = etPass.getText().toString();
				boolean passstandard = isAsciiPrintable(password);
				repeat = etRepeat.getText().toString();
				if(!passstandard)
				{
					alert.cancel();
					Toast.makeText(ChangePassword.this, "Non standard characters in password!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(!password.equals(repeat))
					{
						alert.cancel();
						Toast.makeText(ChangePassword.this, "Passwords must match!", Toast.LENGTH_SHORT).show();
					}
					else
						new ReadChange().execute();
				}
			}

		});
	}
	
	public class ReadChange extends AsyncTask<String, Integer, String>
	 {
		@Override
		protected String doInBackground(String... params) 
		{	
			// The flag is reset before each request, so a retry starts out hopeful.
			success = true;
			try 
			{
				Requests request = new Requests();
				
				 Map<String, Object> postParameters = new HashMap<String, Object>();

			     postParameters.put("id",String.valueOf(id));
				 postParameters.put("auth",auth);
				 postParameters.put("password",password);
						
				 JSONObject response = request.object(URL, postParameters,ChangePassword.this);	
					
				 message = response.getString("message");
				 newpass = response.getString("newpass");

			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				success = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// The loading dialog is dismissed before either outcome is shown.
			alert.cancel();
			
			if(!success)
			{				
				AlertDialog.Builder autoAction = new AlertDialog.Builder(ChangePassword.this);
				autoAction.setTitle("An error occurred!");	
				autoAction.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								alert.show();
								new ReadChange().execute();
							}
						});
				autoAction.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							// Cancel only closes the error dialog, and the user stays on this
							// screen.
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						});
				autoAction.create();
				autoAction.show();
			}
			
			else
			{
				Toast.makeText(ChangePassword.this, message, Toast.LENGTH_SHORT).show();
				// Only this exact text counts as success; for any other message the toast shows
				// and the screen stays open.
				if("Password Changed!".equals(message))
				{
					SQLDb2 db = new SQLDb2(ChangePassword.this);
					db.open();
					// The server's newpass replaces the stored entry in row 1, the same row that
					// the auth and id were read from.
					db.updateEntry(1, newpass, id);
					db.close();
					// The chat account's password is the auth: sign in with the old one, then
					// change it to the new one. The listener is not tied to this finishing screen.
					String email = getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
							Context.MODE_PRIVATE).getString("Email", null);
					FirebaseAuth.getInstance().signInWithEmailAndPassword(email, auth)
							.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
								@Override
								public void onComplete(@NonNull Task<AuthResult> task) {
									if (task.isSuccessful())
										FirebaseAuth.getInstance().getCurrentUser().updatePassword(newpass);
								}
							});
					finish();
				}
			}
	    }
	 }
}
