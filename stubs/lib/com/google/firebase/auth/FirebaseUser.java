// Stand-in for Firebase Authentication's FirebaseUser: one account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    String password;
    private String displayName;

    FirebaseUser(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return new Task<>(null, null);
    }

    /**
     * Applied at once, without Firebase's recent-sign-in check or server call.
     */
    public Task<Void> updatePassword(String password) {
        this.password = password;
        return new Task<>(null, null);
    }
}
