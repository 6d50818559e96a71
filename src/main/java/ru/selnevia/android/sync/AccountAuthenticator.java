/*
 * Plugs the app's account type into the system AccountManager. Adding an account returns an intent
 * that opens the settings screen. The token label is null, and every other operation throws
 * UnsupportedOperationException.
 */
package ru.selnevia.android.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.selnevia.android.ui.screens.settings.SettingsActivity;

/**
 * Authenticator for the app's account type. Accounts are created by SelneviaAccountManager.save
 * (addAccountExplicitly), which needs an authenticator of this type; no auth tokens are used.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept only to build the settings Intent in addAccount.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * "Add account" from the system settings opens the app's settings, where the LMS is entered.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // A result with KEY_INTENT makes AccountManager start that activity instead of adding an
        // account here. The response object is not used, so the screen reports nothing back to the
        // caller.
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, SettingsActivity.class));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // This and the other unsupported operations throw; a caller must not rely on them.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No token types exist, so there is no label.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        throw new UnsupportedOperationException();
    }
}
