/*
 * Runs the worker thread behind a live-stream voice assistant. Its loop drains a shared queue of
 * JSON actions: viewer interactions, preferences updates and introduction requests. On each pass
 * it also fires timed human-voice clips and asides, and once a minute it checks the connection.
 * Speech is fetched over HTTP as MP3 into a cache keyed by a digest of the text, then played by a
 * MediaPlayer that blocks until it ends. Handlers set the shared AppState flags speaking or
 * playingHuman before submitting work to the scheduler. When MultipleAudioChannel is not 1, either
 * flag blocks new speech.
 */
package com.elvovel.livingassistant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvovel.livingassistant.R;
import com.elvovel.livingassistant.activities.MainActivity;
import com.elvovel.livingassistant.model.Interaction;
import com.elvovel.livingassistant.model.Preferences;

import common.ApiConstants;
import common.StringCodec;

import config.VoiceConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import service.ServiceHost;

import state.AppState;

import tasks.MessageTask;

import ui.UiHost;

import utils.AppUtils;

/**
 * Playback and speech tasks go to a scheduler, so run() keeps polling the queue while audio plays.
 */
public final class VoiceThread extends Thread {

    /**
     * Cache path pattern: directory, channel prefix "0" or "1", speed, pitch, voice and hex
     * digest. For example, speed 5, pitch 3 and voice v give dir/1-5-3-v-<hex>.mp3, so the same
     * text with other settings gets its own file.
     */
    public static final String FILE_NAME_FORMAT = new String(new char[]{'%', 's', '/', '%', 's', '-', '%', 'd', '-', '%', 'd', '-', '%', 's', '-', '%', 's', '.', 'm', 'p', '3'});
    /**
     * Log file name made of twelve digits down to the minute, so all downloads within one minute
     * append to the same file.
     */
    public static final String DATE_PATTERN = new String(new char[]{'y', 'y', 'y', 'y', 'M', 'M', 'd', 'd', 'H', 'H', 'm', 'm'});

    /**
     * JSON field names of the request body that downloadSpeech builds.
     */
    public static final String TEXT_KEY = new String(new char[]{'t', 'e', 'x', 't'});
    public static final String TOKEN_KEY = new String(new char[]{'t', 'o', 'k', 'e', 'n'});
    public static final String APP_KEY_KEY = new String(new char[]{'a', 'p', 'p', 'k', 'e', 'y'});
    public static final String FORMAT_KEY = new String(new char[]{'f', 'o', 'r', 'm', 'a', 't'});
    public static final String VOICE_KEY = new String(new char[]{'v', 'o', 'i', 'c', 'e'});
    public static final String SPEECH_RATE_KEY = new String(new char[]{'s', 'p', 'e', 'e', 'c', 'h', '_', 'r', 'a', 't', 'e'});
    public static final String VOLUME_KEY = new String(new char[]{'v', 'o', 'l', 'u', 'm', 'e'});
    public static final String APP_KEY_VALUE = "YOUR_APP_KEY";
    public static final String FORMAT_VALUE = new String(new char[]{'M', 'P', '3'});
    /**
     * Three workers, so an aside or interaction reply can run alongside a human clip while run()
     * keeps polling.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    public final Random random = new Random();
    /**
     * Index 0 holds the epoch second after which the next aside may start; 0 means no aside has
     * been scheduled yet.
     */
    public final int[] asideNextTime;
    /**
     * Index 0 is the epoch second after which the next human clip may start, with 0 meaning
     * unscheduled. Index 1 is the sequential position used in mode 1.
     */
    public final int[] humanNextTime;
    /**
     * Maps each keyword to "ruleNumber<=*=>response"; buildCommentRules fills it and handleComment
     * reads it.
     */
    public final HashMap<String, String> commentRules = new HashMap<>();
    public final ServiceHost connector;
    public final Context context;
    /**
     * Assigned from outside; showMessage does nothing while it is null or its host has been
     * collected.
     */
    public WeakReference<UiHost> activityRef;
    public long startDelay;
    /**
     * Volatile because another thread clears it; both run() and playAudio poll it in order to
     * stop.
     */
    public volatile boolean running = true;

