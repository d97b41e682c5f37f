package pl.ixrorex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android's part for the app, under Robolectric. It launches MainActivity, hands each
 * service intent to RadioPlaybackService, lets MediaPlayer prepare any URL, connects a car screen
 * (a MediaBrowser and the session's callback binder) and takes the steps given in -Dsteps.
 * Run: mvn -q test -Dtest=RadioHost -Drgl.archive.url=http://127.0.0.1:PORT -Dsteps="tap:play,browse:rgl_root"
 */
@RunWith(RobolectricTestRunner.class)
public class RadioHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioPlaybackService service;
    private MainActivity activity;
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.setupService(RadioPlaybackService.class);
        ComponentName component = new ComponentName(app, RadioPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
        browser.connect();
        settle();
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        MediaSession.CallbackStub car = ReflectionHelpers.getField(session, "mCbStub");
        String pkg = app.getPackageName();
        int pid = Process.myPid();
        int uid = Process.myUid();

        for (String step : System.getProperty("steps", "tap:play").split(",")) {
            System.out.println("> " + step);
            String arg = step.substring(step.indexOf(':') + 1);
            List<MediaBrowser.MediaItem> listed = new ArrayList<>();
            if (step.equals("tap:play")) activity.findViewById(R.id.play_button).performClick();
            else if (step.equals("tap:stop")) activity.findViewById(R.id.stop_button).performClick();
            else if (step.equals("pause")) car.onPause(pkg, pid, uid);
            else if (step.equals("play")) car.onPlay(pkg, pid, uid);
            else if (step.startsWith("choose:")) car.onPlayFromMediaId(pkg, pid, uid, arg, null);
            else if (step.startsWith("say:")) car.onPlayFromSearch(pkg, pid, uid, arg, null);
            else if (step.startsWith("browse:")) {
                browser.subscribe(arg, new MediaBrowser.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                        listed.clear();
                        listed.addAll(children);
                    }
                });
            } else System.out.println("  unknown step; steps: tap:play tap:stop browse:ID choose:ID say:TEXT pause play");
            settle();
            if (step.startsWith("browse:")) browser.unsubscribe(arg);
            report(listed);
        }
    }

    /** Hands started-service intents to the service, lets archive loads finish and runs the main looper dry. */
    private void settle() throws InterruptedException {
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("RGL-")) thread.join(30_000);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void report(List<MediaBrowser.MediaItem> listed) {
        System.out.println("  status: " + ((TextView) activity.findViewById(R.id.status_text)).getText());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (shown.isEmpty()) System.out.println("  notification: none");
        for (Notification notification : shown) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (MediaBrowser.MediaItem item : listed) {
            System.out.println("  " + item.getMediaId() + " | " + item.getDescription().getTitle() + " | "
                    + item.getDescription().getSubtitle() + " | " + (item.isPlayable() ? "playable" : "browsable"));
        }
    }
}
