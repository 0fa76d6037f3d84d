/*
 * Opens the store page named by a string-resource sublink, choosing the Amazon store, an
 * alternative store or Google Play from StoreLauncher checks, and passing an app-scheme link and a
 * web URL to StoreLauncher.openLink.
 */
package com.garbenor.kicau_burung_kutilang;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1588691533_3614ad1752 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1588691533_3614ad1752_sublink);

        if (StoreLauncher.isAmazonStore()) {
            String id = StoreLauncher.getAppId(sublink);
            // An empty id opens nothing and shows a toast instead.
            if(id.length() > 0) {
                StoreLauncher.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(StoreLauncher.isAlternativeStore()) {
            String storeUrl = StoreLauncher.getAlternativeStoreUrl(context, sublink);
            if(storeUrl != null && !storeUrl.equals(""))
                StoreLauncher.openLink(context, storeUrl, storeUrl);
        } else {
            String pre = "http://play.google.com/store/";
            if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
                pre += "apps/";
            else if(sublink.startsWith("dev?"))
                pre = "https://play.google.com/store/apps/";
            StoreLauncher.openLink(context, "market://" + sublink, pre + sublink);
        }

    }
}
