/*
 * Runs a foreground media browser service that plays a live stream and archived broadcasts, and
 * lets system media browsers browse and control it. Play requests come from start intents, media
 * session callbacks and browser item ids, and all go through beginPlayback, which records the url,
 * title and media id, takes locks and audio focus, and hands over to prepareAndPlay. Failures and
 * dropped live streams loop through scheduleReconnect and a delayed retry on the main-thread
 * handler. The callbacks check the shared shouldPlay, preparing and pausedForFocus flags before
 * acting, and stopPlayback clears all three. A background thread fetches the archive list as JSON,
 * sorts it, fills the cached list and id map under the list's lock, and then asks browsers to
 * reload.
 */
package pl.ixrorex.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browse tree is a root holding one playable live item and two browsable folders, recent and
 * archive, both filled from the same cached archive list.
 */
public class RadioPlaybackService extends MediaBrowserService {
    /**
     * These actions and extras form the start-command interface; ACTION_PLAYBACK_STATE is only
     * sent, as a broadcast limited to this package that carries EXTRA_STATE_MESSAGE.
     */
    public static final String ACTION_PLAY = "pl.ixrorex.radio.action.PLAY";
    public static final String ACTION_STOP = "pl.ixrorex.radio.action.STOP";
    public static final String ACTION_PLAYBACK_STATE = "pl.ixrorex.radio.action.PLAYBACK_STATE";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_STATE_MESSAGE = "state_message";

    private static final String CHANNEL_ID = "rgl_radio_playback";
    /**
     * Every startForeground call uses this id, so each status change replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7472;
    /**
     * Used whenever a play request has no usable url, and any url equal to it is treated as the
     * live item rather than an archive item.
     */
    private static final String DEFAULT_STREAM_URL = "https://s3.slotex.pl/shoutcast/7472/stream?sid=1";

    /**
     * The root, live, recent and archive ids are fixed, while an archived broadcast's id is
     * ARCHIVE_PREFIX followed by its url in URL-safe Base64, so the id alone is enough to play it.
     */
    private static final String ROOT_ID = "rgl_root";
    private static final String LIVE_ID = "rgl_live";
    private static final String RECENT_ID = "rgl_recent";
    private static final String ARCHIVE_ID = "rgl_archive";
    private static final String ARCHIVE_PREFIX = "rgl_archive_item:";
    /**
     * Read once at class load from a system property, with a built-in fallback; relative archive
     * urls are resolved against it.
     */
    private static final String ARCHIVE_BASE_URL = System.getProperty("rgl.archive.url", "https://www.archive.station.example");
    private static final String ARCHIVE_API_URL = ARCHIVE_BASE_URL + "/api/list.php";

    /**
     * Main-looper handler that runs the delayed reconnects and the browser refresh after the
     * archive load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The list holds the sorted entries, and the map indexes the same entries by media id. Both
     * are changed together, only while holding the archiveItems lock, which also guards the
     * archiveLoading test-and-set.
     */
    private final ArrayList<ArchiveEntry> archiveItems = new ArrayList<>();
    private final Map<String, ArchiveEntry> archiveById = new HashMap<>();

    /**
     * Replaced on every prepare and set to null by releasePlayerOnly, so a null player means
     * nothing is loaded or a retry is pending.
     */
    private MediaPlayer player;
    private MediaSession mediaSession;
    private AudioManager audioManager;
    /**
     * Kept so that on API 26 and above the same request object can be abandoned later.
     */
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * shouldPlay means sound is wanted and stays true through pauses and retries; preparing spans
     * prepareAsync until the prepared or error callback; pausedForFocus marks a pause that a focus
     * gain should undo.
     */
    private boolean shouldPlay = false;
    private boolean preparing = false;
    private boolean pausedForFocus = false;
    private boolean archiveLoading = false;
    private String currentUrl = DEFAULT_STREAM_URL;
    private String currentTitle = "Radio Głos Literacki";
    private String currentMediaId = LIVE_ID;
    /**
     * Counts retries since the last successful prepare; it sets the back-off delay and picks the
     * retry wording in prepareAndPlay.
     */
    private int reconnectAttempt = 0;

