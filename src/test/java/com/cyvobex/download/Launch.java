package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): plays the host's part. It starts the application and MainActivity, or,
 * given -Duri=... (and -Dtype=... for a file), sends a VIEW intent to the activity that the manifest names for it; it starts each
 * activity that the app starts, runs the main looper for a few seconds, then prints what the screen
 * shows and saves target/screen.png. The app's server is the stand-in AppServer, unless -Dapp.webBridge
 * names another. Kept out of the test run (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private Activity top;
    private ActivityController<? extends Activity> topController;

    /** Starts the server stand-in (subtitles from -Dsubtitles) and points the app's settings at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("app.webBridge") != null) return;
        AppServer server = AppServer.start(new File(System.getProperty("subtitles", "src/test/resources/subtitles")));
        System.setProperty("app.webBridge", server.webBridge());
        System.setProperty("app.subtitleUrl", server.subtitleUrl());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("uri", "");
        Intent first = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), System.getProperty("type"));
        first.setPackage(app.getPackageName());
        System.out.println("server: " + AppContext.getInstance().mAppConfig.webBridge);
        start(first);
        for (int i = 0; i < Integer.getInteger("seconds", 4) * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
        }
        System.out.println("activity: " + (top == null ? "none" : top.getClass().getName()));
        if (top == null) return;
        View root = top.getWindow().getDecorView();
        printTexts(root);
        for (String js : JsLog.SENT) System.out.println("js: " + js);
        for (android.widget.Toast t : shadowOf(app).getShownToasts())
            System.out.println("toast: " + (ShadowToast.getTextOfLatestToast() != null && t == ShadowToast.getLatestToast()
                    ? ShadowToast.getTextOfLatestToast() : textOf(t.getView())));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen: target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        System.out.println("start: " + type.getSimpleName() + " " + intent.toUri(0));
        if (top != null && top.getClass() == type && !top.isFinishing()) {
            topController.newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup().visible();
        if (!c.get().isFinishing()) {
            top = c.get();
            topController = c;
        }
    }

    private static String textOf(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString().trim();
    }

    private static void collect(View v, StringBuilder s) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
    }

    private static void printTexts(View root) {
        String t = textOf(root);
        if (!t.isEmpty()) System.out.println("texts: " + t);
    }
}
