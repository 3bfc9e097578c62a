package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veltato.APlayerAndroid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for the player tests: the main screen, the player started the way the app
 * starts it (BaseTool.aplayer), a clip to play, and looks at what the screen and engine show.
 */
final class PlayerHost {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ActivityController<AplayerActivity> controller;
    AplayerActivity a;

    /**
     * A minimal MP4 (ftyp, moov with mvhd and a 640x360 h264 track, mdat) of the given length; each
     * extra track is "handler:language:name", e.g. "soun:eng:Stereo" or "sbtl:chi:Chinese".
     */
    File clip(String name, int ms, String... tracks) throws IOException {
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.write(full("mvhd", ints(0, 0, 1000, ms), new byte[80]));
        moov.write(trak("vide:und:", ms, 640, 360));
        for (String t : tracks) moov.write(trak(t, ms, 0, 0));
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(box("ftyp", "isom".getBytes(), ints(1), "isom".getBytes()));
            o.write(box("moov", moov.toByteArray()));
            o.write(box("mdat", new byte[200000]));
        }
        return f;
    }

    private static byte[] trak(String spec, int ms, int w, int h) {
        String[] t = spec.split(":", 3);
        int lang = (t[1].charAt(0) - 0x60) << 10 | (t[1].charAt(1) - 0x60) << 5 | (t[1].charAt(2) - 0x60);
        byte[] tkhd = full("tkhd", ints(0, 0, 1, 0, ms), new byte[52], ints(w << 16, h << 16));
        byte[] mdhd = full("mdhd", ints(0, 0, 25, ms / 40, lang << 16));
        byte[] hdlr = full("hdlr", new byte[4], t[0].getBytes(), new byte[12], (t[2] + "\0").getBytes());
        byte[] stsd = full("stsd", ints(1), box(t[0].equals("vide") ? "avc1" : "mp4a", new byte[78]));
        byte[] stts = full("stts", ints(1, ms / 40, 1));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", box("stbl", stsd, stts))));
    }

    /** Runs the app's call that starts the player, then starts the activity it asked for. */
    AplayerActivity play(Runnable startCall) {
        startCall.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(AplayerActivity.class, intent).setup();
        a = controller.get();
        return a;
    }

    AplayerActivity playFile(File f) {
        play(() -> BaseTool.aplayer(f.getName(), f.getPath(), null));
        waitFor(() -> engine().getState() == 4);
        return a;
    }

    /** Lets the engine's threads and the main looper run until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep(10);
            idle(0);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    APlayerAndroid engine() {
        try {
            Field f = AplayerActivity.class.getDeclaredField("aPlayer");
            f.setAccessible(true);
            return (APlayerAndroid) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a control and lets the page answer (a gate's check) and the toasts show. */
    void click(int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    /** One finger: down at (x0, y0), moved to (x1, y1), up; the deferred commit runs too. */
    void drag(float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x1, y1, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static byte[] ints(int... v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            for (int i : v) d.writeInt(i);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        byte[] body = b.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ints(8 + body.length), 0, 4);
        out.write(type.getBytes(), 0, 4);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] full(String type, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = new byte[4];
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }
}
