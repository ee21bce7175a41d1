package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.area.DisplayScreen;
import waon.host.Host;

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

        assertEquals("KMGZ00", DisplayScreen.waitingScreen.screenName);
        assertTrue(Host.screenText(), Host.screenText().contains("WAONを登録する"));
    }

    @Test
    public void registeredCardReachesTheTopScreenWithItsBalance() throws Exception {
        Host.launch(Host.REGISTERED_CARD);

        assertNotNull(TopScreen.instance);
        assertTrue(Host.digits(), Host.digits().startsWith("\\12,345"));
    }
}
