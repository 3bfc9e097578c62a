package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.servertransaction.ClientService;
import android.content.ComponentName;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it creates the download service the way Android
 * would, so that binding to it hands its binder over, and it starts each test like a fresh process:
 * the file provider's static cache forgets the previous test's storage folders. Robolectric uses this
 * class in place of AppContext (Test + the application's name).
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        super.onCreate();
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ClientService.class), service.onBind(null));
    }
}
