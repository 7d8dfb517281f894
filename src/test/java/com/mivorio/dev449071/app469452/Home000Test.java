/*
 * Checks the home screen Home000. It must be the launcher entry and first in activity_000_classes,
 * its buttons must carry the module titles and open the modules, and its store button must prefer
 * an app for market links and fall back to the web store link. The last test checks that Glide
 * uses the app's decode format.
 */
package com.mivorio.dev449071.app469452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class Home000Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives a VIEW handler to only the listed schemes, with activity checks on so that an
     * unhandled link cannot start. It then taps the store button on a fresh Home000 and returns
     * whatever activity that started.
     */
    private Intent openStoreLink(String... schemesWithApp) {
        shadowOf(app).checkActivities(true);
        for (String scheme : schemesWithApp) {
            ComponentName c = new ComponentName("app." + scheme, "app.Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
        Home000 home = Robolectric.setupActivity(Home000.class);
        home.findViewById(R.id.Market56581).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void listsAndOpensEachModule() {
        // The launch intent that the package manager reports must resolve to Home000.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home000.class.getName(), launch.getComponent().getClassName());
        assertEquals(Home000.class.getName(), app.getResources().getStringArray(R.array.activity_000_classes)[0]);
        // The screen is built from the launch intent, so it starts as the launcher would start it.
        Home000 home = Robolectric.buildActivity(Home000.class, launch).setup().get();
        assertEquals(app.getString(R.string.Custompage251334_activity_title),
                ((Button) home.findViewById(R.id.Custompage251334)).getText().toString());
        assertEquals(app.getString(R.string.Market56581_title),
                ((Button) home.findViewById(R.id.Market56581)).getText().toString());
        home.findViewById(R.id.Custompage251334).performClick();
        assertEquals(Custompage251334.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensTheStoreApp() {
        // With both market and http handled, the market link is the one used.
        Intent store = openStoreLink("market", "http");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mivorio.dev449071.app469452", store.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebStore() {
        // Without a market handler the button falls back to the http link, with the same package
        // id after details?id=.
        Intent web = openStoreLink("http");
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev449071.app469452", web.getDataString());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        // decodeFormat is private in Glide, so reflection reads it from the singleton.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
        // If the default were ARGB_8888 as well, the first assertion would pass with no
        // configuration at all, so this guards it.
        assertTrue(DecodeFormat.DEFAULT != DecodeFormat.PREFER_ARGB_8888);
    }
}
