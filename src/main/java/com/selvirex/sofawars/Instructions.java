/*
 * Shows the static how-to-play layout; Login stays open beneath it, so leaving returns there.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.os.Bundle;

/**
 * How to play, opened from Login.
 */
public class Instructions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
    }

}
