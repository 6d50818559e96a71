package ru.selnevia.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the account authenticator to the system.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once per service instance, before any bind can reach onBind.
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system talks to the authenticator only through this binder.
        return mAuthenticator.getIBinder();
    }
}
