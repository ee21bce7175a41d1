/*
 * The start: runs the App activity under Robolectric (the host) with the server stand-in and the
 * chip stand-in's card image given as -Dcard=<path> (default: the registered card), then prints
 * the texts on the screen and writes a PNG of it (-Dpng=<path>, default target/screen.png).
 *   mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcard=stubs/felica/cards/fresh.txt
 */
package waon.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.area.DisplayScreen;
import waon.app.App;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<App> app = Host.launch(System.getProperty("card", Host.REGISTERED_CARD));
        System.out.println("---- screen ----");
        for (String text : Host.texts()) {
            System.out.println(text);
        }
        if (waon.app.TopScreen.instance != null && DisplayScreen.waitingScreen == null) {
            System.out.println("figures: " + Host.digits());
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        Host.writePng(app.get(), png);
        System.out.println("---- PNG: " + png.getAbsolutePath());
    }
}
