/*
 * Drives the real app against a live companion for manual trials, with the test thread standing in
 * for the device. Each turn of the timed loop sleeps 50 ms so the app's threads run, then advances
 * the main looper by the same time so posted UI messages are handled. Only the text added to the
 * log since the previous turn is printed.
 */
package com.elvovel.livingassistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elvovel.livingassistant.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app with Robolectric as its host, doing the device's and the user's part: pushes
 * -Dfiles into the app's external files dir, types -Dcompanion (host:port) and taps Connect, then
 * prints the log line by line for -Dseconds. Run: mvn -q test -Dtest=AppLauncher -Dcompanion=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Gives every data source a 1000 ms length, so the shadow player accepts any clip path the
        // voice thread hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String files = System.getProperty("files");
        if (files != null) {
            Path from = Path.of(files);
            File to = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            try (var paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator)
                    if (Files.isRegularFile(path)) {
                        // Relativizing keeps the folder layout: <files>/human/a.mp3 lands in
                        // human/a.mp3 under the external files dir, where onCreate points
                        // humanVoiceDir.
                        Path target = to.toPath().resolve(from.relativize(path).toString());
                        Files.createDirectories(target.getParent());
                        // Without REPLACE_EXISTING, a file already present at the target makes
                        // this copy throw.
                        Files.copy(path, target);
                    }
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.address)).setText(System.getProperty("companion", ""));
        activity.findViewById(R.id.connect).performClick();
        TextView log = activity.findViewById(R.id.log);
        int printed = 0;
        // The -Dseconds property defaults to 30, which gives an end time 30000 ms after the start.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String text = log.getText().toString();
            // Printing the tail from the previous length relies on the log only growing, which
            // showMessage's append ensures.
            System.out.print(text.substring(printed));
            printed = text.length();
        }
    }
}
