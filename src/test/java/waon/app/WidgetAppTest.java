/*
 * Runs the WidgetApp home screen widget under Robolectric with the WidgetHost shadows for jobs and
 * widget views, without starting App in its process. add creates the widget and runs its queued
 * jobs, and tap clicks a view and runs the jobs again. text reads the widget's text view, layout
 * reads the layout id WidgetHost holds for the provider, and waitForReset waits for the shown text
 * to clear. Tests cover the balance and a second tap opening App, a blank widget without the
 * definitions file, the error text for a fresh card, and the centre notice check after the tap
 * limit.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.area.AreaFileStore;
import waon.host.Host;
import waon.host.WidgetHost;

/** W1-W3: the home screen widget, run as the phone runs it (App not started in its process). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.Jobs.class, WidgetHost.Widgets.class })
public class WidgetAppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(context, WidgetApp.class);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    // Set by add; tap and text read views through it, so add must come first.
    private int id;

    @After
    public void stop() {
        Host.close();
    }

    /** Adds the widget to the home screen: the update broadcast and its job. */
    private void add() throws Exception {
        id = widgets.createWidget(WidgetApp.class, R.layout.widget_kara_1_layout);
        // runJobs must return true, so the update broadcast's job has to be run before anything is
        // read.
        assertTrue(WidgetHost.runJobs());
    }

    private void tap(int view) throws Exception {
        widgets.getViewFor(id).findViewById(view).performClick();
        assertTrue(WidgetHost.runJobs());
    }

    private String text() {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetTextView)).getText().toString();
    }

    private int layout() {
        return WidgetHost.views(provider).getLayoutId();
    }

    private void waitForReset() {
        // WGT_IC_DISP_SEC holds seconds; with 10 the wait allows up to 10000 + 3000 ms for the
        // text to empty.
        long shown = AreaFileStore.getItemInt(context, "WGT_IC_DISP_SEC") * 1000L;
        assertTrue(Host.waitFor(() -> text().isEmpty(), shown + 3000));
    }

    @Test
    public void updateAndTextTapShowTheBalanceAndASecondTapOpensApp() throws Exception {
        WidgetHost.firstStart(Host.REGISTERED_CARD);
        add();
        assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
        assertEquals("", text());

        tap(R.id.widgetTextView);
        assertEquals(R.layout.widget_kara_1_layout, layout());
        assertEquals("\u00A512,345\n\nP120", text());
        // The first text tap only shows the balance and points; no activity is started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap(R.id.widgetTextView);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(App.class.getName(), started.getComponent().getClassName());
        // The second tap starts App with extra "widget", and launching that intent reaches the top
        // screen with the same balance.
        assertEquals("widget", started.getStringExtra("extra"));
        Host.launch(started);
        assertNotNull(TopScreen.instance);
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));

        waitForReset();
        // Once the text clears, the widget returns to its initial layout.
        assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
    }

    @Test
    public void withoutTheDefinitionsFileTheWidgetStaysBlank() throws Exception {
        Host.prepare(Host.REGISTERED_CARD);
        // The card is prepared but the process is new with no first start, so the definitions file
        // is absent and taps change nothing.
        WidgetHost.newProcess();
        add();
        assertNotNull(WidgetHost.views(provider));
        assertEquals("", text());
        tap(R.id.widgetTextView);
        assertEquals("", text());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCardWithoutItsAreaShowsTheErrorText() throws Exception {
        WidgetHost.firstStart(Host.FRESH_CARD);
        add();
        assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
        tap(R.id.widgetTextView);
        // The error item padded with ten spaces appears twice, separated by a blank line, in the
        // same layout used for the balance.
        String error = AreaFileStore.getItem(context, "WGT_IC_ERROR") + "          ";
        assertEquals(R.layout.widget_kara_1_layout, layout());
        assertEquals(error + "\n\n" + error, text());
        waitForReset();
    }

    @Test
    public void imageTapChecksTheCentreOnlyAfterTheTapLimit() throws Exception {
        WidgetHost.firstStart(Host.REGISTERED_CARD);
        add();
        RemoteViews shown = WidgetHost.views(provider);
        tap(R.id.widgetImageView);
        // A tap inside the tap limit pushes no new views, so the very same RemoteViews object is
        // still held.
        assertSame(shown, WidgetHost.views(provider));

        int limit = AreaFileStore.getItemInt(context, "WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS");
        // The last success time is moved back by the limit plus 2 s, formatted as the 14-character
        // yyyyMMddHHmmss, so the next tap falls past the limit.
        String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - limit * 1000L - 2000));
        AreaFileStore.setWorkAreaItem(context, "CNT_ACCSESS_SUCCESS_DATE", before, 14);
        tap(R.id.widgetImageView);
        // 32110 answers what the member can take down (the seed member: 500 points); reaching a
        // unit sets the notice, which the widget shows with its star layout.
        assertEquals("1", AreaFileStore.getWorkAreaItem(context, "CNT_WAON_NOTICE_FLG"));
        assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, layout());
    }
}
