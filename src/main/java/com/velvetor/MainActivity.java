/*
 * Runs a radio player screen whose station buttons sit on two pages that can be swiped, streaming
 * the chosen station through MultiPlayer and mirroring its name in an ongoing notification with an
 * Exit action. At startup four AsyncTasks run in parallel: three fetch the station list, the ad
 * unit ids and the interstitial frequency, and one polls their volatile flags until all three are
 * set before it reveals the controls. Playback state comes back only through the PlayerCallback,
 * which writes isStopped. Wait_For_Mp3_Stop polls isStopped before each new stream starts, so a
 * switch waits for the previous stream to report that it stopped.
 */
package com.velvetor;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Shared player; its state changes arrive only through clb.
	 */
	MultiPlayer aacMp3Player;

	/**
	 * Number of stations, parsed from the nb_radios string resource; it sizes the name, URL and
	 * image arrays.
	 */
	int MPs_Total_Number;

	/**
	 * Index of the selected station, or -1 when none is selected; it indexes Liste_Radios,
	 * Liste_Noms_Radios and Radios_Button together.
	 */
	int Radio_A_Lire = -1;

	/**
	 * Selection from the previous Launch_Radio call, compared with Radio_A_Lire to tell a tap on
	 * the same station from a switch.
	 */
	int Radio_Lue_Avant = -1;

	Button[] Radios_Button;

	ImageView[] Radios_Images;

	/**
	 * Stream URLs, at the same index as Liste_Noms_Radios; both are filled by
	 * From_File_To_Tableau.
	 */
	String[] Liste_Radios;
	
	Button Next;

	Button Previous;

	String[] Liste_Noms_Radios;

	TextView album;

	/**
	 * Blinks the selected button: Stop_La_Radio starts it on a stopped station and
	 * Wait_For_Mp3_Stop clears it when play begins, so a steady green button means playing.
	 */
	Animation animation = new AlphaAnimation(1, 0); // Change ALPHA from fully visible to invisible

	/**
	 * URL handed from Play_Une_Radio to Wait_For_Mp3_Stop, which starts it once the old stream has
	 * stopped.
	 */
	String Copie_Flux = null;

	/**
	 * Volatile because the player callback writes it and a background task polls it; the codes are
	 * listed in the comment inside clb.
	 */
	volatile int isStopped = -1;

	int isStarted = -1;

	int isPlaying = -1;
	
	Button Autres_Applis;
		
	/**
	 * Show an interstitial on every Nth station tap; it stays 0, which disables interstitials, if
	 * the frequency file could not be read.
	 */
	int Frequence_Interstitiel;
	
	LinearLayout lay1;

	LinearLayout lay2;
	
	private float x1;

	/**
	 * Translates player events into the isStarted, isStopped and isPlaying fields that the rest of
	 * the activity polls.
	 */
	PlayerCallback clb = new PlayerCallback() {

		@Override
		public void playerStarted() {
			isStarted = 1;
			isStopped = 0;
		}

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
			// The parameter shadows the field, so MainActivity.this is needed to reach the field.
			if (isPlaying)
				MainActivity.this.isPlaying = 1;
			isStopped = 0;
		}

		// isStopped:
		// -1 = nothing played yet
		// 0 = playing
		// 1 = stopped

		@Override
		public void playerStopped(int perf) {
			isStopped = 1;
			isStarted = 0;
			isPlaying = 0;
		}

		@Override
		public void playerException(Throwable t) {
			// The error path first marks the player stopped, so any Wait_For_Mp3_Stop waiting on
			// isStopped can finish, and then stops it and shows the error text.
			playerStopped(0);
			Stop_La_Radio();
			album.setText(Liste_Noms_Radios[Radio_A_Lire] + getString(R.string.error_reading_radio));
		}

		@Override
		public void playerMetadata(String key, String value) {
		}

		@Override
		public void playerAudioTrackCreated(AudioTrack arg0) {
		}
	};
		
	Button PlayPause;

	Button Page_Number;
	
	private static boolean valueOfCountModified;

	// a process takes URL's stream handler factory once
	private static boolean icyFactorySet;

	// the handler a crash of the main thread goes to
	private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	SeekBar Volume_Bar;

	/**
	 * Each of these three flags is set to 1 in the matching task's onPostExecute, even after a
	 * failed download, and Chargement_Appli_Complet waits until they sum to 3.
	 */
	volatile int Fichier_Pubs_Ids_Charge = 0;

	volatile int Fichier_Liste_Radios_Charge = 0;

	volatile int Fichier_Frequence_Interstitiel_Charge = 0;
	
	/**
	 * Counts station taps made while an interstitial was loaded; Launch_Radio takes it modulo
	 * Frequence_Interstitiel.
	 */
	int Compteur_Frequence_Interstitiel = 0;

	NetworkInfo wifiInfo, mobileInfo;
	
	NotificationCompat.Builder mBuilder;

	/**
	 * Static, with the getter below, so code outside this activity can reach the manager that
	 * posts notification id 1.
	 */
	private static NotificationManager notificationManager;

	boolean playPause;

	Intent intentPause;

	PhoneStateListener listener;

	ConnectivityManager connectivityManager;

	ProgressDialog Progress_Dialog_Chargement_Interstitiel;

	SettingsContentObserver mSettingsContentObserver;

	String nomDeveloppeur;

	String country;

	String backup_banner_id;

	String backup_interstitial_id;

	InterstitialAd mInterstitialAd;

	private String interstitial_id;

	private String banner_id;

	AdView mAdView;

	AdRequest adRequest;

	RelativeLayout adContainer;

	/**
	 * Returns null until onCreate has run.
	 */
	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}


	/**
	 * Converts the screen width from pixels to dp for the adaptive banner, for example 1080 px at
	 * density 2.625 gives 411 dp.
	 */
	private AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		country = getString(R.string.country);
		backup_banner_id = getString(R.string.backup_banner_id);
		backup_interstitial_id = getString(R.string.backup_interstitial_id);
		
		adContainer = findViewById(R.id.adMobView);	
		AdSize adSize = getAdSize();
		// Instantiate an AdView view
		mAdView = new AdView(this);
		mAdView.setAdSize(adSize);
		adRequest = new AdRequest.Builder().build();

		// Throws NumberFormatException if the resource is not an integer.
		MPs_Total_Number = Integer.parseInt(getString(R.string.nb_radios));

		Liste_Radios = new String[MPs_Total_Number];
		Liste_Noms_Radios = new String[MPs_Total_Number];

		intentPause = new Intent(this, CloseNotif.class);
		startService(intentPause);

		// Tapping the notification body reopens this activity with its launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// The Exit action broadcasts this action string, which mReceiver, registered below,
		// handles.
		Intent closeNotifIntent = new Intent("android.intent.CLOSE_ACTIVITY");
		PendingIntent quitMainActivity = PendingIntent.getBroadcast(this, 0, closeNotifIntent, 0);

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notif);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create a NotificationChannel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The same channel id is passed to the builder below; it must match for the
			// notification to appear on API 26 and later.
			NotificationChannel notificationChannel = new NotificationChannel(getPackageName() + "_channel_id", getPackageName() + "_channel_id", NotificationManager.IMPORTANCE_LOW);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Notification id 1 is used for every notify and cancel in this class, so updates replace
		// this one notification.
		mBuilder =
				new NotificationCompat.Builder(this, getPackageName() + "_channel_id")
				.setSmallIcon(getNotificationIcon())
				.setLargeIcon(largeIcon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()).toString()) // Sliding title
				.setAutoCancel(false)
				.addAction(getActionNotificationIcon(), "Exit", quitMainActivity)
				.setContentIntent(contentIntent)
				.setPriority(128)
				.setOngoing(true);

		IntentFilter filter = new IntentFilter("android.intent.CLOSE_ACTIVITY");
		registerReceiver(mReceiver, filter);
		notificationManager.notify(1, mBuilder.build());

		// The if applies only to the factory call; the JVM allows setURLStreamHandlerFactory once
		// per process and throws an Error on a second call, and the static flag survives
		// recreation of the activity.
		if (!icyFactorySet)
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
		{
			public URLStreamHandler createURLStreamHandler(String protocol)
			{
				// Returning null for any other protocol leaves the default handlers for http and
				// the rest in place.
				if ("icy".equals(protocol))
					return new IcyURLStreamHandler();
				return null;
			}
		});
		icyFactorySet = true;

		Autres_Applis = findViewById(R.id.Applis);
		Previous = findViewById(R.id.previous);
		Next = findViewById(R.id.next);
		Volume_Bar = findViewById(R.id.seekBar1);
		aacMp3Player = new MultiPlayer(clb);
		animation.setDuration(500); // duration - half a second
		animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
		animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
		Progress_Dialog_Chargement_Interstitiel = new ProgressDialog(this,R.style.MyTheme);
		Progress_Dialog_Chargement_Interstitiel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable; it is dismissed only in Chargement_Appli_Complet.onPostExecute.
		Progress_Dialog_Chargement_Interstitiel.show();
		Progress_Dialog_Chargement_Interstitiel.setCancelable(false);
		Progress_Dialog_Chargement_Interstitiel.setCanceledOnTouchOutside(false);
		mSettingsContentObserver = new SettingsContentObserver(this,new Handler());
		// Keep the volume bar in sync with system volume changes
		this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
		
		Volume_Bar.setVisibility(View.INVISIBLE);
		
		// Starts the loaders, which also expect PlayPause, the buttons and the other views; those
		// lookups follow synchronously on the UI thread before any onPostExecute can run.
		Gerer_Connexion_Internet();
		
		PlayPause = findViewById(R.id.PlayPause);
		Page_Number = findViewById(R.id.page_number);
		PlayPause.setVisibility(View.INVISIBLE);
		playPause = true;
		// Forty slots; buttons at or past MPs_Total_Number are hidden. The lookups rely on the
		// button, image and flag drawable ids being consecutive, starting at button0, imageView0
		// and drapeaux_argentina.
		Radios_Button = new Button[40];
		Radios_Images = new ImageView[MPs_Total_Number];
		for (int j = 0; j < Radios_Button.length; j++)
		{
			Radios_Button[j] = findViewById(R.id.button0 + j);
			if (j < MPs_Total_Number)
			{
				Radios_Images[j] = findViewById(R.id.imageView0 + j);
				Radios_Images[j].setImageResource(R.drawable.drapeaux_argentina + j);
			}
			else
				Radios_Button[j].setVisibility(View.INVISIBLE);
		}
		album = findViewById(R.id.textView1);
		album.setText(getApplicationInfo().loadLabel(getPackageManager()).toString());

		lay1 = findViewById(R.id.p1);
		lay2 = findViewById(R.id.p2);
		// Page 2 starts hidden, so lay1.isShown() is true at first and Changer_Page moves forward.
		lay2.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() 
	{ 
		super.onPause();
		// Starts the CloseNotif service again each time the activity leaves the foreground, as
		// onCreate does.
		startService(intentPause); 	
	}




	// The BroadcastReceiver that
	// listens for the
	// notification's Exit action
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Exit is clicked
			// so, remove the notification
			// from the notification Bar and close the app
			notificationManager.cancel(1);
			Logique_Complete_Partage_Application();
			System.exit(0);
		}
	};

	@Override
	protected void onDestroy() { 
		// Undoes every registration made in onCreate and Gerer_Les_Appels, then stops playback.
		notificationManager.cancel(1);
		unregisterReceiver(mReceiver);
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		if (listener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		Stop_La_Radio();
		super.onDestroy(); 
		}

	/**
	 * Picks the white variant of the icon from API 21 on; the next method does the same for the
	 * Exit action icon.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.icon_mini_lolli : R.drawable.icon_mini;
	}

	private int getActionNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.quitter_lolli : R.drawable.quitter;
	}

	/**
	 * The loaders start only when Wi-Fi or mobile data reports a connection; otherwise a toast is
	 * shown and no task runs.
	 */
	public void Gerer_Connexion_Internet()
	{
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ((wifiInfo == null || !wifiInfo.isConnected()) && (mobileInfo == null || !mobileInfo.isConnected()))
				{
					Toast.makeText(getApplicationContext(), "ERROR : No Access to Internet. Please check your 3G, 4G or WIFI Connection", Toast.LENGTH_LONG).show();
				}
				else
				{
					// All four tasks run at once; Chargement_Appli_Complet only waits on the flags
					// set by the other three.
					StartAsyncTaskInParallel(new Get_Pub_Ids());
					StartAsyncTaskInParallel(new From_File_To_Tableau());
					StartAsyncTaskInParallel(new From_File_To_Frequence_Interstitel());
					StartAsyncTaskInParallel(new Chargement_Appli_Complet());
				}
			}
			else
				Toast.makeText(getApplicationContext(), "ERROR with the connectivity, please restart the app", Toast.LENGTH_LONG).show();
	}

	/**
	 * The listener is created once and registered again on every call. Ringing or off-hook both
	 * stop the stream, and onDestroy unregisters it.
	 */
	public void Gerer_Les_Appels()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (listener == null)
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					Stop_La_Radio();
				}
				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					Stop_La_Radio();
				}
			}
		};
		if(telephonyManager!=null)
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Records the URL and hands over to Wait_For_Mp3_Stop, so the new stream starts only after the
	 * old one reports that it stopped.
	 */
	public void Play_Une_Radio(String Addresse) throws IllegalArgumentException, SecurityException, IllegalStateException
	{
			Copie_Flux = Addresse;
			StartAsyncTaskInParallel(new Wait_For_Mp3_Stop());
	}

	/**
	 * Stopping is asynchronous: isStopped becomes 1 only when the player calls playerStopped.
	 * Meanwhile the selected button turns green and blinks.
	 */
	public void Stop_La_Radio()
	{		
		aacMp3Player.stop();
		if (Radio_A_Lire != -1)
		{
			Radios_Button[Radio_A_Lire].startAnimation(animation);
			Radios_Button[Radio_A_Lire].setBackgroundResource(R.drawable.btn_green);
		}
	}


	/**
	 * Toggles between the two pages whatever view is passed: the incoming page slides 600 px in
	 * from the right going forward, or from the left going back, over one second, and Next,
	 * Previous and the page indicator follow.
	 */
	public void Changer_Page(View p1)
	{
		if(lay1.isShown())
		{ // page 1 is shown

			TranslateAnimation animate = new TranslateAnimation(600,0,0,0);
			 animate.setDuration(1000);
			  lay2.setAnimation(animate);
			Next.setVisibility(View.INVISIBLE);
			Previous.setVisibility(View.VISIBLE);
			Page_Number.setBackgroundResource(R.drawable.two);

			lay1.setVisibility(View.GONE);
			lay2.setVisibility(View.VISIBLE);

		}
		else
		{
			TranslateAnimation animate = new TranslateAnimation(-600,0,0,0);
			  animate.setDuration(1000);
			  lay1.setAnimation(animate);
			Next.setVisibility(View.VISIBLE);
			Previous.setVisibility(View.INVISIBLE);
			Page_Number.setBackgroundResource(R.drawable.one);


			lay1.setVisibility(View.VISIBLE);
			lay2.setVisibility(View.GONE);
			
		}
	}
	
	
	/**
	 * With a station selected, stops it unless isStopped is 1, and replays it when it is 1; -1
	 * also counts as not stopped here.
	 */
	public void Play_Pause(View v) throws IllegalArgumentException, SecurityException, IllegalStateException
	{
		if (Radio_A_Lire != -1)
			if (isStopped != 1)
			{
				album.setText(Liste_Noms_Radios[Radio_A_Lire]);
				notificationManager.notify(1, mBuilder.setContentText(Liste_Noms_Radios[Radio_A_Lire]).build());
				PlayPause.setBackgroundResource(R.drawable.play);
				Radios_Button[Radio_A_Lire].setBackgroundResource(R.drawable.btn_black);
				Stop_La_Radio();
			}
			else
				Play_Une_Radio(Liste_Radios[Radio_A_Lire]);
	}

	/**
	 * Shows an interstitial on every Frequence_Interstitiel-th tap that finds one loaded, then
	 * selects the tapped station. While playing, tapping the same station stops it and tapping
	 * another switches to it; when stopped, any tap starts the tapped station.
	 */
	public void Launch_Radio(final View v) throws IllegalArgumentException, SecurityException, IllegalStateException
	{		
		if (mInterstitialAd != null) {
			 // Installed on each tap while an ad is loaded: once shown, the ad reference is
			 // dropped and the banner is hidden; on dismissal the banner returns and the next
			 // interstitial is requested.
			 mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
		            @Override
		            public void onAdDismissedFullScreenContent() {
		                // Called when fullscreen content is dismissed.
		                mAdView.setVisibility(View.VISIBLE);
		                Log.d("TAG", "The ad was dismissed.");
		                requestNewInterstitial(interstitial_id);
		            }

		            @Override
		            public void onAdFailedToShowFullScreenContent(AdError adError) {
		                // Called when fullscreen content failed to show.
		                Log.d("TAG", "The ad failed to show.");
		            }

		            @Override
		            public void onAdShowedFullScreenContent() {
		                // Called when fullscreen content is shown.
		                mInterstitialAd = null;
		                mAdView.setVisibility(View.INVISIBLE);
		                Log.d("TAG", "The ad was shown.");
		            }
		        });
		}
		else
		{
			Log.d("TAG", "The interstitial ad wasn't ready yet.");
		}
		if(mInterstitialAd != null)
		{
			// With a frequency of 3 the ad shows at counts 0, 3, 6 and so on.
			if(Frequence_Interstitiel > 0 && Compteur_Frequence_Interstitiel % Frequence_Interstitiel == 0)
			    mInterstitialAd.show(MainActivity.this);	
			Compteur_Frequence_Interstitiel++;
		}
		Radio_A_Lire = -1;
		
		// Raises the priority of the calling thread, which is the UI thread here.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Finds the tapped station by matching the view id against the consecutive button ids, and
		// turns every other button black and steady.
		for (int i = 0; i < MPs_Total_Number; i++)
			if (v.getId() == R.id.button0 + i)
			{
					Radio_A_Lire = i;
			}
			else
			{
				Radios_Button[i].setBackgroundResource(R.drawable.btn_black);
				Radios_Button[i].clearAnimation();
			}
			
		// Nothing is playing (stopped, or nothing played yet), so the tapped station simply
		// starts.
		if(isStopped == 1 || isStopped == -1)
		{
			if (Radio_A_Lire != -1)
				Play_Une_Radio(Liste_Radios[Radio_A_Lire]);
		}
		else
		{

			if (Radio_Lue_Avant != -1)
				Radios_Button[Radio_Lue_Avant].setBackgroundResource(R.drawable.btn_black);
			Stop_La_Radio();
			// A different station was tapped: play it, and Wait_For_Mp3_Stop holds the start until
			// the stop above has completed.
			if (Radio_A_Lire != Radio_Lue_Avant)
			{
				if (Radio_A_Lire != -1)
					Play_Une_Radio(Liste_Radios[Radio_A_Lire]);
			}	
			else
			{
				// The same station was tapped again, so it stays stopped; the name and the play
				// icon are shown.
				if (Radio_A_Lire != -1)
				{
					album.setText(Liste_Noms_Radios[Radio_A_Lire]);
					notificationManager.notify(1, mBuilder.setContentText(Liste_Noms_Radios[Radio_A_Lire]).build());
				}
				PlayPause.setBackgroundResource(R.drawable.play);
			}		
		}
		// Stored after every branch, so the next tap compares against this one.
		Radio_Lue_Avant = Radio_A_Lire;
		Gerer_Les_Appels();
	}

	
	public void Ouvrir_Mes_Autres_Applis(View v)
	{
		// nomDeveloppeur is the second line of the frequency file; it stays null if that file was
		// not read.
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=" + nomDeveloppeur);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * Cancels the notification, may show the share chooser, then ends the activity and the
	 * process.
	 */
	public void Quitter_Appli(View v)
	{
		notificationManager.cancel(1);
		Logique_Complete_Partage_Application();
		finish();
		System.exit(0);
	}
	
	public void Noter_Applis(View v)
	{
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	private class From_File_To_Tableau extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{	
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				URL url = new URL("http://radio-lists.example/sites/radio_1/" + country + ".txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

				// If the file has fewer lines than MPs_Total_Number, readLine returns null and the
				// exception ends the loop, leaving the remaining entries null.
				for (int i = 0; i < MPs_Total_Number; i++)
				{
					String line = in.readLine();
					Liste_Noms_Radios[i] = line.split(" : ")[0];
					Liste_Radios[i] = line.split(" : ")[1];
				}
				in.close();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			// Set even when the download failed, so the startup wait still ends.
			Fichier_Liste_Radios_Charge = 1;			
			super.onPostExecute(result);
		}
	}	

	/**
	 * Reads two lines: the interstitial frequency as an integer, then the developer name used by
	 * Ouvrir_Mes_Autres_Applis.
	 */
	private class From_File_To_Frequence_Interstitel extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				URL url = new URL("http://radio-lists.example/sites/radio_1/Frequence_Interstitel2.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String Frequence_Pubs = in.readLine();
				// A line that is not a number throws here; the frequency stays 0 and
				// nomDeveloppeur is not read.
				Frequence_Interstitiel = Integer.valueOf(Frequence_Pubs);
				nomDeveloppeur = in.readLine();
				in.close();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			Fichier_Frequence_Interstitiel_Charge = 1;
			super.onPostExecute(result);
		}
	}


	/**
	 * Runs concurrently with the three loaders and must, because its loop would stall a serial
	 * executor; it unlocks the UI once every loader has finished.
	 */
	private class Chargement_Appli_Complet extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{	
		}		

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Polls every 50 ms; the flags are volatile, so writes from the UI thread become
			// visible to this thread.
			while ( ( Fichier_Pubs_Ids_Charge
					+ Fichier_Liste_Radios_Charge + Fichier_Frequence_Interstitiel_Charge ) < 3)
				SystemClock.sleep(50);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			Progress_Dialog_Chargement_Interstitiel.dismiss();
			PlayPause.setVisibility(View.VISIBLE);
			Volume_Bar.setVisibility(View.VISIBLE);
			// Only the first MPs_Total_Number buttons are enabled; the rest stay hidden.
			for (int i = 0; i < Radios_Button.length; i++)
				if (i < MPs_Total_Number)
					Radios_Button[i].setEnabled(true);
			super.onPostExecute(result);
		}
	}

	/**
	 * Besides fetching ad ids, it ties the volume bar to the music stream before the download
	 * starts.
	 */
	private class Get_Pub_Ids extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			try
			{
				// Sets fields on the SettingsContentObserver so that it and this listener share
				// one bar and one AudioManager.
				mSettingsContentObserver.volumeSeekbar = findViewById(R.id.seekBar1);
				mSettingsContentObserver.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if( mSettingsContentObserver.audioManager != null) 
				{
					mSettingsContentObserver.volumeSeekbar.setMax(mSettingsContentObserver.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
					mSettingsContentObserver.volumeSeekbar.setProgress(mSettingsContentObserver.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}

				mSettingsContentObserver.volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{                           
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						// Flags 0 changes the volume without showing the system volume panel.
						mSettingsContentObserver.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , progress , 0);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();}
		}		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// The JSON holds one object per country key, each with banner_id and
				// interstitial_id, and the entry read is chosen by the country resource string.
				URL url = new URL("http://radio-lists.example/radiostxt/Compte_1/pub_ids.json");
				BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
				String Contenu_Fichier_Pub_Ids = readAll(br);
				JSONObject object = new JSONObject(Contenu_Fichier_Pub_Ids);
				JSONObject jsonCountryObj = (JSONObject) object.get(country);
			    banner_id = jsonCountryObj.get("banner_id").toString();
			    interstitial_id = jsonCountryObj.get("interstitial_id").toString();
			    br.close();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			try
			{
				// Any exception while requesting falls back to the backup id from resources; the
				// banner below does the same.
				requestNewInterstitial(interstitial_id);
			}
			catch(Exception e)
			{
				interstitial_id = backup_interstitial_id;
				requestNewInterstitial(interstitial_id);
			}
			
			try
			{
				mAdView.setAdUnitId(banner_id);
				adContainer.addView(mAdView);
				mAdView.loadAd(adRequest); // here's when the BANNER AD is loaded
			}
			catch(Exception e)
			{
				banner_id = backup_banner_id;
				mAdView.setAdUnitId(banner_id);
				// The AdView may already have been added before the failure, and adding a view
				// that has a parent throws, so the container is cleared first.
				adContainer.removeAllViews();
				adContainer.addView(mAdView);	
				mAdView.loadAd(adRequest); // here's when the BANNER AD is loaded
			}
			
			// Set after the ad setup, whatever its outcome, so the startup wait can end.
			Fichier_Pubs_Ids_Charge = 1;
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Performs the actual start of a stream: it locks the station buttons, waits for the previous
	 * stream to stop, then starts Copie_Flux.
	 */
	private class Wait_For_Mp3_Stop extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{			
		      // Disables every station button until onPostExecute, so no new selection can begin
		      // while the player is switching.
		      for (int i = 0; i < MPs_Total_Number; i++)
		    	  Radios_Button[i].setEnabled(false);

			if (Radio_A_Lire != -1)
			{ 
				Radios_Button[Radio_A_Lire].clearAnimation();
				PlayPause.setBackgroundResource(R.drawable.pause);
				Radios_Button[Radio_A_Lire].setBackgroundResource(R.drawable.btn_green);
			}
		}
		@Override	
		protected Void doInBackground(Void... params)
		{	
			// When nothing has played yet (-1) there is no stream to wait for; otherwise it polls
			// every 150 ms until playerStopped sets isStopped to 1.
			if (isStopped != -1)
				while (isStopped != 1)
					SystemClock.sleep(150);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// A crash on the main thread still goes to the handler captured at class load. On any
			// other thread, such as a player thread, the error is logged and the station name is
			// shown with the error text.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				public void uncaughtException(Thread thread, Throwable throwable) 
				{
					if (thread == getMainLooper().getThread() && systemHandler != null)
					{
						systemHandler.uncaughtException(thread, throwable);
						return;
					}
					Log.e("MainActivity", "Uncaught exception in " + thread.getName(), throwable);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (Radio_A_Lire != -1)
								album.setText(Liste_Noms_Radios[Radio_A_Lire] + getString(R.string.error_reading_radio));
						}
					});
				}
			});			

			aacMp3Player.playAsync(Copie_Flux);
			if (Radio_A_Lire != -1)
			{
				album.setText(Liste_Noms_Radios[Radio_A_Lire]);
				notificationManager.notify(1, mBuilder.setContentText(Liste_Noms_Radios[Radio_A_Lire]).build());
			}
			for (int i = 0; i < MPs_Total_Number; i++)
				Radios_Button[i].setEnabled(true);
			super.onPostExecute(result);
		}
	}



	
	/**
	 * These overloads use the thread pool executor so the tasks run at the same time; plain
	 * execute() runs AsyncTasks one after another.
	 */
	private void StartAsyncTaskInParallel(From_File_To_Tableau task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void StartAsyncTaskInParallel(From_File_To_Frequence_Interstitel task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void StartAsyncTaskInParallel(Chargement_Appli_Complet task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void StartAsyncTaskInParallel(Wait_For_Mp3_Stop task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void StartAsyncTaskInParallel(Get_Pub_Ids task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Stores the loaded ad in mInterstitialAd, or sets it to null on failure; Launch_Radio shows
	 * an ad only when this field is not null.
	 */
	private void requestNewInterstitial (String interstitial_ids){
		  
	    InterstitialAd.load(this,interstitial_ids, new AdRequest.Builder().build(),
	        new InterstitialAdLoadCallback() {
	            @Override
	            public void onAdLoaded(InterstitialAd interstitialAd) {
	                mInterstitialAd = interstitialAd;
	                Log.i("AdLoaded", "onAdLoaded");
	            }

	            @Override
	            public void onAdFailedToLoad(LoadAdError loadAdError) {
	                // Handle the error
	                Log.i("LoadAdError", loadAdError.getMessage());
	                mInterstitialAd = null;
	            }
	        });     
	}
	 
	/**
	 * A horizontal swipe changes the page: for example, a press at x=500 released at x=200 gives
	 * deltaX -300 and moves from page 1 to page 2, while a positive delta on page 2 goes back, and
	 * zero does nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent)
	{
	        switch (touchevent.getActionMasked())
	                {
	                case MotionEvent.ACTION_DOWN:
	                    {
	                    		x1 = touchevent.getX();
	                    		  return false;
	                    }
	                case MotionEvent.ACTION_UP:
	                    {
	                    	 float x2 = touchevent.getX();
	                         float deltaX = x2 - x1;
	                        
	                         if (deltaX < 0) 
	                         {
	                        	if(lay1.isShown()) 
	                        	Changer_Page(lay1);
	                         } 
	                         else if (deltaX > 0) 
		                         {
	                        		 if(lay2.isShown()) 
	                        		 Changer_Page(lay2);				                        
		                         } 
	                    }
	                }
	    return super.onTouchEvent(touchevent);
	}

	
	/**
	 * Reads one char at a time until read returns -1, so the whole stream ends up in a single
	 * string.
	 */
	private static String readAll(Reader rd) throws IOException 
	{
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}
	
	/**
	 * Opens a plain-text share chooser carrying the app label and its store link; any exception is
	 * ignored so the exit paths calling it continue.
	 */
	public void Partager_Application()
	{
		try
		{
		   Intent share = new Intent(Intent.ACTION_SEND);
		   share.setType("text/plain");

		   share.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + getPackageName() + "/drawable/" + "ic_launcher"));
		   share.putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().loadLabel(getPackageManager()).toString());
		   share.putExtra(Intent.EXTRA_TITLE,  getApplicationInfo().loadLabel(getPackageManager()).toString());
		   share.putExtra(Intent.EXTRA_TEXT,  "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

		   startActivity(Intent.createChooser(share, "Please share " + getApplicationInfo().loadLabel(getPackageManager()).toString() + " in Facebook, Twitter, etc... Thanks."));
		  }
		   catch(Exception e){}
	}

	/**
	 * The static flag lets the count rise at most once per process. It is called only from the two
	 * exit paths, so it counts exits, and the chooser appears when the stored count reaches 3 or
	 * any multiple of 25, for example 24 to 25 prompts and 25 to 26 does not.
	 */
	public void Logique_Complete_Partage_Application()
	{
if(!valueOfCountModified)
{
		int launchCount = getPreferences(Context.MODE_PRIVATE).getInt("launchCount", 0);
		 launchCount++;
		 SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
		 editor.putInt("launchCount", launchCount);
		 // The flag is set and the prompt considered only when the write succeeded; a failed
		 // commit leaves the next exit free to try again.
		 if(editor.commit())
		 { 
		  	valueOfCountModified = true; 

			                if (launchCount == 3 || launchCount % 25 == 0 )
				                {
					                Partager_Application();
					            }
		 }  
	 }
	}
}
