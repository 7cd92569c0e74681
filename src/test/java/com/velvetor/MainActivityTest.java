/*
 * Robolectric tests that drive MainActivity end to end. start brings up RadioListsServer, a local
 * HTTP server for the list files and MP3 streams. It points the JVM's HTTP proxy at that server
 * before the activity is built, so every fetch the app makes during setup goes there. Each test
 * then taps views and polls the main looper until the expected state shows. A ShadowAudioTrack
 * listener records the sample rate of each PCM write into played, and plays reads it. stop tears
 * down the player and the server after every test.
 */
package com.velvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import radiolists.RadioListsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Static because start is static and is also called from RunApp; stop() resets it to null so a
	 * later teardown never stops it twice.
	 */
	static HttpServer server;

	MainActivity activity;

	// sample rates of the PCM that reached an AudioTrack
	final List<Integer> played = new CopyOnWriteArrayList<>();

	// Starts MainActivity as the launcher does, the list server stand-in serving root behind the JVM's proxy setting.
	static MainActivity start(Path root) throws Exception {
		server = RadioListsServer.start(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		MainActivity activity = create();
		// Without network the loading dialog stays up, so start only returns for runs that can
		// reach the server.
		waitFor(() -> !activity.Progress_Dialog_Chargement_Interstitiel.isShowing());
		return activity;
	}

	static MainActivity create() throws Exception {
		// setup() drives the new activity through its lifecycle up to resumed and visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 s; each pass idles Robolectric's main looper, because
		// tasks posted to it, such as MultiPlayer's callbacks, run only when it is idled.
		for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
			// Checked before idling, so a condition that never holds fails after about 20 s
			// instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Notification notification() {
		return shadowOf(MainActivity.getNotificationManager()).getNotification(1);
	}

	@After
	public void stop() {
		// Stops playback before the server goes, so the player's thread ends at its next frame.
		if (activity != null)
			activity.aacMp3Player.stop();
		// stop(0) closes the server at once, without waiting for open stream exchanges.
		if (server != null)
			server.stop(0);
		server = null;
	}

	void startApp() throws Exception {
		startApp(RadioListsServer.ROOT);
	}

	void startApp(Path root) throws Exception {
		activity = start(root);
		// Each PCM write appends its sample rate, so the last entry tells which stream played most
		// recently.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(format.getSampleRate()));
	}

	// taps station or control id once the app takes taps again, and waits for what it shows
	void tap(int id, BooleanSupplier shown) throws InterruptedException {
		View v = activity.findViewById(id);
		waitFor(v::isEnabled);
		// performClick is true only when a click listener ran, so a view with no listener fails
		// here.
		assertTrue(v.performClick());
		waitFor(shown);
	}

	boolean plays(int sampleRate) {
		// Playing means isStopped is 0 and the latest write had this rate; a stale entry from an
		// earlier station can still match, which is why the play/pause test clears played.
		return activity.isStopped == 0 && !played.isEmpty() && played.get(played.size() - 1) == sampleRate;
	}

	boolean shows(View v, int drawable) {
		// Two Drawables loaded from one resource are distinct objects but share one ConstantState,
		// so comparing states tells which resource the background came from.
		return v.getBackground().getConstantState() == activity.getDrawable(drawable).getConstantState();
	}

	String title() {
		return activity.album.getText().toString();
	}

	@Test
	public void startLoadsTheListsAndShowsTheStations() throws Exception {
		startApp();
		assertEquals(View.VISIBLE, activity.PlayPause.getVisibility());
		assertEquals(View.VISIBLE, activity.Volume_Bar.getVisibility());
		// There are 40 buttons over the pages; only the first 24 show a station from the served
		// list, and the rest stay invisible.
		for (int i = 0; i < 40; i++)
			assertEquals(i < 24 ? View.VISIBLE : View.INVISIBLE, activity.Radios_Button[i].getVisibility());
		assertEquals("Radio Argentina", activity.Liste_Noms_Radios[0]);
		assertSame(activity.getDrawable(R.drawable.drapeaux_uk).getConstantState(), activity.Radios_Images[23].getDrawable().getConstantState());
		assertEquals("Velvetor Radio", title());
		assertEquals("Velvetor Radio", notification().extras.getString(Notification.EXTRA_TITLE));
		// CloseNotif is started at launch so that removing the task later cancels notification 1.
		assertEquals(CloseNotif.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// a rotation creates it again in the same process
		activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		// The recreated instance loads its names again; the wait polls until slot 0 is filled.
		waitFor(() -> "Radio Argentina".equals(activity.Liste_Noms_Radios[0]));
	}

	@Test
	public void withoutNetworkTheAppSaysSoAndLoadsNothing() throws Exception {
		// a tablet with no mobile radio, its wifi off
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks wifi as disconnected and removes the mobile network info, so no connected network
		// is found.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		activity = create();
		// One idle runs the posted work, including the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR : No Access to Internet"));
		assertTrue(activity.Progress_Dialog_Chargement_Interstitiel.isShowing());
		assertNull(activity.Liste_Noms_Radios[0]);
	}

	@Test
	public void tappingAStationPlaysItAnotherSwitchesAndTheSameStops() throws Exception {
		startApp();
		// The station streams differ in sample rate, so the rate of the latest PCM identifies the
		// one playing: 22050 Hz for button0, 16000 for button22.
		tap(R.id.button0, () -> plays(22050));
		assertEquals("Radio Argentina", title());
		assertEquals("Radio Argentina", notification().extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shows(activity.Radios_Button[0], R.drawable.btn_green));
		assertTrue(shows(activity.PlayPause, R.drawable.pause));

		// the icy:// station, at 16000 Hz
		tap(R.id.button22, () -> plays(16000));
		assertEquals("Radio Switzerland", title());
		assertTrue(shows(activity.Radios_Button[0], R.drawable.btn_black));

		// Tapping the station that is playing stops it, which sets isStopped to 1.
		tap(R.id.button22, () -> activity.isStopped == 1);
		assertTrue(shows(activity.PlayPause, R.drawable.play));
	}

	@Test
	public void playPauseStopsAndRestartsTheStation() throws Exception {
		startApp();
		activity.PlayPause.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no station chosen, play/pause only sets isStopped to -1 and leaves the title as it
		// was.
		assertEquals(-1, activity.isStopped);
		assertEquals("Velvetor Radio", title());

		tap(R.id.button1, () -> plays(16000));
		tap(R.id.PlayPause, () -> activity.isStopped == 1);
		assertTrue(shows(activity.PlayPause, R.drawable.play));
		// Cleared so the restart must be seen through a new write, not through the 16000 entry
		// left from before the pause.
		played.clear();
		tap(R.id.PlayPause, () -> plays(16000));
		assertTrue(shows(activity.PlayPause, R.drawable.pause));
	}

	@Test
	public void aStationThatFailsSaysSoAndTheNextOnePlays() throws Exception {
		startApp();
		// This station's stream cannot be read; its error shows up in the title.
		tap(R.id.button23, () -> title().equals("Radio UK : error reading the radio"));
		tap(R.id.button2, () -> plays(24000));
		assertEquals("Radio Austria", title());

		// a thread that dies is logged, and said on the screen from the main thread
		Thread dies = new Thread(() -> {
			throw new IllegalStateException("decoder died");
		});
		dies.start();
		dies.join();
		// get(0) expects no earlier log entry under that tag.
		assertEquals("decoder died", ShadowLog.getLogsForTag("MainActivity").get(0).throwable.getMessage());
		// The title still shows the old text right after join, because the update is posted to the
		// main thread and runs only once the looper is idled.
		assertEquals("Radio Austria", title());
		waitFor(() -> title().equals("Radio Austria : error reading the radio"));
	}

	@Test
	public void adsTakeTheServersIdsAndAnInterstitialEveryThirdLaunch() throws Exception {
		startApp();
		assertEquals("list-server-banner", activity.mAdView.getAdUnitId());
		// After the first play an interstitial has been shown and a new one loaded, so the
		// reference changes.
		InterstitialAd first = activity.mInterstitialAd;
		tap(R.id.button0, () -> plays(22050));
		// shown, then a new one requested when it closed
		InterstitialAd second = activity.mInterstitialAd;
		assertNotSame(first, second);
		// Traced: taps 1 and 4 replace the ad, while taps 2 and 3 keep it, which gives one
		// interstitial per three taps.
		tap(R.id.button0, () -> activity.isStopped == 1);
		tap(R.id.button0, () -> activity.isStopped == 0);
		assertSame(second, activity.mInterstitialAd);
		tap(R.id.button0, () -> activity.isStopped == 1);
		assertNotSame(second, activity.mInterstitialAd);
	}

	@Test
	public void adsFallBackOnTheBackupIdsAndStationsPlayWhenTheServerHasNoAdFiles() throws Exception {
		// This root holds the audio folder and only world.txt, so every other file request gets a
		// 404 and the app falls back on its backup ids.
		Path root = Files.createTempDirectory("no-ad-files");
		Files.createSymbolicLink(root.resolve("audio"), RadioListsServer.ROOT.resolve("audio").toAbsolutePath());
		Files.createDirectories(root.resolve("sites/radio_1"));
		Files.copy(RadioListsServer.ROOT.resolve("sites/radio_1/world.txt"), root.resolve("sites/radio_1/world.txt"));
		startApp(root);
		assertEquals("backup-banner", activity.mAdView.getAdUnitId());
		assertNotNull(activity.mInterstitialAd);
		// no interstitial frequency either
		tap(R.id.button0, () -> plays(22050));
	}

	@Test
	public void pagesTurnWithTheButtonsAndBySwiping() throws Exception {
		startApp();
		tap(R.id.next, () -> activity.lay2.isShown());
		assertEquals(View.GONE, activity.lay1.getVisibility());
		assertTrue(shows(activity.Page_Number, R.drawable.two));
		tap(R.id.previous, () -> activity.lay1.isShown());
		assertTrue(shows(activity.Page_Number, R.drawable.one));

		// A swipe from x=300 to x=100, 200 px to the left, turns to page 2; the reverse swipe
		// below turns back to page 1.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
		assertTrue(activity.lay2.isShown());
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		assertTrue(activity.lay1.isShown());
	}

	@Test
	public void theVolumeBarAndTheSystemVolumeFollowEachOther() throws Exception {
		startApp();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Moving the bar sets the system music volume directly.
		activity.Volume_Bar.setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Changing the volume here notifies no observer, so the test fires the change itself on
		// the settings URI for the music volume; waitFor then idles the looper so the handler can
		// run onChange.
		activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		waitFor(() -> activity.Volume_Bar.getProgress() == 3);
	}

	@Test
	public void otherAppsAndRatingOpenTheStore() throws Exception {
		startApp();
		activity.findViewById(R.id.Applis).performClick();
		assertEquals("https://play.google.com/store/apps/developer?id=Velvetor", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.rate).performClick();
		assertEquals("market://details?id=com.velvetor", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * A SecurityException subclass, so checkExit can throw it out of System.exit carrying the
	 * status.
	 */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	// runs quit until it calls System.exit, and gives the status; the launch count starts at count
	int exitStatus(int count, Runnable quit) throws Exception {
		// Resets the private static flag so that this quit counts the launch again, whatever an
		// earlier quit left it at.
		Field counted = MainActivity.class.getDeclaredField("valueOfCountModified");
		counted.setAccessible(true);
		counted.set(null, false);
		// commit() writes synchronously, so the seeded count is in place before quit reads it.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("launchCount", count).commit();
		// checkPermission allows everything, including the later setSecurityManager(null);
		// checkExit throws, so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			// The walk up the cause chain finds Exit inside wrappers; any other failure is
			// rethrown unchanged.
			quit.run();
		} catch (RuntimeException e) {
			// the tap's and the looper's wrappers around it
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof Exit)
					return ((Exit) t).status;
			throw e;
		} finally {
			// Removed in every case so that later tests can exit normally.
			System.setSecurityManager(null);
		}
		// Reached only when quit returned without calling System.exit.
		throw new AssertionError("no exit");
	}

	@Test
	public void quittingCountsTheLaunchOffersSharingAndExits() throws Exception {
		startApp();
		// Traced: from a count of 24, the quit button stores 25, cancels the notification and
		// opens a share chooser before exiting with 0.
		assertEquals(0, exitStatus(24, () -> activity.findViewById(R.id.quit).performClick()));
		assertNull(notification());
		assertEquals(25, activity.getPreferences(Context.MODE_PRIVATE).getInt("launchCount", 0));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void theNotificationsExitActionQuitsToo() throws Exception {
		startApp();
		assertEquals(0, exitStatus(0, () -> {
			try {
				// actions[0] is the notification's exit action; the idle below lets the main
				// looper deliver what send queued.
				notification().actions[0].actionIntent.send();
			} catch (Exception e) {
				// The checked exception is wrapped so the Runnable can throw it; since it is not
				// an Exit, exitStatus rethrows it.
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertNull(notification());
		// From 0 this quit stores 1 and starts no activity, so no chooser is opened.
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("launchCount", 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aPhoneCallStopsTheRadio() throws Exception {
		startApp();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		tap(R.id.button0, () -> plays(22050));
		// A ringing call and an off-hook call each stop playback.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor(() -> activity.isStopped == 1);
		tap(R.id.button0, () -> activity.isStopped == 0);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		waitFor(() -> activity.isStopped == 1);
	}

	@Test
	public void removingTheTaskCancelsTheNotification() throws Exception {
		startApp();
		// Built apart from the activity; onTaskRemoved cancels notification 1 and stops the
		// service itself.
		CloseNotif service = Robolectric.buildService(CloseNotif.class).create().get();
		service.onTaskRemoved(null);
		assertNull(notification());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
