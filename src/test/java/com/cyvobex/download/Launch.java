package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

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
 * given -Duri=... (and -Dtype=... for a file; -Dshare=FILE sends FILE as a content:// Uri), sends a VIEW
 * intent to the activity that the manifest names for it; it starts each activity that the app starts,
 * hands a finished activity's result to the one below, answers the app's picks with -Dpick=FILE and
 * its permission requests as allowed for those that -Dgrant names (CAMERA,...), runs the main looper
 * for a few seconds, taps the views that -Dclicks names, each followed by that wait, then prints what
 * the screen shows and saves target/screen.png. The app's server is the stand-in AppServer, unless
 * -Dapp.webBridge names another. Kept out of the test run (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();

    /** Starts the server stand-in (subtitles from -Dsubtitles) and points the app's settings at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("app.webBridge") != null) return;
        AppServer server = AppServer.start(new File(System.getProperty("subtitles", "src/test/resources/subtitles")));
        System.setProperty("app.webBridge", server.webBridge());
        System.setProperty("app.subtitleUrl", server.subtitleUrl());
        System.setProperty("app.dlnaHelp", server.dlnaHelp());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : System.getProperty("grant", "").split(","))
            if (!permission.isEmpty()) shadowOf(app).grantPermissions("android.permission." + permission);
        String uri = System.getProperty("uri", "");
        if (System.getProperty("share") != null) {
            File copy = new File(app.getExternalFilesDir(null), new File(System.getProperty("share")).getName());
            Files.copy(Paths.get(System.getProperty("share")), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", copy).toString();
        }
        Intent first = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), System.getProperty("type"));
        first.setPackage(app.getPackageName());
        System.out.println("server: " + AppContext.getInstance().mAppConfig.webBridge);
        start(first);
        runFor(app);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            click(click);
            runFor(app);
        }
        Activity top = top();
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

    private Activity top() {
        return shown.isEmpty() ? null : shown.peek().get();
    }

    /** Runs the main looper for -Dseconds, starting what the app starts and closing what finishes. */
    private void runFor(Application app) throws Exception {
        for (int i = 0; i < Integer.getInteger("seconds", 4) * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
            while (top() != null && top().isFinishing()) {
                Activity done = shown.pop().get();
                if (top() != null && shadowOf(done).getResultIntent() != null)
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    /** Taps the view with that id name in the front activity or dialog; "list:N" taps row N of a list. */
    private void click(String click) {
        String[] name = click.split(":");
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name[0], "id", app.getPackageName());
        View v = top() == null ? null : top().findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
        System.out.println("click: " + click + (v == null || !v.isShown() ? " (not on screen)" : ""));
        if (v == null || !v.isShown()) return;
        if (v instanceof AdapterView) ((AdapterView<?>) v).performItemClick(null, Integer.parseInt(name[1]), 0);
        else v.performClick();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            String pick = System.getProperty("pick");
            boolean picking = Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction());
            System.out.println((pick != null && picking && top() != null ? "picked " + pick + " for: " : "started outside the app: ") + intent);
            if (pick != null && picking && top() != null)
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pick))));
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        System.out.println("start: " + type.getSimpleName() + " " + intent.toUri(0));
        if (top() != null && top().getClass() == type && !top().isFinishing()) {
            shown.peek().newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup().visible();
        if (!c.get().isFinishing()) shown.push(c);
    }

    private static String textOf(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString().trim();
    }

    private static void collect(View v, StringBuilder s) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append(' ');
        if (v instanceof WebView && ((WebView) v).getUrl() != null) s.append("[page ").append(((WebView) v).getUrl()).append("] ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
    }

    private static void printTexts(View root) {
        String t = textOf(root);
        if (!t.isEmpty()) System.out.println("texts: " + t);
    }
}
