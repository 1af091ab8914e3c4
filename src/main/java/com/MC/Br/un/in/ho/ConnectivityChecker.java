package com.MC.Br.un.in.ho;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. isConnected takes no context, so the
 * application context is handed over once, by AudioCacheService.onCreate.
 */
public class ConnectivityChecker {

    private static Context appContext;

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * False until a context has been handed over.
     */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