    /**
     * Posted by scheduleReconnect; the shouldPlay check keeps a queued retry from restarting a
     * stream that was stopped in the meantime.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldPlay) prepareAndPlay();
        }
    };

    /**
     * A permanent loss stops playback and the service, and a transient loss pauses. A duck lowers
     * the volume to a quarter, and a gain restores full volume but resumes only a pause that came
     * from focus.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopPlayback(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pauseForFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            setPlayerVolume(0.25f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            setPlayerVolume(1.0f);
            resumeAfterFocus();
        }
    };

    /**
     * The channel must exist before any foreground notification, and the session before
     * buildNotification reads its token, so this order matters; the archive fetch starts at once
     * so the folders can fill early.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();
        createMediaSession();
        loadArchiveAsync();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no check on its package or uid and no extras.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Folders answer at once with whatever is cached. While the list is still empty a load is
        // started and the reply may be empty; the later notifyChildrenChanged makes browsers ask
        // again.
        if (ROOT_ID.equals(parentId)) {
            ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
            items.add(buildPlayableBrowserItem(LIVE_ID, "Radio Głos Literacki", "RGL • NA ŻYWO", rootArtworkUri()));
            items.add(buildBrowsableBrowserItem(RECENT_ID, "OSTATNIE AUDYCJE", "20 najnowszych audycji", recentArtworkUri()));
            items.add(buildBrowsableBrowserItem(ARCHIVE_ID, "ARCHIWUM", "Audycje Radia Głos Literacki", archiveArtworkUri()));
            result.sendResult(items);
            return;
        }

        if (RECENT_ID.equals(parentId)) {
            // The archiveLoading check avoids starting a second thread, and loadArchiveAsync
            // repeats the check under the lock.
            if (!archiveLoading && archiveItems.isEmpty()) loadArchiveAsync();
            ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
            synchronized (archiveItems) {
                // Recent shows the first 20 entries of the list sorted newest first; the cache
                // keeps at most 500 entries and the archive folder shows up to 250.
                int limit = Math.min(20, archiveItems.size());
                for (int i = 0; i < limit; i++) {
                    items.add(buildArchiveBrowserItem(archiveItems.get(i)));
                }
            }
            result.sendResult(items);
            return;
        }

        if (ARCHIVE_ID.equals(parentId)) {
            if (!archiveLoading && archiveItems.isEmpty()) loadArchiveAsync();
            ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
            synchronized (archiveItems) {
                int limit = Math.min(250, archiveItems.size());
                for (int i = 0; i < limit; i++) {
                    items.add(buildArchiveBrowserItem(archiveItems.get(i)));
                }
            }
            result.sendResult(items);
            return;
        }

        // Unknown parents, including archive item ids, get an empty list rather than null.
        result.sendResult(Collections.emptyList());
    }

    @Override
    public void onLoadItem(String itemId, Result<MediaBrowser.MediaItem> result) {
        if (LIVE_ID.equals(itemId)) {
            result.sendResult(buildPlayableBrowserItem(LIVE_ID, "Radio Głos Literacki", "RGL • NA ŻYWO", rootArtworkUri()));
            return;
        }
        if (RECENT_ID.equals(itemId)) {
            result.sendResult(buildBrowsableBrowserItem(RECENT_ID, "OSTATNIE AUDYCJE", "20 najnowszych audycji", recentArtworkUri()));
            return;
        }
        if (ARCHIVE_ID.equals(itemId)) {
            result.sendResult(buildBrowsableBrowserItem(ARCHIVE_ID, "ARCHIWUM", "Audycje Radia Głos Literacki", archiveArtworkUri()));
            return;
        }
        // The cache is tried first. When the entry is not cached, for example before the list has
        // loaded, the id is decoded so it still resolves, with a generic title.
        if (itemId != null && itemId.startsWith(ARCHIVE_PREFIX)) {
            ArchiveEntry item;
            synchronized (archiveItems) {
                item = archiveById.get(itemId);
            }
            if (item != null) {
                result.sendResult(buildArchiveBrowserItem(item));
                return;
            }
            String url = decodeArchiveUrl(itemId);
            if (url != null && !url.isEmpty()) {
                result.sendResult(buildPlayableBrowserItem(itemId, "Audycja RGL", "Archiwum", rootArtworkUri()));
                return;
            }
        }
        // Anything else, including an archive id that does not decode to an http or https url, is
        // answered with null.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to the checks at the end.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopPlayback(true);
            return START_NOT_STICKY;
        }
        // Missing or blank extras fall back to the live stream and its title. Any other trimmed
        // url becomes an archive id built from its encoding, and that id later decides whether a
        // completion reconnects or stops.
        if (ACTION_PLAY.equals(action)) {
            String url = intent.getStringExtra(EXTRA_URL);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (url == null || url.trim().isEmpty()) url = DEFAULT_STREAM_URL;
            if (title == null || title.trim().isEmpty()) title = "Radio Głos Literacki";
            String mediaId = DEFAULT_STREAM_URL.equals(url.trim()) ? LIVE_ID : ARCHIVE_PREFIX + encodeArchiveUrl(url.trim());
            beginPlayback(url.trim(), title.trim(), mediaId);
            return START_STICKY;
        }
        // A start with no known action while playback is wanted re-posts the foreground
        // notification and asks to be restarted.
        if (shouldPlay) {
            ensureForeground("Odtwarzanie w tle");
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void createMediaSession() {
        mediaSession = new MediaSession(this, "IxroRexSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent sessionIntent = new Intent(this, MainActivity.class);
        sessionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 30 keeps this PendingIntent apart from the notification's open intent,
        // which targets the same activity with code 10.
        PendingIntent sessionActivity = PendingIntent.getActivity(this, 30, sessionIntent, pendingFlags());
        mediaSession.setSessionActivity(sessionActivity);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // When nothing is wanted, playback begins again with the last url. A loaded,
                // not-preparing player is simply restarted, falling back to a fresh prepare if
                // start throws. With no player, a pending retry is run at once, because
                // prepareAndPlay cancels the queued one. A preparing player is left to its
                // prepared listener.
                if (!shouldPlay) {
                    beginPlayback(currentUrl, currentTitle, currentMediaId);
                } else if (player != null && !preparing) {
                    try {
                        player.start();
                        updatePlaybackState(PlaybackState.STATE_PLAYING);
                        ensureForeground("Trwa odtwarzanie");
                        sendPlaybackState("Trwa odtwarzanie");
                    } catch (Exception ex) {
                        prepareAndPlay();
                    }
                } else if (player == null) {
                    prepareAndPlay();
                }
            }

            @Override
            public void onPause() {
                // The user pause goes through the focus pause path. shouldPlay stays true, so
                // locks and the foreground notification are kept, but the focus mark is cleared,
                // so only play resumes it, not a later focus gain.
                pauseForFocus();
                pausedForFocus = false;
            }

            @Override
            public void onStop() {
                stopPlayback(true);
            }

            // Cached entries play under their own title, and uncached archive ids are decoded and
            // play under a generic title; ids matching neither branch are ignored.
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                if (LIVE_ID.equals(mediaId)) {
                    beginPlayback(DEFAULT_STREAM_URL, "Radio Głos Literacki", LIVE_ID);
                    return;
                }
                if (mediaId != null && mediaId.startsWith(ARCHIVE_PREFIX)) {
                    ArchiveEntry item;
                    synchronized (archiveItems) {
                        item = archiveById.get(mediaId);
                    }
                    if (item != null) {
                        beginPlayback(item.url, item.title, mediaId);
                        return;
                    }
                    String url = decodeArchiveUrl(mediaId);
                    if (url != null && !url.isEmpty()) {
                        beginPlayback(url, "Audycja RGL", mediaId);
                    }
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                // Locale.ROOT keeps matching independent of the device language. An empty query or
                // one naming the station starts the live stream, and other queries do nothing.
                String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
                if (q.isEmpty() || q.contains("radio") || q.contains("głos literacki") || q.contains("glos literacki")) {
                    beginPlayback(DEFAULT_STREAM_URL, "Radio Głos Literacki", LIVE_ID);
                }
            }
        });
        // setSessionToken hands the session to browser clients; the initial metadata and stopped
        // state give controllers something to show before anything plays.
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
        updateSessionMetadata();
        updatePlaybackState(PlaybackState.STATE_STOPPED);
    }

    /**
     * Resets the retry count and focus mark for the new request. It then takes locks, publishes
     * metadata and goes foreground, all before requesting focus and preparing.
     */
    private void beginPlayback(String url, String title, String mediaId) {
        // Values are normalised here because session callbacks pass currentUrl and cached entries
        // in directly, without onStartCommand's checks.
        currentUrl = url == null || url.trim().isEmpty() ? DEFAULT_STREAM_URL : url.trim();
        currentTitle = title == null || title.trim().isEmpty() ? "Radio Głos Literacki" : title.trim();
        currentMediaId = mediaId == null || mediaId.trim().isEmpty() ? LIVE_ID : mediaId;
        shouldPlay = true;
        pausedForFocus = false;
        reconnectAttempt = 0;
        acquireLocks();
        updateSessionMetadata();
        ensureForeground("Ładowanie radia…");
        sendPlaybackState("Ładowanie radia…");
        requestAudioFocus();
        prepareAndPlay();
    }

