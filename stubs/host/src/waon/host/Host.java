/*
 * The host's part of running the app under Robolectric (a phone's system cannot be had here): it
 * loads the chip stand-in's card image, registers the Felica and FSC stand-in binders for
 * bindService, installs the FeliCa package in the package manager, starts the server stand-in,
 * launches an activity and drives it as a person would (waits for the screen, reads its texts,
 * taps, writes a PNG). The start (Start) and the tests use it.
 */
package waon.host;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import waon.app.App;
import waon.server.CardServer;

public final class Host {

    public static final int PORT = 18080;
    public static final String FRESH_CARD = "stubs/felica/cards/fresh.txt";
    public static final String REGISTERED_CARD = "stubs/felica/cards/registered.txt";

    private static CardServer server;

    private Host() {
    }

    /** The server stand-in, started once for the whole run. */
    public static synchronized CardServer server() {
        if (server == null) {
            server = CardServer.start(PORT, new File("src/main/assets"));
            try {
                server.loadAccounts(new File("stubs/server/accounts.txt"));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Gives the phone the card image at path and the host's services. */
    public static void prepare(String cardPath) throws IOException {
        server();
        Felica.loadCard(cardPath);
        if (new File(cardPath).getCanonicalFile().equals(new File(REGISTERED_CARD).getCanonicalFile())) {
            // Its point period (block 3) stands to today as the image's, 2025-04-01 to 2026-03-31,
            // stood to 2026-12-16, the day the figures of the tests and the README were taken.
            long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 16), LocalDate.now());
            Felica.applyCard("block 684F 3 " + LocalDate.of(2025, 4, 1).plusDays(days).format(BASIC_ISO_DATE)
                    + LocalDate.of(2026, 3, 31).plusDays(days).format(BASIC_ISO_DATE) + "0000007800000050");
        }
        Application app = RuntimeEnvironment.getApplication();
        Felica felica = Robolectric.setupService(Felica.class);
        FSC fsc = Robolectric.setupService(FSC.class);
        // The phone connects a bound service at once; the app's worker waits only 500 ms for it.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Felica.class),
                new ComponentName(app, Felica.class), felica.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FSC.class),
                new ComponentName(app, FSC.class), fsc.onBind(null));
        PackageInfo mfc = new PackageInfo();
        mfc.packageName = "com.felicanetworks.mfc";
        shadowOf(app.getPackageManager()).installPackage(mfc);
    }

    /** Starts App on the card image at path and waits for its first screen. */
    public static ActivityController<App> launch(String cardPath) throws IOException {
        prepare(cardPath);
        return launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
    }

    public static ActivityController<App> launch(Intent intent) {
        ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
        waitForScreen();
        return controller;
    }

    /** Ends the app's worker thread, as a phone ends the app's process (within a test). */
    public static void restart() {
        App.stopWorker(false);
    }

    /** Ends the app's worker thread and forgets the server's per-run settings and account changes (after a test). */
    public static void close() {
        restart();
        if (server != null) {
            server.setSoftwareUpdate(false);
            server.setCampaigns();
            try {
                server.loadAccounts(new File("stubs/server/accounts.txt"));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Waits until the app's worker thread waits for the person (a screen shows) or has ended,
     * with nothing left for the main looper to run.
     */
    public static void waitForScreen() {
        waitFor(() -> waitingForInput() && waitFor(() -> false, 100) == false && waitingForInput(), 30000);
    }

    private static boolean waitingForInput() {
        shadowOf(Looper.getMainLooper()).idle();
        Thread worker = worker();
        return worker == null || worker.getState() == Thread.State.TERMINATED
                || worker.getState() == Thread.State.WAITING && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** App's foreground worker thread (the app's own field; the host only reads it). */
    public static Thread worker() {
        try {
            java.lang.reflect.Field f = App.class.getDeclaredField("workerThread");
            f.setAccessible(true);
            return (Thread) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible views on App's root layout, in layout order. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        if (App.getRootLayout() != null) {
            collect(App.getRootLayout(), out);
        }
        return out;
    }

    /**
     * The figures the top screen draws as digit glyphs, read back through its glyph table:
     * e.g. "\\12,345" then "P120".
     */
    public static String digits() {
        StringBuilder sb = new StringBuilder();
        try {
            java.lang.reflect.Field f = waon.app.TopScreen.class.getDeclaredField("digitBitmaps");
            f.setAccessible(true);
            Bitmap[] glyphs = (Bitmap[]) f.get(waon.app.TopScreen.instance);
            collectDigits(App.getRootLayout(), glyphs, sb);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void collectDigits(View v, Bitmap[] glyphs, StringBuilder sb) {
        if (v instanceof android.widget.ImageView
                && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] != null && glyphs[i] == b) {
                    sb.append("0123456789,\\P-".charAt(i));
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectDigits(((ViewGroup) v).getChildAt(i), glyphs, sb);
            }
        }
    }

    public static String screenText() {
        return String.join("\n", texts());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() != 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Taps the first clickable view whose text contains text, then waits for the next screen. */
    public static void tap(String text) {
        View v = find(App.getRootLayout(), x -> x instanceof TextView && x.hasOnClickListeners()
                && ((TextView) x).getText().toString().contains(text));
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" to tap on:\n" + screenText());
        }
        click(v);
    }

    /** Types text into the index-th visible input field of the screen (0 = the first). */
    public static void fill(int index, String text) {
        List<View> fields = new ArrayList<>();
        all(App.getRootLayout(), x -> x instanceof android.widget.EditText, fields);
        ((android.widget.EditText) fields.get(index)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses position in the index-th visible choice list of the screen (0 = the first). */
    public static void choose(int index, int position) {
        List<View> lists = new ArrayList<>();
        all(App.getRootLayout(), x -> x instanceof android.widget.Spinner, lists);
        ((android.widget.Spinner) lists.get(index)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void all(View v, java.util.function.Predicate<View> p, List<View> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (p.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), p, out);
            }
        }
    }

    /** Taps the view tagged with tag (the top screen's cells). */
    public static void tapTag(int tag) {
        View v = find(App.getRootLayout(), x -> Integer.valueOf(tag).equals(x.getTag()) && x.hasOnClickListeners());
        if (v == null) {
            throw new AssertionError("no cell " + tag + " on:\n" + screenText());
        }
        click(v);
    }

    public static void back(Activity activity) {
        activity.onBackPressed();
        waitForScreen();
    }

    private static void click(View v) {
        v.performClick();
        waitForScreen();
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
