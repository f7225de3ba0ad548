// The program's start on the stand-in device (Robolectric stands in for Android): starts the
// stand-in servers, launches the launcher activity, follows every activity it starts as Android
// would, and prints each screen's visible text and writes a PNG of it under target/start/.
// App storage is kept in target/device/ between runs (-Dstart.fresh=true clears it).
// Run: mvn -q test -Dtest=ProgramStart
// From the home-screen widget instead, picking FOLDER when the setup screen asks for the game
// folder: add -Dstart.widget=FOLDER
package me.obtebex.zh.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import me.obtebex.zh.NexusTransparentLaunchWidget;
import me.obtebex.zh.R;
import me.obtebex.zh.telemetry.core.GxSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ProgramStart {
    private static final File OUT = new File("target/start");
    private static final File DEVICE = new File("target/device");
    /** The stand-in device plays a video for this long. */
    private static final int VIDEO_MS = 3000;
    /** Simulated time a screen may hold before the run stops following. */
    private static final long SCREEN_LIMIT_MS = 10 * 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String gameFolder = System.getProperty("start.widget");
    private int screens;
    private long launchedAt;

    @Test
    public void start() throws Exception {
        // The crash handler chains to the one it finds; without one it would end this JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        if (Boolean.getBoolean("start.fresh")) delete(DEVICE.toPath());
        restore();
        deviceOnline();
        // The device's storage has room.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Frames come at the display's pace, and the stand-in engine sits at its main menu.
        ShadowChoreographer.setPaused(true);
        EngineNatives.mainMenu = true;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 100));
        delete(OUT.toPath());
        OUT.mkdirs();
        Collector collector = Collector.start(new File("target/collector"));
        List<AutoCloseable> servers = servers();
        servers.add(collector::stop);
        try {
            Intent next = gameFolder != null ? tapWidget()
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> current = null;
            while (next != null) {
                ActivityController<? extends Activity> started = launch(next);
                if (current != null) leave(current);
                current = started;
                next = follow(current.get());
            }
            if (current != null) {
                System.out.println("[start] the last screen is left by the user");
                current.get().finish();
                leave(current);
            }
            awaitUploads();
            for (Collector.Record r : collector.records()) {
                System.out.println("[start] the collector keeps session " + r.sessionId);
            }
        } finally {
            for (AutoCloseable s : servers) s.close();
            // On a device the process lives on after its last screen: the session record's
            // closing write lands before the storage is kept.
            GxSession.get().flushBlocking(5_000);
            save();
        }
    }

    /** Lets the telemetry uploads that the run started finish (at most 30 s). */
    private static void awaitUploads() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("gxtel-upload") && t.isAlive();
            }
            if (!busy) return;
            idle(100);
            Thread.sleep(100);
        }
    }

    /** Puts the widget on the home screen and taps it. */
    private Intent tapWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(NexusTransparentLaunchWidget.class,
                R.layout.nexus_transparent_launch_widget);
        System.out.println("[start] the user taps the home-screen widget");
        shadowOf(widgets).getViewFor(id).findViewById(R.id.nexus_widget_launch).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The stand-in servers that the program reaches over the network. */
    private static List<AutoCloseable> servers() throws Exception {
        List<AutoCloseable> l = new ArrayList<>();
        File files = new File("stubs/assethost");
        for (String host : new String[] { "dl-primary.example", "dl-fallback.example" }) {
            AssetHost h = AssetHost.start(host, files);
            l.add(h::stop);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        launchedAt = SystemClock.uptimeMillis();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("[start] screen " + (++screens) + ": " + cls.getSimpleName());
        idle(200);
        // The window shows: its surfaces are created.
        for (View v : views(c.get().getWindow().getDecorView())) {
            if (v instanceof SurfaceView) {
                SurfaceHolder h = ((SurfaceView) v).getHolder();
                for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                    cb.surfaceCreated(h);
                }
            }
        }
        return c;
    }

    private void leave(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (!a.isDestroyed()) {
            c.pause().stop();
            if (a.isFinishing()) c.destroy();
        }
        idle(100);
    }

    /**
     * Runs the screen until it starts the next one; prints its text whenever it changes, and
     * writes its PNG when it is left. A card left alone is answered with its last button.
     */
    private Intent follow(Activity a) throws Exception {
        String shown = null;
        long held = 0, unchanged = 0;
        String name = String.format("%02d-%s", screens, a.getClass().getSimpleName());
        while (held < SCREEN_LIMIT_MS) {
            String text = text(a);
            if (!text.equals(shown)) {
                if (shown == null) png(a, name + "-first");
                System.out.println(text.isEmpty() ? "  (no text)" : text);
                shown = text;
                unchanged = 0;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                png(a, name);
                System.out.printf("[start] the next screen starts after %.1f s%n",
                        (SystemClock.uptimeMillis() - launchedAt) / 1000.0);
                return next;
            }
            if (a.isFinishing() || a.isDestroyed()) break;
            if (next != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction()) && gameFolder != null) {
                System.out.println("[start] the user picks the folder " + gameFolder);
                shadowOf(a).receiveResult(next, Activity.RESULT_OK,
                        new Intent().setData(FolderDocuments.serve(new File(gameFolder))));
            } else if (next != null) {
                System.out.println("[start] opens outside the app: " + next);
            }
            // A video on screen plays to its end.
            for (View v : views(a.getWindow().getDecorView())) {
                if (v instanceof VideoView && v.isShown() && unchanged > VIDEO_MS
                        && shadowOf((VideoView) v).getOnCompletionListener() != null) {
                    System.out.println("[start] the video ends");
                    shadowOf((VideoView) v).getOnCompletionListener().onCompletion(null);
                    unchanged = 0;
                }
            }
            Dialog card = card();
            if (card != null && unchanged > 3_000) {
                png(a, name + "-card");
                List<TextView> buttons = new ArrayList<>();
                for (View v : views(card.getWindow().getDecorView())) {
                    if (v instanceof TextView && v.hasOnClickListeners()) buttons.add((TextView) v);
                }
                if (!buttons.isEmpty()) {
                    TextView b = buttons.get(buttons.size() - 1);
                    System.out.println("[start] the user taps: " + b.getText());
                    b.performClick();
                    unchanged = 0;
                }
            }
            // A setup screen at rest asks the user: they take its first button.
            if (gameFolder != null && card == null && unchanged > 3_000) {
                for (View v : views(a.getWindow().getDecorView())) {
                    if (v instanceof Button && v.isShown()) {
                        System.out.println("[start] the user taps: " + ((Button) v).getText());
                        v.performClick();
                        unchanged = 0;
                        break;
                    }
                }
            }
            // The last screen is shown for a while, then the run ends.
            if (a.getClass().getSimpleName().equals("GameActivity") && held > 8_000) break;
            idle(16);
            Thread.sleep(4);
            held += 16;
            unchanged += 16;
        }
        png(a, name);
        return null;
    }

    private static Dialog card() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return d;
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The visible text of the screen and of any card over it, a line a view. */
    private static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        List<View> all = views(a.getWindow().getDecorView());
        Dialog card = card();
        if (card != null) all.addAll(views(card.getWindow().getDecorView()));
        for (View v : all) {
            if (v instanceof TextView && v.isShown()) {
                CharSequence t = ((TextView) v).getText();
                if (t == null || t.length() == 0) t = ((TextView) v).getHint();
                if (t != null && t.length() > 0) sb.append("  | ").append(t.toString().replace("\n", " ")).append('\n');
            }
        }
        return sb.toString().trim().isEmpty() ? "" : sb.toString().replaceAll("\\s+$", "");
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
        }
        return out;
    }

    /** Draws the screen, and any card over it, into target/start/NAME.png. */
    private static void png(Activity a, String name) throws IOException {
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        if (w <= 0 || h <= 0) return;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog card = card();
        if (card != null) card.getWindow().getDecorView().draw(canvas);
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A Wi-Fi network with internet access, as a device at home has. */
    private void deviceOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    // The device's storage: the app's data folder and the shared storage.
    private List<Path[]> storage() {
        List<Path[]> l = new ArrayList<>();
        l.add(new Path[] { app.getDataDir().toPath(), new File(DEVICE, "data").toPath() });
        l.add(new Path[] { app.getExternalFilesDir(null).getParentFile().toPath(),
                new File(DEVICE, "external").toPath() });
        return l;
    }

    private void restore() throws IOException {
        for (Path[] p : storage()) copy(p[1], p[0]);
    }

    private void save() throws IOException {
        for (Path[] p : storage()) {
            delete(p[1]);
            copy(p[0], p[1]);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