    /**
     * Each call tears down the previous player and any queued retry, so a retry, a play press or a
     * failed start never leaves two players or two retries. Preparation is asynchronous, and the
     * listeners below carry playback on.
     */
    private void prepareAndPlay() {
        if (!shouldPlay) return;
        handler.removeCallbacks(reconnectRunnable);
        releasePlayerOnly();
        preparing = true;
        updatePlaybackState(PlaybackState.STATE_BUFFERING);
        // A retry count above zero means this prepare is a retry, so the text says so.
        ensureForeground(reconnectAttempt > 0 ? "Ponawianie połączenia…" : "Ładowanie radia…");
        sendPlaybackState(reconnectAttempt > 0 ? "Ponawianie połączenia…" : "Ładowanie radia…");

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // The player holds its own partial wake lock while playing, in addition to the
            // service's locks.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(currentUrl);
            // Clears the retry count on success, so the next failure starts the back-off again
            // from the shortest delay.
            player.setOnPreparedListener(mp -> {
                preparing = false;
                reconnectAttempt = 0;
                // A transient focus loss during the prepare holds the start until the focus gain.
                if (!shouldPlay || pausedForFocus) return;
                try {
                    mp.start();
                    updatePlaybackState(PlaybackState.STATE_PLAYING);
                    ensureForeground("Trwa odtwarzanie");
                    sendPlaybackState("Trwa odtwarzanie");
                } catch (Exception ex) {
                    scheduleReconnect();
                }
            });
            // A completion of the live stream while playback is wanted is treated as a dropped
            // stream and goes through the reconnect path. A broadcast that ends stops playback.
            player.setOnCompletionListener(mp -> {
                if (!shouldPlay) return;
                if (LIVE_ID.equals(currentMediaId)) scheduleReconnect();
                else stopPlayback(true);
            });
            // Returning true marks the error as handled, so the completion listener is not called
            // for it as well; scheduleReconnect then releases the player.
            player.setOnErrorListener((mp, what, extra) -> {
                preparing = false;
                if (shouldPlay) scheduleReconnect();
                return true;
            });
            player.prepareAsync();
        } catch (Exception ex) {
            // Synchronous failures, such as a rejected data source, take the same retry path.
            preparing = false;
            if (shouldPlay) scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        // The player is released before the shouldPlay check, so a failed player never lingers
        // even after a stop.
        releasePlayerOnly();
        if (!shouldPlay) return;
        // The count is raised before the delay is computed: attempt 1 waits 7 s, attempt 2 waits
        // 11 s, attempt 6 waits 27 s, and from attempt 7 the value of 31 s is capped to 30 s.
        // There is no attempt limit, so retries go on until a stop or a successful prepare.
        reconnectAttempt += 1;
        updatePlaybackState(PlaybackState.STATE_BUFFERING);
        ensureForeground("Przerwa w streamie — ponawiam połączenie…");
        sendPlaybackState("Przerwa w streamie — ponawiam połączenie…");
        // Linear back-off, capped at 30 seconds
        int delay = Math.min(30000, 3000 + reconnectAttempt * 4000);
        // Removing first keeps at most one retry queued, even when several callbacks schedule one.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, delay);
    }

