/*
 * Shared date formats in the device's default locale: a digits-and-underscore pattern for file
 * names and a readable one for display.
 */
package com.eltevio.radio.mobile.android.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DateFormats {
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss", Locale.getDefault());
}
