package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user as a toast; run it on the main thread.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorNotifier(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
