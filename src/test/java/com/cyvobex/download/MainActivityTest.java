/*
 * Builds MainActivity from a launcher MAIN intent under Robolectric and drains the main looper. It
 * then checks, through the AppContext singleton, the start-up state: the activity is registered,
 * and its web view carries the JavaScript interface named by R.string.clientFace. It also checks
 * that no toast appeared, a Wi-Fi state receiver exists, and the engine, managers and version code
 * are set.
 */
package com.cyvobex.download;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** S1: the launcher start sets up the page, its bridge, the bound service, the receiver and the engines. */
    @Test
    public void appStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Work posted to the main looper during setup runs only when the looper is idled, so this
        // must come before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        AppContext app = AppContext.getInstance();
        assertSame(a, app.getWebActivity());
        assertSame(app.xlInterface, shadowOf((WebView) app.getWebView().getView()).getJavascriptInterface(a.getString(R.string.clientFace)));
        assertNotNull(app.getXl());
        // ShadowToast keeps the latest toast shown, so null here means start-up showed no toast at
        // all.
        assertNull("init answered 9000", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
        assertNotNull(MainActivity.rustAdblockEngine);
        assertNotNull(app.getLeboManager());
        assertTrue(MainActivity.getAppVersionCode(a) > 0);
    }
}
