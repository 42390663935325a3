// Stand-in for Firebase Authentication's FirebaseAuth: email/password accounts kept in memory for
// the life of the JVM, one current user, auth-state listeners called on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, FirebaseUser> ACCOUNTS = new HashMap<>();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // An empty or null email or password gets here, where the real method throws
        // IllegalArgumentException first.
        FirebaseUser user = ACCOUNTS.get(email);
        if (user == null) {
            // Failures are plain Exceptions, not the FirebaseAuthException subclasses the real
            // service reports.
            return new Task<>(null, new Exception("There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            return new Task<>(null, new Exception("The password is invalid."));
        }
        setCurrentUser(user);
        return new Task<>(null, null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // The email's form is never checked, whereas the real service rejects a badly formatted
        // address.
        if (ACCOUNTS.containsKey(email)) {
            return new Task<>(null, new Exception("The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return new Task<>(null, new Exception("Password should be at least 6 characters."));
        }
        FirebaseUser user = new FirebaseUser(password);
        ACCOUNTS.put(email, user);
        setCurrentUser(user);
        return new Task<>(null, null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        if (user != currentUser) {
            currentUser = user;
            for (AuthStateListener listener : listeners) {
                notifyListener(listener);
            }
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