    /**
     * Millisecond time of the last successful connection check; the starting value 0 makes the
     * first loop pass check at once.
     */
    public long lastIdleCheck = 0;
    /**
     * Percent volume that speakCached hands to playAudio, where 100 is full gain.
     */
    public long volume;


    /**
     * Thread constructor
     * @param startDelay start delay
     * @param volume audio volume
     * @param connector connector
     * @param context context
     */
    public VoiceThread(int startDelay, int volume, ServiceHost connector, Context context) {
        // startDelay is only stored here. Both timers start at 0, so the first calls to playAside
        // and playHumanVoice arm a timer instead of playing.
        super();
        this.startDelay = startDelay;
        this.volume = volume;
        asideNextTime = new int[]{0, 0};
        humanNextTime = new int[]{0, 0};
        this.connector = connector;
        this.context = context;
    }


    /**
     * Called on every loop pass; submits an aside only when messages exist, the timer has passed
     * and no conflicting audio is active.
     */
    public final void playAside() {
        final AppState appState = AppState.instance;
        // First: checking enable status
        if (appState.preferences.aside.Messages.size() == 0)
            return;

        // A list holding one empty string counts as disabled, the same as an empty list.
        if (appState.preferences.aside.Messages.size() == 1 && appState.preferences.aside.Messages.get(0).equals(""))
            return;

        Preferences.Aside asideConfig = appState.preferences.aside;

        // Seconds since the epoch, narrowed to int to match the timer arrays.
        int now = (int) (System.currentTimeMillis() / 1000);

        // The first call only arms the timer. With now = 1000 and nextInt(6) = 2, the first aside
        // may start after second 1007.
        if (asideNextTime[0] == 0) {               // First running
            asideNextTime[0] = now + random.nextInt(6) + 5;           // delay 5-10s
            return;
        }

        if (now <= asideNextTime[0])
            return;

        // Skips while speech runs. When MultipleAudioChannel is not 1, a playing human clip blocks
        // too; with 1 the two may overlap.
        if (appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))
            return;

