/*
 * Tests the voice thread directly on the launched activity, with no connector and a null host.
 * Each test fills state.preferences, creates the cache files speakCached looks for, starts the
 * thread and feeds action queue lines shaped as a JSON array with the payload type first. A
 * missing cache file produces the TTS failure prompt. Tests that expect speech therefore create
 * empty files named from the voice settings and the MD5 of the text. Assertions read the activity
 * log, the recorded data sources and the thread's public fields commentRules, asideNextTime and
 * humanNextTime.
 */
package com.elvovel.livingassistant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvovel.livingassistant.AppTestBase;
import com.elvovel.livingassistant.R;
import com.elvovel.livingassistant.model.Interaction;
import com.elvovel.livingassistant.model.Preferences;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class VoiceThreadTest extends AppTestBase {
    private VoiceThread thread;

    /**
     * Sets only the voice fields that go into the cache name; Volume stays 0, as the name does not
     * use it.
     */
    private Preferences prefs() {
        Preferences prefs = state.preferences;
        prefs.voice.Name = "amy";
        prefs.voice.Speed = 50;
        prefs.voice.Pitch = 40;
        return prefs;
    }

    private void start() {
        // The activity is both the context and the activityRef target, so MessageTask can reach
        // the log.
        thread = new VoiceThread(0, 100, null, activity);
        thread.activityRef = new WeakReference<>(activity);
        thread.start();
    }

    /**
     * Runs before AppTestBase.close, so the join there finds this thread already told to stop.
     */
    @After
    public void stopThread() {
        if (thread != null)
            thread.running = false;
    }

    /** Puts the speech of text in the TTS cache, named as speakCached names it. */
    private void cache(String text, boolean isOddId) throws Exception {
        Preferences.Voice voice = state.preferences.voice;
        // %032x puts back the leading zeros BigInteger drops, giving 32 hex digits, as toHex gives
        // for a 16-byte digest; getBytes uses the platform charset.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
        // With prefs() and isOddId false, "Hello Ann" becomes 1-50-40-amy-<md5>.mp3; isOddId true
        // picks the 0- prefix.
        new File(state.ttsCacheDir, (isOddId ? "0-" : "1-") + voice.Speed + "-" + voice.Pitch + "-" + voice.Name + "-" + md5 + ".mp3").createNewFile();
    }

    private void interact(String action, String user, String text, long timestamp) {
        Interaction interaction = new Interaction();
        interaction.timestamp = timestamp;
        interaction.action = action;
        interaction.user = user;
        interaction.actionParameter = text;
        // The interaction goes in as a JSON string inside the array, not as a nested object.
        state.actionQueue.offer(new JSONArray().put(3).put(new Gson().toJson(interaction)).toString());
    }

    /** The interaction is shown, and its speech, cached under isOddId, is played. */
    private void assertSpoken(String action, String shown, String spoken, boolean isOddId) throws Exception {
        cache(spoken, isOddId);
        start();
        interact(action, "Ann", "", System.currentTimeMillis());
        // The marker followed by "-> " is what the thread logs in front of text it speaks.
        waitForLog("\uD83D\uDCE3-> " + spoken);
        assertTrue(log().contains(shown));
        // Waiting for speaking to clear lets the task finish before the next test resets the
        // shared state.
        waitFor(() -> !state.speaking);
    }

    @Test
    public void welcomesAViewer() throws Exception {
        prefs().welcome.Greetings.add("Hello {name}");
        assertSpoken("enter", "[Welcome] Hello Ann", "Hello Ann", false);
    }

    @Test
    public void thanksALike() throws Exception {
        prefs().interactive.Like.add("Thanks for the like, {name}");
        assertSpoken("like", "[Like] Thanks for the like, Ann", "Thanks for the like, Ann", false);
    }

    @Test
    public void thanksAGift() throws Exception {
        prefs().interactive.Gift.add("{name}, thank you for the gift");
        // A gift is interaction id 1, the only odd id, so its speech is cached with isOddId true,
        // unlike welcome and like.
        assertSpoken("gift", "[Gift] Ann, thank you for the gift", "Ann, thank you for the gift", true);
    }

    @Test
    public void repliesToACommentByRuleButNotToALink() throws Exception {
        prefs().answer.Comments.add("[hi, hello]-> Welcome!");
        cache("Bob, Welcome!", true);
        start();
        // Cat's comment matches hello but holds a link, so neither a reply nor any log line naming
        // Cat is expected.
        interact("comment", "Cat", "hello https://example.com", System.currentTimeMillis());
        interact("comment", "Bob", "hi there", System.currentTimeMillis());
        waitForLog("\uD83D\uDCE3-> Bob, Welcome!");
        assertTrue(log().contains("[Comment] Bob:hi there"));
        assertFalse(log().contains("Cat"));
    }

    @Test
    public void dropsInteractionsOverThirtySecondsOld() throws Exception {
        prefs().welcome.Greetings.add("Hi {name}");
        start();
        // 31 s old is past the 30 s limit, so only New is welcomed.
        interact("enter", "Old", "", System.currentTimeMillis() - 31000);
        interact("enter", "New", "", System.currentTimeMillis());
        waitForLog("[Welcome] Hi New");
        assertFalse(log().contains("Old"));
    }

    @Test
    public void aCacheMissShowsTheTtsFailure() throws Exception {
        prefs().welcome.Greetings.add("Hello {name}");
        start();
        interact("enter", "Ann", "", System.currentTimeMillis());
        // No cache file is made, so speech fails; speaking must still clear, because the task
        // frees it in finally.
        waitForLog(activity.getString(R.string.prompt_failed_to_tts));
        waitFor(() -> !state.speaking);
    }

    @Test
    public void updatesPreferencesRulesAndVoiceList() throws Exception {
        start();
        Preferences sent = new Preferences();
        sent.answer.Comments.add("[yo]-> Hey");
        sent.MultipleAudioChannel = 1;
        // Type 1 carries the preferences JSON and a JSON list of voice names, which is shown
        // joined by newlines.
        state.actionQueue.offer(new JSONArray().put(1).put(new Gson().toJson(sent)).put("[\"amy\",\"bob\"]").toString());
        TextView voices = activity.findViewById(R.id.voices);
        waitFor(() -> voices.getText().toString().equals("amy\nbob"));
        assertTrue(log().contains(activity.getString(R.string.prompt_updating_preferences)));
        assertEquals(1, state.preferences.MultipleAudioChannel);
        // Each rule value is the 1-based line number, the <=*=> separator and the reply.
        assertEquals("1<=*=>Hey", thread.commentRules.get("yo"));
    }

    @Test
    public void playsAListedIntroductionClipOnly() throws Exception {
        // Only the bare name of this Windows path is looked up in humanVoiceDir; a clip that is
        // not listed, other.mp3, is ignored.
        prefs().introduction.Voices.add("C:\\clips\\intro.mp3");
        new File(state.humanVoiceDir, "intro.mp3").createNewFile();
        new File(state.humanVoiceDir, "other.mp3").createNewFile();
        start();
        state.actionQueue.offer("[4, \"other.mp3\"]");
        // The Java escapes leave C:\\clips\\intro.mp3 in the JSON, which parses to the same string
        // as the listed path.
        state.actionQueue.offer("[4, \"C:\\\\clips\\\\intro.mp3\"]");
        waitForLog("[Introduction] C:\\clips\\intro.mp3");
        waitFor(() -> !state.speaking);
        assertEquals(List.of(DataSource.toDataSource(state.humanVoiceDir + "/intro.mp3")), played);
        assertFalse(log().contains("other.mp3"));
    }

    @Test
    public void speaksAnAsideWithTheTimeSignal() throws Exception {
        Preferences.Aside aside = prefs().aside;
        aside.Messages.add("Stay tuned");
        aside.CurrentTime = 1;
        aside.Interval = new int[]{100, 100};
        long now = System.currentTimeMillis();
        for (long minute : new long[]{now, now + 60000})
            cache(activity.getString(R.string.format_time_signal, new SimpleDateFormat("HH:mm").format(new Date(minute))) + "Stay tuned", false);
        start();
        // nextInt always 0: the time signal is drawn, and message 0 is picked.
        java.lang.reflect.Field random = VoiceThread.class.getField("random");
        random.setAccessible(true);
        random.set(thread, new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        // A next time 1 s after the epoch is long past, so the aside is due at once.
        thread.asideNextTime[0] = 1;
        waitForLog("now. Stay tuned");
        waitFor(() -> !state.speaking);
        // With Interval {100, 100}, nextInt(1) + 100 gives 100, so the next aside comes at least
        // 100 s after now.
        assertTrue(thread.asideNextTime[0] >= now / 1000 + 100);
    }

    @Test
    public void playsHumanVoiceClipsInOrder() throws Exception {
        Preferences.Human human = prefs().human;
        human.Mode = 1;
        // Mode 1 plays in list order; the first entry is a Windows path, and its bare name a.mp3
        // is what gets played and logged.
        human.Voices.addAll(List.of("D:\\voices\\a.mp3", "b.mp3"));
        new File(state.humanVoiceDir, "a.mp3").createNewFile();
        new File(state.humanVoiceDir, "b.mp3").createNewFile();
        start();
        // Setting the next time to 1 s after the epoch makes the first clip due at once.
        thread.humanNextTime[0] = 1;
        waitForLog("[Human voice] b.mp3");
        assertTrue(log().indexOf("[Human voice] a.mp3") < log().indexOf("[Human voice] b.mp3"));
    }

    @Test
    public void startsTheOrderOverWhenAnUpdateShortensTheHumanVoiceList() throws Exception {
        prefs().human.Mode = 1;
        state.preferences.human.Voices.addAll(List.of("a.mp3", "b.mp3", "c.mp3"));
        new File(state.humanVoiceDir, "a.mp3").createNewFile();
        start();
        // Index 2 lies past the one-clip list sent next, and the test expects the order to start
        // over at a.mp3.
        thread.humanNextTime[1] = 2;
        Preferences sent = new Preferences();
        sent.human.Mode = 1;
        sent.human.Voices.add("a.mp3");
        state.actionQueue.offer(new JSONArray().put(1).put(new Gson().toJson(sent)).put("[]").toString());
        // Waits until the update has set humanNextTime[0], so the write of 1 that follows is not
        // overwritten and the clip is due at once.
        waitFor(() -> state.preferences.human.Voices.size() == 1 && thread.humanNextTime[0] != 0);
        thread.humanNextTime[0] = 1;
        waitForLog("[Human voice] a.mp3");
    }

    @Test
    public void buildsCommentRulesFromRuleLines() {
        prefs().answer.Comments.addAll(List.of(" ", "[hi, hello]-> Welcome! and more", "[a]->x [b]-> y", "[]-> none", "[hi]-> later"));
        thread = new VoiceThread(0, 100, null, activity);
        thread.buildCommentRules();
        assertEquals(Map.of("hi", "5<=*=>later", "hello", "2<=*=>Welcome!", "a", "3<=*=>x", "b", "3<=*=>y"), thread.commentRules);
    }

    @Test
    public void aPlayingHumanClipBlocksSpeechOnlyOnASharedChannel() throws Exception {
        prefs().interactive.Like.add("Thanks {name}");
        cache("Thanks Ann", false);
        thread = new VoiceThread(0, 100, null, activity);
        thread.activityRef = new WeakReference<>(activity);
        // On a shared channel (MultipleAudioChannel 0), a playing human clip makes handleLike skip
        // the like, so speaking stays false; with 1, the speech goes ahead.
        state.playingHuman = true;
        thread.handleLike("Ann");
        assertFalse(state.speaking);
        state.preferences.MultipleAudioChannel = 1;
        thread.handleLike("Ann");
        waitForLog("\uD83D\uDCE3-> Thanks Ann");
    }
}
