/*
 * Chooses the next activity from the stored login, after calling Pushy.listen, and closes itself.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.pushy.sdk.Pushy;

public class FirstLoad extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pushy.listen(this);
        SQLDb2 db = new SQLDb2(this);
        db.open();
        try {
            // A non-null auth makes equals(null) false and leads to CheckHQ; a null auth throws
            // here, as does a failing lookup, and the catch sends the user to Login.
            if (!db.getAuth(1).equals(null)) {
                db.close();
                Intent intent = new Intent(FirstLoad.this, CheckHQ.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            db.close();
            Intent intent = new Intent(FirstLoad.this, Login.class);
            startActivity(intent);
            finish();
        }
    }

}
