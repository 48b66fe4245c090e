/*
 * Gives each test a fresh app. launch() resets the shared AppState fields that tests change. It
 * then installs a media info provider that records every data source and reports it as clipMillis
 * long, and builds MainActivity through setup(). Its onCreate sets the folder paths. close()
 * destroys the activity and waits for the voice threads to end. waitFor polls a condition while
 * advancing the main looper, so messages posted to the UI thread are handled during the wait.
 */
package com.elvovel.livingassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.elvovel.livingassistant.activities.MainActivity;
import com.elvovel.livingassistant.api.VoiceThread;
import com.elvovel.livingassistant.model.Preferences;

import config.ConnectionInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import state.AppState;

/** A launched MainActivity, a fresh AppState, and a media player that plays any clip for clipMillis. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final AppState state = AppState.instance;
    protected final List<DataSource> played = new CopyOnWriteArrayList<>();
    protected int clipMillis = 100;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() {
        // AppState is one static instance that outlives each test, so the queue, preferences,
        // connection and both channel flags are reset by hand; onCreate sets the folder paths
        // again.
        state.actionQueue.clear();
        state.preferences = new Preferences();
        state.connectionInfo = new ConnectionInfo();
        state.speaking = state.playingHuman = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // clipMillis is read when a clip is set, so a test may change it first, as the stop
            // test does with 60000.
            return new ShadowMediaPlayer.MediaInfo(clipMillis, 0);
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Stops the app's voice threads and shows their last messages while this test still runs. */
    @After
    public void close() throws InterruptedException {
        // destroy() runs onDestroy, which stops any connector; a subclass's own @After, such as
        // the one that clears running, has already run before this method.
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof VoiceThread)
                thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String log() {
        return ((TextView) activity.findViewById(R.id.log)).getText().toString();
    }

    /** Lets the app's threads and the main looper run until done holds, 10 s at most. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 turns of 25 ms make the 10 s limit; sleeping lets the app's threads run, and idling
        // for the same time lets scheduled UI work keep pace.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // The failure message is the whole log, so a timed-out wait shows what the app did print.
        assertTrue(log(), done.getAsBoolean());
    }

    protected void waitForLog(String text) throws InterruptedException {
        waitFor(() -> log().contains(text));
    }
}
