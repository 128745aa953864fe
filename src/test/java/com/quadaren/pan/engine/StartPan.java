package com.quadaren.pan.engine;

import static org.junit.Assert.assertTrue;

import com.quadaren.pan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts Pan as Android would, with Robolectric as the host, and writes the screen with the start
 * dialogs to target/screenshots/pan-start.png; then closes those dialogs as the player would, lets
 * the game run and writes the table to target/screenshots/pan.png. The README's start command,
 * left out of the test run:
 *   mvn -B test -Dtest=StartPan [-Dpan.screen=w411dp-h731dp-port] [-Dpan.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPan {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("pan.screen", "w411dp-h731dp-port"));
        PanHost host = new PanHost();
        host.runFor(2000);
        host.screenshot("target/screenshots/pan-start.png");
        // Then the player closes the start dialogs: what's new, and the offered name is kept.
        host.touch(host.find(R.id.button_rules_close));
        host.runFor(500);
        host.touch(host.find(R.id.button_player_name_accept));
        host.runFor(1000L * Integer.parseInt(System.getProperty("pan.seconds", "20")));
        File png = host.screenshot("target/screenshots/pan.png");
        host.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
