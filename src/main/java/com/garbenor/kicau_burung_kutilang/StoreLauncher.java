package com.garbenor.kicau_burung_kutilang;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens app store links.
 */
final class StoreLauncher {
    // URL prefix of the alternative store this build is published in; empty for Google Play.
    static String alternativeStoreUrl = "";

    private StoreLauncher() {
    }

    static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isAlternativeStore() {
        return alternativeStoreUrl.length() > 0;
    }

    /**
     * @return the alternative store's page of the sublink's app, or "" when the sublink names none
     */
    static String getAlternativeStoreUrl(Context context, String sublink) {
        String id = getAppId(sublink);
        return (id.length() > 0) ? alternativeStoreUrl + id : "";
    }

    /**
     * @return the id= value of a sublink such as "details?id=com.example", or ""
     */
    static String getAppId(String sublink) {
        int query = sublink.indexOf('?');
        for (String parameter : sublink.substring(query + 1).split("&")) {
            if (parameter.startsWith("id="))
                return parameter.substring(3);
        }
        return "";
    }

    /**
     * Views the uri, or the web URL when no app takes the uri, or else shows a short toast.
     */
    static void openLink(Context context, String uri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            }
            catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
