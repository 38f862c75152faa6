/*
 * Converts an HTML string to a SpannableString using legacy-mode Html.fromHtml, giving styled text
 * whose spans can still be changed.
 */
package com.meldelix.messaging.notifications;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

public class RichTextUtils {
  public static SpannableString fromHtml(String html) {
    Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

    return new SpannableString(spanned);
  }
}
