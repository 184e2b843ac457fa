/*
 * Static helpers that start or build intents from page links: app pages by simple class name,
 * outside URLs, and SMS composition.
 */
package com.mivorio.dev842139.app1022815;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts the activities that the links of a page lead to.
 */
public final class IntentHelper {
    public static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app1022815.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens mivorio://PageClass[/page]: starts the app's activity PageClass with the path in the
     * NAVIGATION_PAGE extra. False when the app has no such activity.
     */
    public static boolean openMivorioUri(Context context, Uri uri) {
        ComponentName page = new ComponentName(context, context.getPackageName() + "." + uri.getHost());
        try {
            // The manifest lookup only tells whether the activity exists; the info it returns is
            // unused.
            context.getPackageManager().getActivityInfo(page, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(page);
        // The path keeps its leading slash, so the example above sends "/bar". A bare host sends
        // no extra.
        String path = uri.getPath();
        if (path != null && !path.equals("")) {
            intent.putExtra(NAVIGATION_PAGE, path);
        }
        context.startActivity(intent);
        return true;
    }

    /** Views the URL in an outside app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A messaging intent for an sms: or smsto: link (sms:123?body=Hi): the number under the
     * link's own scheme, the text from its body parameter.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The split is at the first ? only. For "sms:%2B123?body=Hi%20there" the parts are
        // "%2B123" and "body=Hi%20there". The number is decoded to "+123" before fromParts encodes
        // it again, and the body parses to "Hi there".
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            String body = Uri.parse("?" + parts[1]).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