        String timeSignal = "";                    // time signal
        // When CurrentTime is enabled, about 30% of asides get a time signal built from a resource
        // format and the HH:mm clock.
        if (asideConfig.CurrentTime == 1 && random.nextInt(100) < 30) {
            timeSignal = String.format(Locale.CHINESE, context.getString(R.string.format_time_signal), new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date()));
        }
        // speaking is set before submitting, so later passes and handlers skip until it is
        // cleared.
        if (asideConfig.Messages.size() > 0) {
            appState.speaking = true;
            AsideTask task = new AsideTask(this, timeSignal, appState.voiceConfig, appState.saveDir, appState.preferences, asideConfig);
            scheduler.submit(task);
        }
    }

    /**
     * Starts the next human-voice clip once its timer passes, then re-arms the timer with the clip
     * length plus a random interval.
     */
    public final void playHumanVoice() {
        final AppState appState = AppState.instance;
        // First: checking enable status
        if (appState.preferences.human.Voices.size() == 0)
            return;

        Preferences.Human humanConfig = appState.preferences.human;
        int now = (int) (System.currentTimeMillis() / 1000);

        // The first pass only arms the timer, 5 to 8 seconds ahead.
        if (humanNextTime[0] == 0)                 // First running
            humanNextTime[0] = now + random.nextInt(4) + 5;           // delay 5~8s
        else if (now > humanNextTime[0]) {

            // playingHuman stops a second clip from starting; speaking blocks only when channels
            // are not shared.
            if (humanConfig.Voices.size() <= 0 || appState.playingHuman || (appState.preferences.MultipleAudioChannel != 1 && appState.speaking))
                return;

            // Mode 0 picks a random clip. Any other mode uses the stored sequential position, which
            // starts over when a preferences update has shortened the list.
            if (humanNextTime[1] >= humanConfig.Voices.size())
                humanNextTime[1] = 0;
            int position = humanConfig.Mode == 0 ? random.nextInt(humanConfig.Voices.size()) : humanNextTime[1];
            // Keeps only the file name of the configured path, turning backslashes into slashes
            // first, so "C:\clips\a.mp3" resolves to humanVoiceDir/a.mp3.
            String filename = appState.humanVoiceDir + "/" + new File(humanConfig.Voices.get(position).replace('\\', '/')).getName();
            // A missing file leaves the timer as it was, so the next pass tries again.
            if (new File(filename).exists()) {
                appState.playingHuman = true;
                AudioPlayTask task = new AudioPlayTask(this, filename, 0);
                scheduler.submit(task);
                now = (int) (System.currentTimeMillis() / 1000);
                // Inclusive random interval in seconds. For example, Interval {10, 20} gives
                // nextInt(11) + 10, which is 10 to 20.
                int interval = random.nextInt(humanConfig.Interval[1] -
                        humanConfig.Interval[0] + 1) + humanConfig.Interval[0];
                long playTime = 0;
                // Duration in milliseconds read from the file metadata. Any failure leaves
                // playTime at 0, so only the interval delays the next clip.
                try {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(filename);
                        playTime = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } finally {
                        metaRetriever.release();
                    }
                } catch (Exception ignored) {
                }

                // A 12400 ms clip rounds to 12 s; with interval 15 the next clip is due 27 s after
                // now.
                humanNextTime[0] = now + Math.round(playTime / 1000f) + interval;
                showMessage(context.getString(R.string.name_human) + new File(filename).getName());
            }
            humanConfig = AppState.instance.preferences.human;
            // Mode 1 advances the position after every due attempt, even when the file was
            // missing, and wraps to 0 at the end of the list.
            if (humanConfig.Mode == 1) {
                if (++humanNextTime[1] >= humanConfig.Voices.size()) // increase order position
                    humanNextTime[1] = 0;
            }
        }

    }

    /**
     * Posts a string or string resource id to the UI thread as a MessageTask of kind 6. The host
     * must be a MainActivity for the cast to succeed.
     */
    public final void showMessage(Object message) {
        if (activityRef == null)
            return;

        UiHost host = activityRef.get();
        if (host != null) {
            Activity activity = (MainActivity) host;
            activity.runOnUiThread(new MessageTask(activity, 6, message));
        }
    }

    public final void handleComment(String name, String text) {
        if (text.contains("https://"))
            return;

        // Uses the first keyword contained in the text. HashMap iteration order decides which rule
        // wins when several keywords match.
        Set<String> keys = commentRules.keySet();
        for (String str : keys) {
            if (!text.contains(str))
                continue;
            AppState appState = AppState.instance;
            // The busy test does not depend on the keyword, so once audio is busy every later
            // match is skipped too and no reply is spoken.
            if (appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))
                continue;
            appState.speaking = true;
            if (commentRules.get(str) != null) {
                // Splits on the literal "<=*=>". For example, "2<=*=>Thanks" gives {"2", "Thanks"}
                // and msg becomes "name, Thanks".
                String[] respText = commentRules.get(str).split("<=\\*=>");
                String msg = String.format(Locale.ENGLISH, "%s, %s", name, respText[1]);
                AsideTask task = new AsideTask(this, respText, appState.voiceConfig, appState.saveDir, msg, appState.preferences);
                scheduler.submit(task);
            }
            // Only the first matching keyword is voiced; the comment itself is shown below in
            // every case that passes the link check.
            break;
        }

        showMessage(context.getString(R.string.name_comment) + name + ":" + text);
    }


    /**
     * Picks a random like phrase, puts the viewer's name in place of the placeholder, and speaks
     * it as interaction kind 0 when audio is free. The phrase is shown either way.
     */
    public final void handleLike(String name) {
        AppState appState = AppState.instance;
        String content = appState.preferences.interactive.Like.get(random.nextInt(appState.preferences.interactive.Like.size())).replace(
                AppUtils.namePlaceholder(), name);
        if (!(appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))) {
            appState.speaking = true;
            InteractionTask task = new InteractionTask(this, appState.voiceConfig,
                    appState.saveDir, content, appState.preferences, 0);
            scheduler.submit(task);
        }
        showMessage(context.getString(R.string.name_like) + content);
    }

    /**
     * Same flow as handleLike, drawing from the gift phrases and using interaction kind 1.
     */
    public final void handleGift(String name) {
        AppState appState = AppState.instance;
        String content = appState.preferences.interactive.Gift.get(random.nextInt(appState.preferences.interactive.Gift.size())).replace(
                AppUtils.namePlaceholder(), name);
        if (!(appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))) {
            appState.speaking = true;
            InteractionTask task = new InteractionTask(this, appState.voiceConfig,
                    appState.saveDir, content, appState.preferences, 1);
            scheduler.submit(task);
        }
        showMessage(context.getString(R.string.name_gift) + content);
    }

    /**
     * Same flow as handleLike, drawing from the welcome greetings and using interaction kind 2.
     */
    public final void handleWelcome(String name) {
        AppState appState = AppState.instance;
        String content = appState.preferences.welcome.Greetings.get(random.nextInt(appState.preferences.welcome.Greetings.size())).replace(
                AppUtils.namePlaceholder(), name);
        if (!(appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))) {
            appState.speaking = true;
            InteractionTask task = new InteractionTask(this, appState.voiceConfig,
                    appState.saveDir, content, appState.preferences, 2);
            scheduler.submit(task);
        }
        showMessage(context.getString(R.string.name_welcome) + content);
    }

    /**
     * Parses answer lines like "[hi, hello]-> Welcome", mapping the trimmed keywords hi and hello
     * to "1<=*=>Welcome". The number is the line's 1-based index.
     */
    public final void buildCommentRules() {
        // Cleared first, so keywords removed from the preferences stop matching.
        commentRules.clear();
        AppState appState = AppState.instance;
        for (int i = 0; i < appState.preferences.answer.Comments.size(); i++) {
            try {
                if (!appState.preferences.answer.Comments.get(i).trim().isEmpty()) {
                    // The lazy group stops at the first "]". The response is \S+, so it ends at
                    // the first whitespace: "[a]-> good day" stores only "good".
                    Pattern p = Pattern.compile("\\[(.*?)]->\\s*(\\S+)");
                    Matcher matcher = p.matcher(appState.preferences.answer.Comments.get(i).trim());

                    while (matcher.find()) {
                        if (matcher.groupCount() == 2 && !matcher.group(1).isEmpty() && !matcher.group(2).isEmpty()) {
                            String[] keys = matcher.group(1).split(",");
                            for (String key : keys) {
                                // If a keyword appears on several lines, the last line's rule
                                // replaces the earlier ones.
                                commentRules.put(key.trim(), (i + 1) + "<=*=>" + matcher.group(2));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Plays only content that is listed among the introduction voices; the same string is passed
     * to AudioPlayTask as the file, with kind 1.
     */
    public final void playIntroduction(String content) {
        AppState appState = AppState.instance;
        if (appState.preferences.introduction.Voices.size() == 0 || !appState.preferences.introduction.Voices.contains(content))
            return;
        if (!(appState.speaking || (appState.preferences.MultipleAudioChannel != 1 && appState.playingHuman))) {
            appState.speaking = true;
            AudioPlayTask task = new AudioPlayTask(this, content, 1);
            scheduler.submit(task);
        }
        showMessage(context.getString(R.string.name_introduction) + content);
    }

    /**
     * Blocks the caller until playback completes, errors, running turns false or, with timeOut, 30
     * seconds pass, polling every 50 ms. A missing file returns silently.
     */
    public final void playAudio(String fn, long volume, boolean timeOut) {

        if (!new File(fn).exists())
            return;

        MediaPlayer mMediaPlayer = new MediaPlayer();
        AtomicBoolean done = new AtomicBoolean(false);
        long startTime;

        try {
            mMediaPlayer.setDataSource(fn);
            // The listeners flip done, which the loop below polls; AtomicBoolean carries that
            // change across threads.
            mMediaPlayer.setOnCompletionListener(new CompletionListener(0, done));
            mMediaPlayer.setOnErrorListener(new ErrorListener(done));
            // Converts percent to MediaPlayer gain, e.g. 80 becomes 0.8 on both channels.
            float vol = volume / 100f;
            mMediaPlayer.setVolume(vol, vol);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            startTime = System.currentTimeMillis();
            while (true) {
                if (done.get() || !running)
                    break;
                if (timeOut && (System.currentTimeMillis() - startTime >= 30000)) {           // check timeout
                    break;
                }
                Thread.sleep(50);
            }
            mMediaPlayer.stop();

        } catch (Exception e) {
            showMessage(R.string.prompt_failed_to_play);
        }
        // Released on both paths, so the native player is freed after a failure as well.
        mMediaPlayer.release();
    }

    /**
     * Posts the text and voice settings as JSON and streams a 200 response body into file. Any
     * other status, or any exception, returns false.
     */
    public static boolean downloadSpeech(String text, String token, int vol, int rate, String voice, String file) {
        try {

            JSONObject postData = new JSONObject();

            postData.put(TEXT_KEY, text);
            postData.put(TOKEN_KEY, token);
            postData.put(APP_KEY_KEY, APP_KEY_VALUE);
            postData.put(FORMAT_KEY, FORMAT_VALUE);
            postData.put(VOICE_KEY, voice);
            postData.put(SPEECH_RATE_KEY, rate);
            postData.put(VOLUME_KEY, vol);

            // The endpoint address comes from StringCodec.decode; the method and headers come from
            // ApiConstants.
            final URL url = new URL(StringCodec.decode(new int[]{6760, 42612, 17780, 47984, 43635, 47674, 44591, 58159, 50542, 46700, 47475, 43565, 43367, 42849, 45684, 46181, 45687, 50273, 59769, 56621, 61795, 44654, 65069, 8802, 44645, 56425, 52330, 52585, 41582, 61799, 43566, 33889, 42348, 49769, 49529, 9845, 4462, 15971, 18291, 60974, 61795, 44143, 19053, 35375, 33139, 12148, 27250, 21861, 14177, 8557, 56879, 22646, 17201, 7727, 13940, 4468, 11123}));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(ApiConstants.REQUEST_METHOD);
            conn.setRequestProperty(ApiConstants.REQUEST_HEADER, ApiConstants.REQUEST_HEADER_VALUE);
            conn.setRequestProperty(ApiConstants.EXTRA_HEADER, ApiConstants.EXTRA_HEADER_VALUE);
            // Enables the request body written below.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData.toString().getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Copies in 1 KiB chunks; try-with-resources closes both streams whether the copy
                // ends normally or throws.
                try (InputStream is = conn.getInputStream(); FileOutputStream fileOut = new FileOutputStream(file)) {
                    byte[] bytes = new byte[1024];
                    int read;
                    while ((read = is.read(bytes)) != -1) {
                        fileOut.write(bytes, 0, read);
                    }
                }
                return true;
            }

        } catch (Exception ignored) {
            // A download cut off midway must not stay behind as a cached clip.
            new File(file).delete();
        }
        return false;
    }

    /**
     * Speaks text through the disk cache: it builds the file name from the settings and the text
     * digest, downloads only when the file is missing and logs that download, then shows and plays
     * the clip with the 30 s timeout. pitch only changes the file name, and the volume argument
     * goes to the service while playback uses the volume field.
     */
    public final void speakCached(VoiceConfig appConfig, String saveDir, String text, int speed,
                             int volume, int pitch, String ttsVoice, boolean isOddId) {

        byte[] md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance(StringCodec.HASH_ALGORITHM);
            // Hashes the text bytes in the platform default charset.
            md.update(text.getBytes());
            md5 = md.digest();
        } catch (Exception ignored) {
        }
        // isOddId selects prefix "0", otherwise "1".
        String fileName = String.format(Locale.ENGLISH, FILE_NAME_FORMAT, AppState.instance.ttsCacheDir, isOddId ? "0" : "1", speed, pitch, ttsVoice,
                StringCodec.toHex(md5));

        try {
            if (!new File(fileName).exists()) {                // not cached yet
                if (!downloadSpeech(text, appConfig.token, volume, speed, ttsVoice, fileName)) {
                    throw new Exception("failure to tts");
                }

                // write log
                Date date = new Date();
                // Each download appends "seconds<TAB>text<TAB>speed" to the current minute's log
                // file in saveDir.
                String dtString = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(date);
                String logFile = String.format(Locale.ENGLISH, "%s/%s", saveDir, dtString);

                BufferedWriter output = new BufferedWriter(new FileWriter(logFile, true));
                output.write(String.format(Locale.ENGLISH, "%d\t%s\t%d\n", date.getTime() / 1000, text, speed));
                output.close();
            }

            showMessage("\uD83D\uDCE3-> " + text);
            playAudio(fileName, this.volume, true);

        } catch (Exception e) {
            // Any failure, including a failed download, only shows a prompt and is not retried.
            showMessage(R.string.prompt_failed_to_tts);
        }
    }

    /**
     * Polls the queue 50 ms at a time so the timers and running keep being checked. A caught
     * exception shows a prompt and restarts the inner loop instead of ending the thread.
     */
    @Override
    public final void run() {
        // Rules must exist before the first comment arrives.
        buildCommentRules();

        try {
            Thread.sleep(500);
        } catch (Exception ignored) {
        }
        // The outer loop shows startup once, and the exception prompt after each caught failure.
        int message = R.string.prompt_voice_startup;

        while (true) {
            showMessage(message);
            while (true) {
                if (!running) {
                    showMessage(R.string.prompt_voice_shutdown);
                    return;
                }
                try {
                    AppState appState = AppState.instance;

                    String payload = appState.actionQueue.poll(50, TimeUnit.MILLISECONDS); // check action queue

                    if (payload != null) {

                        // The payload is a JSON array whose first element is the action type: 3
                        // for an interaction, 1 for a preferences update, 4 for an introduction.
                        // Other types are ignored.
                        JSONArray action = new JSONArray(payload);

                        Gson gson = new Gson();
                        int action_type = action.getInt(0);

                        if (action_type == 3) {

                            Interaction interaction = gson.fromJson(action.getString(1), Interaction.class);
                            // Interactions older than 30 seconds are dropped; a timestamp of 10000
                            // ms is handled only before 40000 ms.
                            if (System.currentTimeMillis() < interaction.timestamp + 30000) {

                                switch (interaction.action) {
                                    case "enter":
                                        handleWelcome(interaction.user);
                                        break;
                                    case "comment":
                                        handleComment(interaction.user, interaction.actionParameter);
                                        break;
                                    case "like":
                                        handleLike(interaction.user);
                                        break;
                                    case "gift":
                                        handleGift(interaction.user);
                                        break;
                                }
                            }

                        } else if (action_type == 1) {

                            showMessage(R.string.prompt_updating_preferences);
                            // Only the listed sections are copied into the live preferences
                            // object, which keeps its other fields.
                            Preferences conf = gson.fromJson(action.getString(1), Preferences.class);
                            // asign value of preferences
                            appState.preferences.voice = conf.voice;
                            appState.preferences.welcome = conf.welcome;
                            appState.preferences.interactive = conf.interactive;
                            appState.preferences.introduction = conf.introduction;
                            appState.preferences.aside = conf.aside;
                            appState.preferences.human = conf.human;
                            appState.preferences.answer = conf.answer;
                            appState.preferences.MultipleAudioChannel = conf.MultipleAudioChannel;
                            // Rebuilt after answer is copied, so new keywords apply to the next
                            // comment.
                            buildCommentRules();           // build rule

                            // Element 2 is a list of strings handed to a MessageTask of kind 8 on
                            // the scheduler.
                            ArrayList<String> voices = new ArrayList<>(gson.fromJson(action.getString(2),
                                    new TypeToken<ArrayList<String>>() {
                            }.getType()));

                            MessageTask task = new MessageTask(this, 8, voices);
                            scheduler.submit(task);

                        } else if (action_type == 4) {
                            showMessage(R.string.prompt_playing_introduction);
                            playIntroduction(action.getString(1));        // play introduction
                        }

                    }

                    // The timers are checked on every pass, whether or not an item was dequeued.
                    playHumanVoice();
                    playAside();

                    // Runs at most once a minute. A ConnectionChecker result of 0 postpones the
                    // next check by 60 s.
                    if (System.currentTimeMillis() - lastIdleCheck > 60000) {
                        if (ConnectionChecker.check(appState.connectionInfo, appState.voiceConfig) == 0) {
                            lastIdleCheck = System.currentTimeMillis();
                            continue;
                        }

                        // With no connector, lastIdleCheck stays unchanged, so the check repeats
                        // on every pass.
                        if (connector == null)
                            continue;
                        // send the broadcast, then shut this thread down
                        connector.sendBroadcast(new Intent(AppUtils.broadcastAction()));
                        // Short pause after the broadcast before the thread ends.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                        showMessage(R.string.prompt_voice_shutdown);
                        return;
                    }

                } catch (Exception e) {
                    // Errors such as malformed JSON leave the inner loop; the outer loop shows
                    // this prompt and resumes polling.
                    message = R.string.prompt_voice_exception;
                    break;
                }
            }
        }
    }

}
