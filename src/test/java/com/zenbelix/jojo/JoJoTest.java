/*
 * Runs the app's jobs and edge rules end to end under Robolectric, against a temporary JSON
 * database file and shadow media players registered per track URL. Each test builds MainActivity,
 * and moves time forward only through pump(), so database answers, splash delays, player progress
 * and service start and stop requests happen in a fixed order. The test then reads the result from
 * shared preferences through stored(), from views and the shown fragment by id, and from the
 * service's private mediaPlayer field through reflection.
 */
package com.zenbelix.jojo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseError;
import com.zenbelix.jojo.activities.MainActivity;
import com.zenbelix.jojo.fragments.AboutUsFragment;
import com.zenbelix.jojo.fragments.ContactUsFragment;
import com.zenbelix.jojo.fragments.HomeFragment;
import com.zenbelix.jojo.fragments.SplashFragment;
import com.zenbelix.jojo.helpers.Utilities;
import com.zenbelix.jojo.services.MediaPlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/**
 * The jobs of ../shared/jobs.md, driven from MainActivity under Robolectric, then the rules they rest on. The test
 * does the host's part: it delivers the started service intents to one MediaPlayerService and its stops to destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class JoJoTest {

    /**
     * Track length in milliseconds: 125000 ms is 125 s, which the home screen is expected to show
     * as "02:05".
     */
    private static final int DURATION = 125000;

    /**
     * Gives each test a fresh directory, so database edits made by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private File database;
    /**
     * Replaced by each launch or rebuild; the view and fragment helpers read the latest activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null while no service runs; it is set on the first started intent and cleared on destroy, so
     * tests assert null to show the service was torn down.
     */
    private ServiceController<MediaPlayerService> service;
    /**
     * Incremented for each delivered start command, so every start within a test gets a distinct
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        database = folder.newFile("firebase-database.json");
        // DatabaseReference reads this path afresh on every listener, so rewriting or deleting the
        // file between launches changes what the next load sees.
        System.setProperty("firebase.database", database.getPath());
        // A player call in a state that doesn't allow it fails the test, as it fails on a device.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        // Default data: admin uid1 with setting_play_frequently 3, and tracks t1, t2 and t3 under
        // uid1.
        writeDatabase("t1", "t2", "t3");
        for (String id : new String[]{"t1", "t2", "t3"}) {
            // Registers each track URL with the shadow player, with a 125000 ms duration and no
            // preparation delay, so prepare finishes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    // ++++++++++++++++++++++++++++++++++++ Jobs ++++++++++++++++++++++++++++++++++++

    @Test
    public void launchShowsSplashThenHomeAndClearsPlayFrequently() {
        // Seeded before launch so the assertion below can show the launch cleared it.
        Utilities.storeData(context, Utilities.PLAY_FREQUENTLY, "9");
        // With no network the load chain can't store a fresh value, so a null afterwards shows it
        // was cleared rather than overwritten.
        disconnect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown() instanceof SplashFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());

        // 1900 ms still shows the splash and 100 ms more shows home, which pins the switch at
        // exactly 2 s.
        pump(Duration.ofMillis(1900));
        assertTrue(shown() instanceof SplashFragment);
        pump(Duration.ofMillis(100));
        assertTrue(shown() instanceof HomeFragment);
        assertNull(stored(Utilities.PLAY_FREQUENTLY));

        // Home pressed within the 2 s: the splash waits, and shows home 2 s after it is back.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump(Duration.ofSeconds(1));
        // Simulates pressing Home one second into the splash.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Three seconds in the background runs past the original 2 s deadline while the activity
        // is stopped.
        pump(Duration.ofSeconds(3));
        controller.restart().resume();
        // The splash is expected to restart its full 2 s once the activity is back.
        pump(Duration.ofSeconds(2));
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void loadChainStoresFirstTrackAndShowsIt() {
        // Covers the 2 s splash; the database answers are posted to the main looper, so the load
        // chain completes inside this wait.
        launch();
        assertEquals("Track t1", text(R.id.tv_home__title));
        assertEquals("uid1", stored(Utilities.UID));
        assertEquals("3", stored(Utilities.PLAY_FREQUENTLY));
        assertEquals("t1", stored(Utilities.TRACK_ID));
        assertEquals(url("t1"), stored(Utilities.TRACK_DOWNLOAD_URL));
        // The fetch date is stored as dd/MM/yyyy; a fresh fetch stores today.
        assertEquals(daysAgo(0), stored("DATE"));
        assertEquals(View.VISIBLE, view(R.id.iv_home__play).getVisibility());
        assertEquals(View.GONE, view(R.id.pb_home__loading).getVisibility());
    }

    @Test
    public void storedTrackKeptWhilePlayFrequentlyDaysRunThenNextFetched() throws Exception {
        // Stored two days ago with a play frequency of 3 days: 2 < 3, so the stored track, named
        // "Stored", stays.
        storeTrack("t1", daysAgo(2));
        launch();
        assertEquals("Stored", text(R.id.tv_home__title));

        // Three days ago reaches the frequency of 3, so the next track, t2, is fetched and the
        // date resets to today.
        storeTrack("t1", daysAgo(3));
        launch();
        assertEquals("Track t2", text(R.id.tv_home__title));
        assertEquals(daysAgo(0), stored("DATE"));

        // An admin without setting_play_frequently keeps the stored track.
        Files.write(database.toPath(), "{\"admins\":{\"a1\":{\"admin_id\":\"uid1\"}}}".getBytes(StandardCharsets.UTF_8));
        // This admin entry has no setting_play_frequently, and the track stored by the previous
        // launch is expected to remain.
        launch();
        assertEquals("Track t2", text(R.id.tv_home__title));
    }

    @Test
    public void loadErrorsAreShown() throws Exception {
        // An empty object has neither admins nor tracks.
        Files.write(database.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("Sorry, No tracks available.", snackbar());

        storeTrack("t1", daysAgo(3));
        // With no ids the admin exists but its tracks node is empty, so the due stored track has
        // nothing to replace it and the title is cleared.
        writeDatabase();
        launch();
        assertEquals("Sorry, No tracks available.", snackbar());
        assertEquals("", text(R.id.tv_home__title));

        // A missing file makes the read throw IOException, which answers onCancelled with
        // DatabaseError.UNAVAILABLE.
        assertTrue(database.delete());
        launch();
        assertEquals("Error: " + DatabaseError.UNAVAILABLE, snackbar());

        // The connectivity check is expected to report before any database read.
        disconnect();
        launch();
        assertEquals("Please enable internet connection.", snackbar());
    }

    @Test
    public void playPausesAndResumes() {
        launch();
        view(R.id.iv_home__play).performClick();
        // A zero pump still delivers the service start and lets the zero-delay prepare finish.
        pump(Duration.ZERO);
        assertEquals(DURATION, seekBar().getMax());
        assertEquals("02:05", text(R.id.tv_home__total_duration));
        assertEquals("00:00", text(R.id.tv_home__current_duration));
        assertIcon(R.drawable.ic_pause);
        assertTrue(player().isPlaying());

        // One second of looper time advances the shadow player and the progress updates to 1000
        // ms.
        pump(Duration.ofSeconds(1));
        assertEquals(1000, seekBar().getProgress());
        assertEquals("00:01", text(R.id.tv_home__current_duration));

        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(1));
        assertIcon(R.drawable.ic_play);
        assertEquals(Utilities.PAUSED, stored(Utilities.PLAY_STATUS));
        assertFalse(player().isPlaying());

        // Resumes from 1000 ms; after one more second the time reads 00:02, so the paused second
        // did not count.
        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(1));
        assertIcon(R.drawable.ic_pause);
        assertEquals("00:02", text(R.id.tv_home__current_duration));
    }

    @Test
    public void seekPausesWhileTouchedThenSeeksAndResumes() {
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(1));
        // Taken from the shadow so the test can drive a drag without touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar()).getOnSeekBarChangeListener();

        // Touching the bar is expected to pause playback while the drag lasts.
        drag.onStartTrackingTouch(seekBar());
        drag.onProgressChanged(seekBar(), 60000, true);
        pump(Duration.ZERO);
        assertFalse(player().isPlaying());

        // Releasing seeks to 60000 ms and resumes, so one second later it reads 61000 ms, shown as
        // 01:01.
        drag.onStopTrackingTouch(seekBar());
        pump(Duration.ofSeconds(1));
        assertTrue(player().isPlaying());
        assertEquals("01:01", text(R.id.tv_home__current_duration));

        // A drag while paused also resumes, with the progress shown again.
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        drag.onStartTrackingTouch(seekBar());
        // From paused, a drag to 30000 ms plus one second of play gives 31000 ms, shown as 00:31.
        drag.onProgressChanged(seekBar(), 30000, true);
        pump(Duration.ZERO);
        drag.onStopTrackingTouch(seekBar());
        pump(Duration.ofSeconds(1));
        assertIcon(R.drawable.ic_pause);
        assertEquals("00:31", text(R.id.tv_home__current_duration));
    }

    @Test
    public void completionResetsAndPlayStartsAgain() {
        // Replaces the setUp entry for t1 with a 2000 ms track, so the 3 s pump below passes its
        // completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("t1")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(3));
        assertEquals(0, seekBar().getProgress());
        assertEquals("", text(R.id.tv_home__current_duration));
        assertEquals("", text(R.id.tv_home__total_duration));
        assertIcon(R.drawable.ic_play);

        // After completion a press starts the track again from the start.
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        assertIcon(R.drawable.ic_pause);
        assertTrue(player().isPlaying());
    }

    @Test
    public void aboutUsAndContactUsReturnHome() {
        launch();
        view(R.id.tv_home__about_us).performClick();
        pump(Duration.ZERO);
        assertTrue(shown() instanceof AboutUsFragment);
        view(R.id.iv_about_us__back).performClick();
        pump(Duration.ZERO);
        assertTrue(shown() instanceof HomeFragment);

        view(R.id.tv_home__contact_us).performClick();
        pump(Duration.ZERO);
        assertTrue(shown() instanceof ContactUsFragment);
        // System back from Contact Us returns home and keeps the loaded title.
        controller.get().onBackPressed();
        pump(Duration.ZERO);
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("Track t1", text(R.id.tv_home__title));
    }

    @Test
    public void backOnHomeExitsOnSecondPressAndOnSplashFinishes() {
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        MediaPlayer player = player();

        // The first back press only warns.
        controller.get().onBackPressed();
        pump(Duration.ZERO);
        assertEquals("Please click again to exit", snackbar());
        assertFalse(controller.get().isFinishing());

        // The second press finishes; the player is expected released to END and the service
        // destroyed.
        controller.get().onBackPressed();
        pump(Duration.ZERO);
        assertTrue(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(service);

        // A back press on the splash finishes at once, without waiting for the 2 s delay.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rotationKeepsTrackAndPausedProgress() {
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(1));
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        // Deleting the database means any reload after rotation would fail with a snackbar, so no
        // snackbar shows the state was restored and not reloaded.
        assertTrue(database.delete());

        // Adding the landscape qualifier and recreating simulates rotation.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        pump(Duration.ZERO);
        assertEquals("Track t1", text(R.id.tv_home__title));
        assertEquals(DURATION, seekBar().getMax());
        assertEquals(1000, seekBar().getProgress());
        assertEquals("00:01", text(R.id.tv_home__current_duration));
        assertEquals("02:05", text(R.id.tv_home__total_duration));
        assertNull(snackbar());
    }

    @Test
    public void serviceStoppedClearsHomeAndPlayReportsNoTrack() {
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ofSeconds(1));

        // Stopping from outside is delivered by the next pump, which destroys the service.
        context.stopService(new Intent(context, MediaPlayerService.class));
        pump(Duration.ofSeconds(1));
        assertEquals("", text(R.id.tv_home__title));
        assertEquals("", text(R.id.tv_home__current_duration));
        assertEquals("", text(R.id.tv_home__total_duration));
        // The play button is expected greyed with the inactive colour through an SRC_ATOP filter.
        int inactive = context.getResources().getColor(R.color.colorInactiveButton);
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_ATOP), ((ImageView) view(R.id.iv_home__play)).getColorFilter());

        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        assertEquals("Sorry, No tracks available.", snackbar());

        // After recreation the cleared track must stay cleared.
        controller.recreate();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        assertEquals("Sorry, No tracks available.", snackbar());
    }

    // ++++++++++++++++++++++++++++++++++++ Rules +++++++++++++++++++++++++++++++++++

    @Test
    public void storedDateOnOrAfterTodayKeepsTrack() {
        // 0 is today and -1 is tomorrow; a date on or after today keeps the stored track.
        for (int daysAgo : new int[]{0, -1}) {
            storeTrack("t1", daysAgo(daysAgo));
            launch();
            assertEquals("Stored", text(R.id.tv_home__title));
        }
    }

    @Test
    public void playPressedAgainWhileTrackPreparesPlaysIt() {
        // A 1000 ms preparation delay keeps t1 preparing while the user leaves home and comes
        // back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("t1")), new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        launch();
        view(R.id.iv_home__play).performClick();
        pump(Duration.ZERO);
        view(R.id.tv_home__about_us).performClick();
        pump(Duration.ZERO);
        controller.get().onBackPressed();
        pump(Duration.ZERO);
        view(R.id.iv_home__play).performClick();
        // One second lets the pending prepare finish, and the second press must end up playing.
        pump(Duration.ofSeconds(1));
        assertTrue(player().isPlaying());
        assertIcon(R.drawable.ic_pause);
    }

    @Test
    public void serviceWithoutUrlStopsItself() {
        launch();
        // An intent without a URL; the service is expected to stop itself, which
        // deliverServiceCalls turns into a destroy.
        context.startService(new Intent(context, MediaPlayerService.class));
        pump(Duration.ZERO);
        assertNull(service);
        assertEquals("", text(R.id.tv_home__title));
    }

    // +++++++++++++++++++++++++++++++++++ Helpers ++++++++++++++++++++++++++++++++++

    private static String url(String trackId) {
        // The same URL is used for the database entry, the stored data and the registered media,
        // so they must match.
        return "https://jojo.test/" + trackId + ".mp3";
    }

    private void writeDatabase(String... trackIds) throws Exception {
        StringBuilder tracks = new StringBuilder();
        for (String id : trackIds) {
            // Prefixes a comma for all but the first track; the two plain %s take the id and then
            // the URL, while %1$s reuses the id, so t1 gives {"track_id":"t1","name":"Track
            // t1","download_url":...}.
            tracks.append(tracks.length() == 0 ? "" : ",").append(String.format(
                    "\"%s\":{\"track_id\":\"%1$s\",\"name\":\"Track %1$s\",\"download_url\":\"%s\"}", id, url(id)));
        }
        // Tracks are keyed under uid1 to match the admin_id.
        String json = "{\"admins\":{\"a1\":{\"admin_id\":\"uid1\",\"setting_play_frequently\":3}},"
                + "\"tracks\":{\"uid1\":{" + tracks + "}}}";
        Files.write(database.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the preferences a completed load would leave; the name "Stored" tells a kept track
     * apart from a fetched "Track tN".
     */
    private void storeTrack(String trackId, String date) {
        Utilities.storeData(context, Utilities.UID, "uid1");
        Utilities.storeData(context, Utilities.TRACK_ID, trackId);
        Utilities.storeData(context, Utilities.TRACK_NAME, "Stored");
        Utilities.storeData(context, Utilities.TRACK_DOWNLOAD_URL, url(trackId));
        Utilities.storeData(context, "DATE", date);
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // A negative count moves forward, so daysAgo(-1) is tomorrow; the format matches the
        // stored DATE.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
    }

    private String stored(String key) {
        return Utilities.retrieveData(context, key);
    }

    private void disconnect() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds covers the splash delay.
        pump(Duration.ofSeconds(2));
    }

    /** Runs the main looper for the given time, delivering what the app asks of MediaPlayerService. */
    private void pump(Duration duration) {
        // Delivering first lets a service started by the last click exist before time passes;
        // delivering again handles starts made during the idle.
        deliverServiceCalls();
        shadowOf(getMainLooper()).idleFor(duration);
        deliverServiceCalls();
    }

    private void deliverServiceCalls() {
        ShadowApplication app = shadowOf(context);
        // Repeats until a pass finds no start or stop, since starting or destroying the service
        // can post work that starts or stops it again.
        boolean busy = true;
        while (busy) {
            shadowOf(getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
                // Built once; later intents reach the same instance, as with a running service.
                if (service == null) {
                    service = Robolectric.buildService(MediaPlayerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                // A stopSelf during the command tears the service down at once.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    destroyService();
                }
            }
            // The stop request is taken even when no service runs, and is then ignored; one stop
            // is handled per pass.
            if (app.getNextStoppedService() != null && service != null) {
                destroyService();
                busy = true;
            }
        }
    }

    private void destroyService() {
        service.destroy();
        service = null;
    }

    private MediaPlayer player() {
        try {
            // Needs a running service; with service null this throws NullPointerException.
            Field field = MediaPlayerService.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(service.get());
        } catch (ReflectiveOperationException e) {
            // Turns a renamed or missing field into a test failure.
            throw new AssertionError(e);
        }
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_main__container);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.sb_home__progress);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String snackbar() {
        TextView snackbar = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is shown, which tests assert with assertNull.
        return snackbar == null ? null : snackbar.getText().toString();
    }

    private void assertIcon(int drawable) {
        // Compares the resource id the play button's drawable was created from.
        assertEquals(drawable, shadowOf(((ImageView) view(R.id.iv_home__play)).getDrawable()).getCreatedFromResId());
    }
}
