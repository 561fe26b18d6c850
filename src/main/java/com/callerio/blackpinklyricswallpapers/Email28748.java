/*
 * Sends an email through AppConfig.sendEmail, with the address, subject and body read from string
 * resources under the application context.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.content.res.Resources;

public class Email28748 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        AppConfig.sendEmail(context, resources.getString(R.string.Email28748_address),
                resources.getString(R.string.Email28748_subject),
                resources.getString(R.string.Email28748_text));
    }
}
