package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens the launcher and prints what it shows. With -Dscreen=Audio3145xx it taps
 * that screen's entry, as a person would, opens the screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String[] SCREENS = {"Audio314551", "Audio314552", "Audio314554", "Audio314555", "Audio314556"};

    @Test
    public void launcherOpensEachScreen() throws Exception {
        Activity home = Host.launch();
        System.out.println("Launcher: " + Host.texts(home));
        for (String screen : SCREENS) {
            assertEquals(home.getPackageName() + "." + screen, Host.start(Host.tap(home, screen)).getClass().getName());
        }
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            Activity activity = Host.start(Host.tap(home, screen));
            System.out.println(screen + ": " + Host.texts(activity));
        }
    }
}
