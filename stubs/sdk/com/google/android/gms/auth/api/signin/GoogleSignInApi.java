/*
 * Stand-in for Google Sign-In (stubs/). No account picker exists here: the sign-in Intent is for
 * whoever plays the picker, and the account comes back in the extras of the result Intent
 * (EXTRA_EMAIL, EXTRA_DISPLAY_NAME, EXTRA_ID_TOKEN, EXTRA_PHOTO_URL). The account last signed in
 * is kept for silent sign-in until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private static GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds when the picker's answer holds an email. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null);
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_EMAIL),
                photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(lastAccount);
    }

    /** Done at once: the account last signed in, or a failure when there is none. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(lastAccount));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastAccount = null;
        return new PendingResult<>(new Status());
    }
}
