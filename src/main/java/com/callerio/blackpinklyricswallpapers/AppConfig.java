/*
 * Static helpers: a wallpaper switch that always returns false, an ACTION_SEND intent that shares
 * the app name plus a text built from the package name, and an email intent that is started at
 * once.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * App-wide settings and the intents that share the app and write an email.
 */
public class AppConfig {
    public static boolean isWallpaperDisabled() {
        return false;
    }

    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, context.getPackageName()));
        return intent;
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The recipient
        // goes in EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
