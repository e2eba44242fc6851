package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Links a WebView hands to other apps: intent: URIs, Play-store web links and the browser.
 */
public final class ExternalLinks {

    private ExternalLinks() {
    }

    /**
     * True for intent: URIs and Play-store app links (play.google.com/store/apps/details?id=...).
     */
    public static boolean isSpecialLink(String url) {
        return url.startsWith("intent:") || getPlayStoreId(url) != null;
    }

    /**
     * Starts the link's app (a Play-store link as market://details?id=...). False when nothing
     * could be started, so the caller can go on with the URL.
     */
    public static boolean handleSpecialLink(Activity activity, String url) {
        try {
            Intent intent;
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                String id = getPlayStoreId(url);
                if (id == null) {
                    return false;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Uri.encode(id)));
            }
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in a browser. ActivityNotFoundException reaches the caller.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    private static String getPlayStoreId(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (("http".equals(scheme) || "https".equals(scheme))
                && "play.google.com".equals(uri.getHost())
                && "/store/apps/details".equals(uri.getPath())) {
            String id = uri.getQueryParameter("id");
            return id != null && id.length() > 0 ? id : null;
        }
        return null;
    }
}
