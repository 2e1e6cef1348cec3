/* Stand-in for Google Sign-In (stubs/): the signed-in account. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * The ID token is whatever the picker gave; Google's stays null without requestIdToken.
 */
public class GoogleSignInAccount {

    private final String idToken;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String idToken, String displayName, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
