package pl.ixrorex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioPlaybackServiceTest.RecordingSession.class)
public class RadioPlaybackServiceTest {
    private static final String LIVE_URL = "https://s3.slotex.pl/shoutcast/7472/stream?sid=1";
    private static final String STATION = "Radio Głos Literacki";
    private static final String PKG = "pl.ixrorex.radio";
    private static final int PID = Process.myPid();
    private static final int UID = Process.myUid();
    private static final String BASE;
    private static volatile String archiveJson = "{\"ok\":true,\"items\":[]}";

    // The archive list is served on this machine for the whole run; the service reads its address once.
    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/list.php", exchange -> {
                byte[] body = archiveJson.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("rgl.archive.url", BASE);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private RadioPlaybackService service;
    private MediaBrowser browser;
    private boolean failing;
    private int duration = 3_600_000;
    private int preparationDelay;

    /** Keeps the session's last playback state and metadata, which its controllers can't read here. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        static MediaSession session;
        static PlaybackState state;
        static MediaMetadata metadata;
        @RealObject private MediaSession real;

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            session = real;
            state = value;
            reflector(SessionReflector.class, real).setPlaybackState(value);
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata = value;
            reflector(SessionReflector.class, real).setMetadata(value);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setPlaybackState(PlaybackState value);

        @Direct
        void setMetadata(MediaMetadata value);
    }

    @Before
    public void setUp() {
        archiveJson = "{\"ok\":true,\"items\":[]}";
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing ? null : new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // ---- the jobs ----

    @Test
    public void startScreenPlaysAndStopsTheLiveStreamAndShowsTheServiceMessages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status_text);
        activity.findViewById(R.id.play_button).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(RadioPlaybackService.class, play).create().startCommand(0, 1).get();
        settle();
        assertEquals("Trwa odtwarzanie", status.getText().toString());
        assertPlaying(LIVE_URL);

        activity.findViewById(R.id.stop_button).performClick();
        deliverStartedServices();
        assertEquals("Radio zatrzymane", status.getText().toString());
        assertEquals(PlaybackState.STATE_STOPPED, state());
    }

    @Test
    public void playIntentPlaysTheGivenStreamOrFallsBackToTheLiveOne() {
        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY)
                .putExtra(RadioPlaybackService.EXTRA_URL, " https://cdn.example/a.mp3 ")
                .putExtra(RadioPlaybackService.EXTRA_TITLE, " Wywiad "));
        assertPlaying("https://cdn.example/a.mp3");
        assertEquals("Wywiad", metadata(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(archiveId("https://cdn.example/a.mp3"), metadata(MediaMetadata.METADATA_KEY_MEDIA_ID));

        command(new Intent(RadioPlaybackService.ACTION_PLAY)
                .putExtra(RadioPlaybackService.EXTRA_URL, " ")
                .putExtra(RadioPlaybackService.EXTRA_TITLE, ""));
        assertPlaying(LIVE_URL);
        assertEquals(STATION, metadata(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("rgl_live", metadata(MediaMetadata.METADATA_KEY_MEDIA_ID));
    }

    @Test
    public void notificationShowsPlaybackOpensTheAppStopsAndComesBackOnRestart() throws Exception {
        startService();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        Notification notification = notification();
        assertEquals(STATION, text(notification, Notification.EXTRA_TITLE));
        assertEquals("Trwa odtwarzanie", text(notification, Notification.EXTRA_TEXT));
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        notificationManager().cancelAll();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));
        assertEquals("Odtwarzanie w tle", text(notification(), Notification.EXTRA_TEXT));

        Notification.Action stop = notification().actions[0];
        assertEquals("STOP", stop.title.toString());
        stop.actionIntent.send();
        deliverStartedServices();
        assertNull(notification());
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void carScreenRootListsLiveRecentAndArchiveWithArtwork() {
        startService();
        List<MediaBrowser.MediaItem> root = browse("rgl_root");
        assertEquals(Arrays.asList("rgl_live", "rgl_recent", "rgl_archive"), ids(root));
        assertTrue(root.get(0).isPlayable());
        assertTrue(root.get(1).isBrowsable());
        assertTrue(root.get(2).isBrowsable());
        String art = "android.resource://" + PKG + "/";
        assertEquals(art + R.mipmap.ic_launcher, root.get(0).getDescription().getIconUri().toString());
        assertEquals(art + R.drawable.rgl_car_recent, root.get(1).getDescription().getIconUri().toString());
        assertEquals(art + R.drawable.rgl_car_archive, root.get(2).getDescription().getIconUri().toString());
        assertTrue(browse("rgl_unknown").isEmpty());
    }

    @Test
    public void recentAndArchiveLoadWhenBrowsedAndShowTheNewestWithinTheirLimits() {
        archiveJson = "{\"ok\":false}";
        startService();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i <= 500; i++) {
            items.append(i == 0 ? "" : ",").append("{\"url\":\"/a").append(i).append(".mp3\",\"program_title\":\"A")
                    .append(i).append("\",\"year\":\"").append(1000 + i).append("\"}");
        }
        archiveJson = "{\"ok\":true,\"items\":[" + items + "]}";

        List<MediaBrowser.MediaItem> recent = browse("rgl_recent");
        assertEquals(20, recent.size());
        assertEquals("A500", title(recent.get(0)));
        assertEquals("A481", title(recent.get(19)));
        List<MediaBrowser.MediaItem> archive = browse("rgl_archive");
        assertEquals(250, archive.size());
        assertEquals("A251", title(archive.get(249)));
        // 500 are kept: the 500th newest is found by its ID, the oldest only by the URL in its ID.
        assertEquals("A1", title(item(archiveId(BASE + "/a1.mp3"))));
        assertEquals("Audycja RGL", title(item(archiveId(BASE + "/a0.mp3"))));
    }

    @Test
    public void lookUpFindsLiveFoldersAndBroadcastsAndNothingElse() {
        archiveJson = "{\"ok\":true,\"items\":[{\"url\":\"/a.mp3\",\"program_title\":\"Audycja A\"}]}";
        startService();
        assertTrue(item("rgl_live").isPlayable());
        assertEquals(STATION, title(item("rgl_live")));
        assertEquals("OSTATNIE AUDYCJE", title(item("rgl_recent")));
        assertTrue(item("rgl_archive").isBrowsable());
        assertEquals("Audycja A", title(item(archiveId(BASE + "/a.mp3"))));
        MediaBrowser.MediaItem unloaded = item(archiveId("https://cdn.example/b.mp3"));
        assertEquals("Audycja RGL", title(unloaded));
        assertEquals("Archiwum", subtitle(unloaded));
        assertTrue(unloaded.isPlayable());
        assertNull(item("rgl_other"));
    }

    @Test
    public void playFromMediaIdPlaysLiveLoadedAndUnloadedBroadcasts() {
        archiveJson = "{\"ok\":true,\"items\":[{\"url\":\"/a.mp3\",\"program_title\":\"Audycja A\"}]}";
        startService();
        car().onPlayFromMediaId(PKG, PID, UID, archiveId(BASE + "/a.mp3"), null);
        settle();
        assertPlaying(BASE + "/a.mp3");
        assertEquals("Audycja A", metadata(MediaMetadata.METADATA_KEY_TITLE));

        car().onPlayFromMediaId(PKG, PID, UID, archiveId("https://cdn.example/b.mp3"), null);
        settle();
        assertPlaying("https://cdn.example/b.mp3");
        assertEquals("Audycja RGL", metadata(MediaMetadata.METADATA_KEY_TITLE));

        car().onPlayFromMediaId(PKG, PID, UID, "rgl_live", null);
        settle();
        assertPlaying(LIVE_URL);
    }

    @Test
    public void voiceSearchPlaysTheLiveStreamOnlyForAnEmptyQueryOrTheStation() {
        startService();
        car().onPlayFromSearch(PKG, PID, UID, "jazz", null);
        settle();
        assertTrue(players.isEmpty());
        car().onPlayFromSearch(PKG, PID, UID, "", null);
        settle();
        assertPlaying(LIVE_URL);
        car().onStop(PKG, PID, UID);
        car().onPlayFromSearch(PKG, PID, UID, "Włącz GŁOS LITERACKI", null);
        settle();
        assertPlaying(LIVE_URL);
    }

    @Test
    public void transportControlsPlayPauseResumeAndStopWithTheSessionFollowing() {
        startService();
        assertEquals(PlaybackState.STATE_STOPPED, state());
        car().onPlay(PKG, PID, UID);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertEquals("rgl_live", metadata(MediaMetadata.METADATA_KEY_MEDIA_ID));
        assertEquals(STATION, metadata(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("android.resource://" + PKG + "/" + R.mipmap.ic_launcher,
                metadata(MediaMetadata.METADATA_KEY_ART_URI));

        car().onPause(PKG, PID, UID);
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertFalse(players.get(0).isPlaying());
        car().onPlay(PKG, PID, UID);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        car().onStop(PKG, PID, UID);
        settle();
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertNull(notification());
    }

    @Test
    public void audioFocusPausesResumesDucksAndStops() {
        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
        MediaPlayer player = players.get(0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.STATE_PAUSED, state());
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertTrue(player.isPlaying());

        // A pause by the user stays when another app takes focus and gives it back.
        car().onPause(PKG, PID, UID);
        settle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.STATE_STOPPED, state());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A transient loss while preparing, or while a retry is pending, holds the start until the gain.
        preparationDelay = 5000;
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idleFor(5000);
        assertFalse(players.get(1).isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(players.get(1).isPlaying());
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idleFor(12_000);
        assertFalse(players.get(2).isPlaying());
    }

    @Test
    public void droppedStreamShowsBufferingRetriesAfterSevenSecondsAndStopCancels() {
        duration = 1000;
        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        idleFor(1000);
        assertEquals(PlaybackState.STATE_BUFFERING, state());
        assertEquals("Przerwa w streamie — ponawiam połączenie…",
                text(notification(), Notification.EXTRA_TEXT));
        idleFor(6999);
        assertEquals(1, players.size());
        idleFor(1);
        assertEquals(2, players.size());
        assertEquals(PlaybackState.STATE_PLAYING, state());

        idleFor(1000);
        command(new Intent(RadioPlaybackService.ACTION_STOP));
        idleFor(60_000);
        assertEquals(2, players.size());
        assertEquals(PlaybackState.STATE_STOPPED, state());

        // A broadcast that plays to its end stops; it is not retried.
        car().onPlayFromMediaId(PKG, PID, UID, archiveId(BASE + "/a.mp3"), null);
        settle();
        idleFor(60_000);
        assertEquals(3, players.size());
        assertEquals(PlaybackState.STATE_STOPPED, state());
    }

    @Test
    public void closingTheAppStopsAnIdleServiceAndDestroyingReleasesEverything() {
        startService();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());

        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        MediaSession.CallbackStub car = car();
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(service, "wakeLock").isHeld());
        assertFalse(ReflectionHelpers.<android.net.wifi.WifiManager.WifiLock>getField(service, "wifiLock").isHeld());
        assertTrue(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest() != null);
        // The released session no longer takes commands.
        car.onPlay(PKG, PID, UID);
        settle();
        assertEquals(1, players.size());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void archiveEntriesAreCleanedGivenFallbacksMadeAbsoluteAndSortedNewestFirst() {
        archiveJson = "{\"ok\":true,\"items\":["
                + "{\"url\":\"b.mp3\",\"year\":\"2023\"},"
                + "{\"url\":\" /x/a.mp3 \",\"program_title\":\"  Rozmowa \\n o  książce \",\"editor\":\" \",\"year\":\"2024\","
                + "\"date\":\"2024-03-01\",\"time_label\":\"18:00\"},"
                + "\"not an entry\","
                + "{\"url\":\"\",\"program_title\":\"Bez nagrania\",\"year\":\"2025\"},"
                + "{\"url\":\"d.mp3\",\"editor\":\"Jan\"},"
                + "{\"url\":\"https://cdn.example/c.mp3\",\"editor\":\"Ewa\",\"year\":\"2024\",\"date_label\":\"2024-05-02\"}]}";
        startService();
        List<MediaBrowser.MediaItem> archive = browse("rgl_archive");
        assertEquals(Arrays.asList(archiveId("https://cdn.example/c.mp3"), archiveId(BASE + "/x/a.mp3"),
                archiveId(BASE + "/b.mp3"), archiveId(BASE + "/d.mp3")), ids(archive));
        assertEquals("Rozmowa o książce", title(archive.get(1)));
        assertEquals("Redakcja RGL · 2024-03-01 · 18:00", subtitle(archive.get(1)));
        assertEquals("Ewa · 2024-05-02", subtitle(archive.get(0)));
        assertEquals("Audycja RGL", title(archive.get(2)));
        assertEquals("Redakcja RGL · 2023", subtitle(archive.get(2)));
        assertEquals("Jan", subtitle(archive.get(3)));
    }

    @Test
    public void archiveIdsGiveBackOnlyHttpAndHttpsUrls() {
        startService();
        assertTrue(item(archiveId("HTTP://cdn.example/a.mp3")).isPlayable());
        assertNull(item(archiveId("ftp://cdn.example/a.mp3")));
        assertNull(item(archiveId("cdn.example/a.mp3")));
        assertNull(item("rgl_archive_item:*not base64*"));
        car().onPlayFromMediaId(PKG, PID, UID, archiveId("ftp://cdn.example/a.mp3"), null);
        settle();
        assertTrue(players.isEmpty());
    }

    @Test
    public void retriesBackOffByFourSecondsUpToThirtyAndStartOverAfterAPrepare() {
        failing = true;
        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        for (int delay : new int[] {7, 11, 15, 19, 23, 27, 30, 30}) {
            assertRetryAfter(delay);
        }
        failing = false;
        assertRetryAfter(30);
        assertEquals(PlaybackState.STATE_PLAYING, state());
        failing = true;
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertRetryAfter(7);
    }

    @Test
    public void playWaitsWhilePreparingAndRebuildsAtOnceBetweenRetries() {
        preparationDelay = 5000;
        startService();
        command(new Intent(RadioPlaybackService.ACTION_PLAY));
        car().onPlay(PKG, PID, UID);
        settle();
        assertEquals(1, players.size());
        assertEquals(PlaybackState.STATE_BUFFERING, state());

        idleFor(5000);
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        car().onPlay(PKG, PID, UID);
        settle();
        assertEquals(2, players.size());
    }

    // ---- the host's part ----

    private void startService() {
        service = Robolectric.setupService(RadioPlaybackService.class);
        browser = null;
        settle();
    }

    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) command(intent);
    }

    /** Lets archive downloads finish, then runs what they and the app posted to the main thread. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("RGL-")) {
                try {
                    thread.join(30_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertRetryAfter(int seconds) {
        int created = players.size();
        idleFor(seconds * 1000L - 1);
        assertEquals(created, players.size());
        idleFor(1);
        assertEquals(created + 1, players.size());
    }

    private void assertPlaying(String url) {
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(PlaybackState.STATE_PLAYING, state());
    }

    private MediaBrowser browser() {
        if (browser == null) {
            ComponentName component = new ComponentName(app, RadioPlaybackService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(component,
                    service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
            browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
            browser.connect();
            settle();
        }
        return browser;
    }

    private List<MediaBrowser.MediaItem> browse(String parentId) {
        List<MediaBrowser.MediaItem> listed = new ArrayList<>();
        browser().subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
                listed.clear();
                listed.addAll(children);
            }
        });
        settle();
        browser.unsubscribe(parentId);
        return listed;
    }

    private MediaBrowser.MediaItem item(String mediaId) {
        MediaBrowser.MediaItem[] found = {null};
        browser().getItem(mediaId, new MediaBrowser.ItemCallback() {
            @Override
            public void onItemLoaded(MediaBrowser.MediaItem item) {
                found[0] = item;
            }
        });
        settle();
        return found[0];
    }

    private static List<String> ids(List<MediaBrowser.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowser.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    private static String archiveId(String url) {
        return "rgl_archive_item:" + Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /** What a car screen's controller reaches: the session's callback binder. */
    private static MediaSession.CallbackStub car() {
        return ReflectionHelpers.getField(RecordingSession.session, "mCbStub");
    }

    private static String title(MediaBrowser.MediaItem item) {
        return item.getDescription().getTitle().toString();
    }

    private static String subtitle(MediaBrowser.MediaItem item) {
        return item.getDescription().getSubtitle().toString();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private static int state() {
        return RecordingSession.state.getState();
    }

    private static String metadata(String key) {
        return RecordingSession.metadata.getString(key);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        return shadowOf(notificationManager()).getNotification(7472);
    }

    private AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }
}
