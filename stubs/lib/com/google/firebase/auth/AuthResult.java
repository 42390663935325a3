// Stand-in for Firebase Authentication's AuthResult, the result type of the sign-in tasks.
package com.google.firebase.auth;

public interface AuthResult {
}
