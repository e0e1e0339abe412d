/*
 * Stand-in for Google's OAuth token call of Play services, which no registry serves in the code's
 * era: it asks the device's account manager for the Google account's token, so the authenticator
 * on the device (Robolectric's account manager in a run) gives it.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        try {
            String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
            if (token == null) {
                throw new IOException("no token for " + accountName);
            }
            return token;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new IOException(e);
        }
    }
}