    private void pauseForFocus() {
        // While preparing or waiting to reconnect there is nothing to pause yet, so only the mark
        // is set, and the prepare waits for the focus gain.
        if (player == null || preparing) {
            pausedForFocus = shouldPlay;
            return;
        }
        try {
            // Only a playing player is paused and marked; a loaded player that is already paused
            // leaves the mark as it was.
            if (player.isPlaying()) {
                player.pause();
                pausedForFocus = true;
                updatePlaybackState(PlaybackState.STATE_PAUSED);
                ensureForeground("Wstrzymane przez inne audio");
                sendPlaybackState("Wstrzymane przez inne audio");
            }
        } catch (Exception ignored) { }
    }

    /**
     * The mark is cleared before acting, so a second gain does nothing; a failed start falls back
     * to a fresh prepare.
     */
    private void resumeAfterFocus() {
        if (!shouldPlay || !pausedForFocus) return;
        pausedForFocus = false;
        try {
            // A player still preparing is started by its prepared listener.
            if (player != null && !preparing) {
                player.start();
                updatePlaybackState(PlaybackState.STATE_PLAYING);
                ensureForeground("Trwa odtwarzanie");
                sendPlaybackState("Trwa odtwarzanie");
            } else if (player == null) {
                prepareAndPlay();
            }
        } catch (Exception ex) {
            prepareAndPlay();
        }
    }

