/*
 * Checks App startup end to end. A fresh chip reaches the service choice and a registered one
 * reaches the top screen with its balance. Recreating during the chip service bind must end the
 * first worker. Each top-screen cell opens its screen. The telop filters campaigns by their tag, a
 * server flag leads to the update screen, and a changed image module from the server is stored and
 * shown. Each test launches through Host with a card choice, and the @After method closes Host.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ComponentName;

import com.felicanetworks.mfc.Felica;

import app.area.AreaFileStore;

import app.area.DisplayScreen;
import waon.host.Host;
import waon.server.CardServer;

/** S1-S4: the start, the top screen's menu, the campaign telop and the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        Host.close();
    }

    @Test
    public void freshCardReachesTheServiceChoice() throws Exception {
        Host.launch(Host.FRESH_CARD);

        // KMGZ00 is the service choice screen that a chip with no e-money area reaches.
        assertEquals("KMGZ00", DisplayScreen.waitingScreen.screenName);
        assertTrue(Host.screenText(), Host.screenText().contains("WAONを登録する"));
    }

    @Test
    public void registeredCardReachesTheTopScreenWithItsBalance() throws Exception {
        Host.launch(Host.REGISTERED_CARD);

        assertNotNull(TopScreen.instance);
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));
    }

    @Test
    public void recreatingWhileTheChipServiceBindsEndsTheOldWorker() throws Exception {
        Host.prepare(Host.REGISTERED_CARD);
        // Robolectric is told the chip service cannot be bound, so the first create cannot finish
        // binding; its worker thread is captured before a second create.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), Felica.class));
        Robolectric.buildActivity(App.class).create();
        Thread first = Host.worker();

        Robolectric.buildActivity(App.class).create();

        // The second create must have ended the first worker, and TERMINATED means the thread has
        // exited; the second App is then still expected to reach a screen.
        assertEquals(Thread.State.TERMINATED, first.getState());
        Host.waitForScreen();
    }

    @Test
    public void eachTopScreenCellOpensItsScreen() throws Exception {
        ActivityController<App> app = Host.launch(Host.REGISTERED_CARD);
        // These are parallel arrays, so tapping tag cells[i] must open screens[i]; tag 6 is not
        // exercised.
        int[] cells = { 1, 2, 3, 4, 5, 7, 8 };
        String[] screens = { "LoginKMGZ04", "LoginKMGZ05", "LoginKMGZ07", "LoginKMGZ12", "KMGZ10", "LoginKMG410", "KMGX00" };
        for (int i = 0; i < cells.length; i++) {
            Host.tapTag(cells[i]);
            assertEquals(screens[i], DisplayScreen.waitingScreen.screenName);
            // Back must leave no waiting screen, so the next cell starts from the top screen.
            Host.back(app.get());
            assertEquals(null, DisplayScreen.waitingScreen);
        }
    }

    @Test
    public void telopShowsTheFeedsTitlesForTheMode() throws Exception {
        // There are three campaigns tagged "waon", "jmb" and "common". The registered card's telop
        // must show the first and third titles and leave out the "jmb" one.
        Host.server().setCampaigns(new CardServer.Campaign("春のチャージ", "waon", "http://127.0.0.1:18080/web/a"),
                new CardServer.Campaign("マイルの日", "jmb", "http://127.0.0.1:18080/web/b"),
                new CardServer.Campaign("みんなの日", "common", "http://127.0.0.1:18080/web/c"));

        Host.launch(Host.REGISTERED_CARD);

        String text = Host.screenText();
        assertTrue(text, text.contains("春のチャージ") && text.contains("みんなの日"));
        assertTrue(text, !text.contains("マイルの日"));
    }

    @Test
    public void softwareUpdateShowsTheUpdateScreen() throws Exception {
        Host.server().setSoftwareUpdate(true);

        Host.launch(Host.REGISTERED_CARD);

        assertEquals("VerUp", DisplayScreen.waitingScreen.screenName);
    }

    @Test
    public void changedImageModuleIsStoredAndUsed() throws Exception {
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/KXFS01.img"));
        // The finally block puts the bundled module back on the server even when an assertion
        // fails, so later tests see the original.
        try {
            Host.server().putModule("KXFS01.img", withText(asset, "10221", "KDFSX7", "新しいキャンペーン案内"));
            Host.launch(Host.REGISTERED_CARD);

            // Definition version index 4 must report the new version, showing the downloaded
            // module was stored.
            assertEquals("10221", AreaFileStore.getDefinitionVersion(RuntimeEnvironment.getApplication(), 4));
            // Cell 8 opens KMGX00, where the replaced text entry must appear.
            Host.tapTag(8);
            assertTrue(Host.screenText(), Host.screenText().contains("新しいキャンペーン案内"));
        } finally {
            Host.server().putModule("KXFS01.img", asset);
        }
    }

    /** The module with a new version and one text entry replaced (format: AreaFileStore). */
    private static byte[] withText(byte[] module, String version, String id, String text) throws Exception {
        // The layout is a 5-byte version, 3 bytes copied from offset 5, then entries from offset
        // 8. Each entry is a 20-byte space-padded id, an 8-byte decimal length and that many data
        // bytes, all in MS932. The version must encode to exactly 5 bytes, as "10221" does.
        Charset ms932 = Charset.forName("MS932");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version.getBytes(ms932));
        out.write(module, 5, 3);
        for (int i = 8; i < module.length;) {
            String entry = new String(module, i, 20, ms932).trim();
            // For example, an entry starting at i with length 12 has its data at i + 28 and the
            // next entry at i + 40.
            int len = Integer.parseInt(new String(module, i + 20, 8, ms932).trim());
            byte[] data = entry.equals(id) ? text.getBytes(ms932) : java.util.Arrays.copyOfRange(module, i + 28, i + 28 + len);
            // The id is left-justified to 20 and the length right-justified to 8. The length is
            // recounted in MS932 bytes, so the 11 full-width characters of the new text give 22.
            out.write(String.format("%-20s%8d", entry, data.length).getBytes(ms932));
            out.write(data);
            i += 28 + len;
        }
        return out.toByteArray();
    }
}
