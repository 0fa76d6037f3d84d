/*
 * Taps the start screen's third grid cell and checks which store link it opens. By default that is
 * the market link. When only a browser resolves, it is the Play web page. On Amazon devices it is
 * an Amazon appstore link, and a configured alternative URL overrides all of these. When nothing
 * can be opened, a short toast appears instead of an activity. getAppId is also tested directly on
 * query strings.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String ID = "com.garbenor.kicau_burung_kutilang";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // alternativeStoreUrl is static, so it is reset after each test; otherwise it would
        // redirect every later tap.
        StoreLauncher.alternativeStoreUrl = "";
    }

    // Taps the start screen's store cell and returns the link it viewed.
    private String tapStoreCell() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((RecyclerView) activity.findViewById(R.id.grid)).getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // null when no activity was started, as in the toast cases.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
    }

    @Test
    public void googlePlayOpensTheMarketLink() {
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + ID, tapStoreCell());
    }

    @Test
    public void googlePlayFallsBackToTheWebThenToAToast() {
        // With activity checking on, an intent that nothing resolves fails to start, so the market
        // link falls through to the web link the browser handles.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=" + ID;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view(web), browser);
        assertEquals(Intent.ACTION_VIEW + " " + web, tapStoreCell());

        // With the browser gone as well, neither link resolves and the tap only shows a toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(view(web), "browser");
        assertNull(tapStoreCell());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensTheAppIdOrToastsWithoutOne() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(Intent.ACTION_VIEW + " amzn://apps/" + ID, tapStoreCell());

        // Its resources return a sublink with no id parameter, so the app id comes out empty;
        // getApplicationContext returns this wrapper so that the override stays in use.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources res = app.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1588691533_3614ad1752_sublink ? "store/apps" : super.getString(id);
                    }
                };
            }
        };
        new Googleplay_1588691533_3614ad1752().runIntent(noId);
        // The wrapper delegates to app, so app's shadow records any start made through it.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertEquals(android.widget.Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void alternativeStoreOpensItsUrl() {
        StoreLauncher.alternativeStoreUrl = "https://store.example/app/";
        assertEquals(Intent.ACTION_VIEW + " https://store.example/app/" + ID, tapStoreCell());
    }

    @Test
    public void appIdIsTheIdParameterOfTheSublink() {
        // Takes the value of the id parameter wherever it sits in the query; a query with no id
        // parameter gives the empty string.
        assertEquals(ID, StoreLauncher.getAppId("details?id=" + ID + "&hl=en"));
        assertEquals("42", StoreLauncher.getAppId("dev?hl=en&id=42"));
        assertEquals("", StoreLauncher.getAppId("developer?name=Garbenor"));
    }
}