    /**
     * Ducking is done here by lowering the player volume, matching the request's
     * setWillPauseWhenDucked(false).
     */
    @SuppressWarnings("deprecation")
    private void setPlayerVolume(float volume) {
        if (player == null) return;
        try {
            player.setVolume(volume, volume);
        } catch (Exception ignored) { }
    }

    /**
     * On API 26 and above the request object is stored for abandoning, and older releases use the
     * listener form. The grant result is not read, and exceptions are swallowed.
     */
    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(focusChangeListener)
                        .setWillPauseWhenDucked(false)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) { }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (audioManager == null) return;
        try {
            // If no request object was stored, the listener form is used even on newer releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            } else {
                audioManager.abandonAudioFocus(focusChangeListener);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Both locks are created once and are not reference-counted, so repeated begins hold each lock
     * at most once and one release frees it. Each lock has its own try, so a failure with one does
     * not skip the other.
     */
    @SuppressWarnings("deprecation")
    private void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RGL:RadioPlaybackWakeLock");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception ignored) { }
        try {
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RGL:RadioPlaybackWifiLock");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignored) { }
    }

    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) { }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) { }
    }

    /**
     * Called on every status change, so each call both keeps the service in the foreground and
     * replaces the notification text. On API 29 and above the media-playback type is passed; if
     * that throws, the untyped form is tried, and an exception there reaches the caller.
     */
    @SuppressWarnings("deprecation")
    private void ensureForeground(String text) {
        Notification notification = buildNotification(text);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception ex) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Reads currentTitle and shouldPlay, so callers update those first. STOP is a service intent
     * with ACTION_STOP that reaches stopPlayback through onStartCommand, and as the only action it
     * sits at index 0, the one shown in compact view.
     */
    private Notification buildNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 10, openIntent, pendingFlags());

        Intent stopIntent = new Intent(this, RadioPlaybackService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 20, stopIntent, pendingFlags());
        Notification.Action stopAction = new Notification.Action.Builder(R.drawable.ic_stop_24, "STOP", stopPendingIntent).build();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(currentTitle)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_rgl)
                .setContentIntent(openPendingIntent)
                .setOngoing(shouldPlay)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(stopAction)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));

        // Before API 26 there are no channels, so the low priority is set on each notification
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        return builder.build();
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT
     * refreshes an existing matching intent instead of creating another.
     */
    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Low importance makes the frequent status updates silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Odtwarzanie Radia Głos Literacki",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Stałe natywne odtwarzanie radia w tle");
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Every state advertises the same action set. The position is unknown for streams, and the
     * speed is 1 only while playing, so controllers do not advance progress while buffering or
     * paused.
     */
    private void updatePlaybackState(int state) {
        if (mediaSession == null) return;
        long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH;
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, state == PlaybackState.STATE_PLAYING ? 1.0f : 0.0f)
                .build();
        mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Only the media id and title change per item; the artist, album and launcher artwork are
     * fixed.
     */
    private void updateSessionMetadata() {
        if (mediaSession == null) return;
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentMediaId)
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Radio Głos Literacki")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "RGL")
                .putString(MediaMetadata.METADATA_KEY_ART_URI, rootArtworkUri().toString())
                .build();
        mediaSession.setMetadata(metadata);
    }

    /**
     * setPackage limits delivery to receivers inside this app; any failure to send is ignored.
     */
    private void sendPlaybackState(String message) {
        try {
            Intent intent = new Intent(ACTION_PLAYBACK_STATE);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_STATE_MESSAGE, message);
            sendBroadcast(intent);
        } catch (Exception ignored) { }
    }

    /**
     * The flags are cleared first, so a completion or queued retry that still arrives sees
     * shouldPlay false and does nothing. stopForeground(true) removes the notification;
     * stopSelfAfter is false only from onDestroy, where the service is already going away.
     */
    private void stopPlayback(boolean stopSelfAfter) {
        shouldPlay = false;
        pausedForFocus = false;
        preparing = false;
        handler.removeCallbacks(reconnectRunnable);
        releasePlayerOnly();
        abandonAudioFocus();
        releaseLocks();
        updatePlaybackState(PlaybackState.STATE_STOPPED);
        sendPlaybackState("Radio zatrzymane");
        try {
            stopForeground(true);
        } catch (Exception ignored) { }
        if (stopSelfAfter) stopSelf();
    }

    /**
     * Stop and release each have their own try, so release runs even if stop throws, and the field
     * is set to null in every case.
     */
    private void releasePlayerOnly() {
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) { }
            try {
                player.release();
            } catch (Exception ignored) { }
            player = null;
        }
    }

    /**
     * Playable items are ids that a controller can send back to onPlayFromMediaId, while browsable
     * ones are passed to onLoadChildren.
     */
    @SuppressWarnings("deprecation")
    private MediaBrowser.MediaItem buildPlayableBrowserItem(String mediaId, String title, String subtitle, Uri iconUri) {
        MediaDescription description = new MediaDescription.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(iconUri)
                .build();
        return new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    @SuppressWarnings("deprecation")
    private MediaBrowser.MediaItem buildBrowsableBrowserItem(String mediaId, String title, String subtitle, Uri iconUri) {
        MediaDescription description = new MediaDescription.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(iconUri)
                .build();
        return new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * With editor E, date label D and time T, the subtitle is "E · D · T". With no date or time
     * the year is appended instead, and if that is empty too, the editor stands alone.
     */
    private MediaBrowser.MediaItem buildArchiveBrowserItem(ArchiveEntry item) {
        String subtitle = item.editor;
        String dateText = item.dateText();
        if (!dateText.isEmpty()) subtitle += " · " + dateText;
        return buildPlayableBrowserItem(item.mediaId(), item.title, subtitle, rootArtworkUri());
    }

    /**
     * These android.resource URIs, built from the package name and a resource id, point browsers
     * at images bundled in the app.
     */
    private Uri rootArtworkUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.mipmap.ic_launcher);
    }

    private Uri recentArtworkUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.rgl_car_recent);
    }

    private Uri archiveArtworkUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.rgl_car_archive);
    }

    /**
     * The flag is tested and set under the lock, so two callers cannot start two threads. Any
     * network or parse failure leaves parsed empty, and the cache is replaced anyway, so after a
     * failed load the next folder browse starts another attempt.
     */
    private void loadArchiveAsync() {
        synchronized (archiveItems) {
            if (archiveLoading) return;
            archiveLoading = true;
        }
        new Thread(() -> {
            ArrayList<ArchiveEntry> parsed = new ArrayList<>();
            try {
                // The ts value from the clock makes each request URL different from the last.
                String body = downloadText(ARCHIVE_API_URL + "?mobile=1&ts=" + System.currentTimeMillis());
                JSONObject root = new JSONObject(body);
                JSONArray items = root.optJSONArray("items");
                // A body without ok set to true or without an items array yields no entries; null
                // elements and entries without a url are skipped.
                if (root.optBoolean("ok", false) && items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.optJSONObject(i);
                        if (object == null) continue;
                        ArchiveEntry entry = ArchiveEntry.fromJson(object);
                        if (!entry.url.isEmpty()) parsed.add(entry);
                    }
                }
            } catch (Exception ignored) { }

            // Sorted in descending, case-insensitive string order of year, date, time and title. A
            // key starting with 9 sorts before one starting with 8, and an empty year starts the
            // key with a space, which orders below digits, so such entries come last.
            Collections.sort(parsed, new Comparator<ArchiveEntry>() {
                @Override
                public int compare(ArchiveEntry a, ArchiveEntry b) {
                    return b.sortKey().compareToIgnoreCase(a.sortKey());
                }
            });

            synchronized (archiveItems) {
                archiveItems.clear();
                archiveById.clear();
                // Only the first 500 sorted entries are kept. Entries sharing a url share a media
                // id, so the map keeps the later one while the list keeps both.
                int size = Math.min(parsed.size(), 500);
                for (int i = 0; i < size; i++) {
                    ArchiveEntry entry = parsed.get(i);
                    archiveItems.add(entry);
                    archiveById.put(entry.mediaId(), entry);
                }
                archiveLoading = false;
            }

            // notifyChildrenChanged runs on the main thread and makes connected browsers reload
            // the three folders.
            handler.post(() -> {
                try {
                    notifyChildrenChanged(ROOT_ID);
                    notifyChildrenChanged(RECENT_ID);
                    notifyChildrenChanged(ARCHIVE_ID);
                } catch (Exception ignored) { }
            });
        }, "RGL-Classic-Archive").start();
    }

    /**
     * Timeouts of 9 s to connect and 12 s per read bound how long the archive thread can wait. For
     * statuses outside 200 to 399 the error stream is read and then dropped by the throw, which
     * the caller swallows; the connection is closed either way.
     */
    private String downloadText(String urlText) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
            connection.setRequestProperty("User-Agent", "IxroRexAndroidAuto/4.9-classic");
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = readStream(stream);
            if (status < 200 || status >= 400) throw new IllegalStateException("HTTP " + status);
            return body;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Decodes as UTF-8 and ends each line with '\n', so CR-LF endings become LF; a null stream
     * gives an empty string.
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
        }
        reader.close();
        return builder.toString();
    }

    /**
     * URL_SAFE and NO_PADDING keep '+', '/' and '=' out of the id, and NO_WRAP keeps it on one
     * line; decodeArchiveUrl reverses this.
     */
    private static String encodeArchiveUrl(String url) {
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns the decoded url only when its scheme is http or https, in any case. Bad Base64, a
     * missing scheme or any other scheme gives null.
     */
    private static String decodeArchiveUrl(String mediaId) {
        try {
            String encoded = mediaId.substring(ARCHIVE_PREFIX.length());
            byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
            String url = new String(decoded, StandardCharsets.UTF_8);
            String scheme = Uri.parse(url.trim()).getScheme();
            if (scheme == null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            return "http".equals(scheme) || "https".equals(scheme) ? url : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Removing the app's task ends the service only when nothing is wanted; during playback it
     * keeps running in the foreground.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!shouldPlay) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Passes false because the service is already being destroyed. The session is released after
     * playback stops, so the final stopped state is published first.
     */
    @Override
    public void onDestroy() {
        stopPlayback(false);
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Exception ignored) { }
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * One archived broadcast parsed from the list JSON. No field is ever null, since the defaults,
     * clean and fallback turn missing values into empty strings or generic titles.
     */
    private static final class ArchiveEntry {
        String url = "";
        String title = "Audycja RGL";
        String editor = "Redakcja RGL";
        String year = "";
        String dateLabel = "";
        String timeLabel = "";

        static ArchiveEntry fromJson(JSONObject json) {
            ArchiveEntry item = new ArchiveEntry();
            // The raw url is cleaned and then made absolute against the archive base; an empty
            // result makes the caller drop the entry.
            item.url = normalizeUrl(clean(json.optString("url", "")));
            item.title = fallback(clean(json.optString("program_title", "")), "Audycja RGL");
            item.editor = fallback(clean(json.optString("editor", "")), "Redakcja RGL");
            item.year = clean(json.optString("year", ""));
            item.dateLabel = clean(json.optString("date_label", ""));
            item.timeLabel = clean(json.optString("time_label", ""));
            // date_label wins over date when both are present.
            if (item.dateLabel.isEmpty()) item.dateLabel = clean(json.optString("date", ""));
            return item;
        }

        String mediaId() {
            return ARCHIVE_PREFIX + encodeArchiveUrl(url);
        }

        /**
         * A date label alone gives the label, a date and time give "label · time", and neither
         * gives the year, which may itself be empty.
         */
        String dateText() {
            if (dateLabel.isEmpty() && timeLabel.isEmpty()) return year;
            if (timeLabel.isEmpty()) return dateLabel;
            return dateLabel + " · " + timeLabel;
        }

        String sortKey() {
            return year + " " + dateLabel + " " + timeLabel + " " + title;
        }

        /**
         * An absolute http or https url is kept. Both "/a" and "a" become the base followed by
         * "/a", and an empty url stays empty.
         */
        private static String normalizeUrl(String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) return url;
            if (url.startsWith("/")) return ARCHIVE_BASE_URL + url;
            return url.isEmpty() ? "" : ARCHIVE_BASE_URL + "/" + url;
        }

        private static String fallback(String value, String fallback) {
            return value.isEmpty() ? fallback : value;
        }

        /**
         * Trims and collapses each run of whitespace to one space, so " A \n  B " becomes "A B".
         */
        private static String clean(String value) {
            if (value == null) return "";
            return value.trim().replaceAll("\\s+", " ");
        }
    }
}
