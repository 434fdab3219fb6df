/*
 * Starts the given activity class with FLAG_ACTIVITY_CLEAR_TOP, so any activities above an
 * existing instance in the task are finished.
 */
package com.eltevio.radio.mobile.android.util;

import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {

    public static void launch(Context context, Class<?> klass) {
        Intent intent = new Intent(context, klass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
