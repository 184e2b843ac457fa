/*
 * Static helpers for links: recognising the app's own scheme and the schemes kept in the WebView,
 * decoding a link for display, shortening a display URL, and normalising tel: links for the
 * dialer.
 */
package com.mivorio.dev842139.app1022815;

import android.net.Uri;

/**
 * Checks and display forms of the links a page meets.
 */
public final class UriChecks {
    private UriChecks() {
    }

    /** True for a link to one of the app's own pages: mivorio://PageClass[/page]. */
    public static boolean isMivorioUri(Uri uri) {
        // Only the scheme is looked at, and it is compared case-sensitively.
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a user reads it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL without its http(s) scheme and trailing slash. */
    public static String formatDisplayUrl(String displayUrl) {
        String url = displayUrl.replaceFirst("^(?i)https?://", "");
        // Only one trailing slash is dropped: "host//" gives "host/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A tel: link as the dialer takes it: tel://123 and tel:123 both give tel:123. */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** True for the links that stay in the WebView even when others go to outside apps. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A link with no scheme, where getScheme() is null, gives false.
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme);
    }
}
