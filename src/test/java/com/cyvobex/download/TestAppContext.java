package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.servertransaction.ClientService;
import android.content.ComponentName;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: it creates the download service the way Android
 * would, so that binding to it hands its binder over. Robolectric uses this class in place of
 * AppContext (Test + the application's name).
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        super.onCreate();
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ClientService.class), service.onBind(null));
    }
}
