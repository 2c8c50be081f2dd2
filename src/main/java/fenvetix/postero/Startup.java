/*
 * Runs the launch screen: it animates the logo, hosts a TestGL surface that launches projectiles
 * on each resume, and offers a launch button that opens the multiplayer entry screen. On every
 * resume it checks Google Play services. Once they are available it reads or requests an FCM
 * registration token and loads sounds on a worker thread the first time. It then plays the start
 * sound and shows the launch button on the main thread. A received token is stored with the app's
 * version code in private preferences and written into the player's state on the server when a
 * player ID exists.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;

public class Startup extends Activity {
    Context context;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    TextView mDisplay;
    SharedPreferences prefs;
    ImageView _ivLogo;
    static final String TAG = "Postero";
    private SoundProvider _soundProvider;
    private JSONObject _updatePlayer;
    private int _playerID;
    private boolean _alwaysResetWalkthrough = false; // make sure this is OFF before distributing!
    private boolean _alwaysCompleteWalkthrough = false; // make sure this is OFF before distributing!
    private boolean _alwaysClearPartialTurnGame26481 = true;
    private Button btnLaunch;
    private TestGL _testGL;
    private int PLAY_UPDATE_REQUEST_CODE = 1;
    /**
     * Requests the current FCM token asynchronously; on success the token is saved locally and
     * then sent to the server, and on failure only a warning is logged and nothing is stored.
     */
    private void updateFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log without exposing the token
                        Log.d(TAG, "Instance ID token received");
                        storeRegistrationId(getApplicationContext(), token);
                        sendRegistrationIdToBackend(token);
                    }
                });
    }

    /**
     * Play services must be available before StartGame runs; otherwise the error dialog uses
     * PLAY_UPDATE_REQUEST_CODE so its outcome returns through onActivityResult, and cancelling the
     * dialog closes this activity.
     */
    private void getThingsGoing()
    {
        int playServicesRet = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesRet != ConnectionResult.SUCCESS ){
            GooglePlayServicesUtil.getErrorDialog(playServicesRet, this, PLAY_UPDATE_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }).show();
        }
        else{
            StartGame();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK for the Play services request closes the activity, and so does
        // a result for any other request code.
        if(requestCode == PLAY_UPDATE_REQUEST_CODE && resultCode == RESULT_OK){
            StartGame();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.hideSystemUI(this);
        context = getApplicationContext();

        setContentView(R.layout.activity_startup);

        Button testAnim1Button = (Button)findViewById(R.id.testAnim1);
        Button testAnim2Button = (Button)findViewById(R.id.testAnim2);
        Button testAnim3Button = (Button)findViewById(R.id.testAnim3);
        btnLaunch = (Button)findViewById(R.id.btnLaunch);
        btnLaunch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Provider.playInterfaceSound(Startup.this, R.raw.interface_launch_button);
				// Startup is finished right after MultiplayerEntry starts, so going back does not
				// return to this screen.
				startActivity(new Intent(Startup.this, MultiplayerEntry.class));
				finish();
			}
		});
		btnLaunch.setTypeface(Provider.getFont(this));
        _ivLogo = (ImageView)findViewById(R.id.ivLogo);
        Animation growAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_scale_in);
        _ivLogo.startAnimation(growAnimation);

		Animation growAnimation2 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		// Both views animate in here, and soundsLoaded sets the launch button visible once the
		// sounds are ready.
		btnLaunch.startAnimation(growAnimation2);


        LinearLayout l = (LinearLayout)findViewById(R.id.llGLParent);
        // The TestGL surface is built with the stored options and added to llGLParent;
        // onPostResume relies on this field being set here.
        _testGL = new TestGL(this, Provider.getOptions(this));
        l.addView(_testGL);
        
        // The three test buttons each replay a different animation on the logo.
        testAnim1Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		        Animation growAnimation = AnimationUtils.loadAnimation(Startup.this, R.anim.fade_in_slow_blink);
		        _ivLogo.startAnimation(growAnimation);
			}
		});

        testAnim2Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		        Animation growAnimation = AnimationUtils.loadAnimation(Startup.this, R.anim.fade_in);
		        _ivLogo.startAnimation(growAnimation);
			}
		});

        testAnim3Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		        Animation growAnimation = AnimationUtils.loadAnimation(Startup.this, R.anim.fade_in_scale_in);
		        _ivLogo.startAnimation(growAnimation);
			}
		});
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI hiding is applied again on every change of window focus, not only in onCreate.
        MyApplication.hideSystemUI(this);
    }

    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	// onPostResume runs after onResume, so projectiles are launched each time the activity
    	// returns to the foreground, after the Play services check has begun.
    	_testGL.launchStartupProjectiles();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The Play services check and the start sequence run on every resume, not only on the
        // first launch.
        getThingsGoing();
    }

    private void StartGame() {
        // Reading the registration ID also requests a new token when none is stored or the app
        // version changed; that request completes later in updateFCMToken's listener.
        String registrationId = getRegistrationId(getApplicationContext());
        if (registrationId == null || registrationId.equals("")) {
            Log.d(TAG, "FCM Registration found: " + registrationId);
        }
        if (_soundProvider == null) {
            // Only the first pass loads sounds, on a worker thread; later resumes find
            // _soundProvider set and post the message at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // lots of sounds to load, better do it in a separate thread...
                    _soundProvider = new SoundProvider(Startup.this, Provider.getOptions(Startup.this));
                    _soundProvider.addSound(R.raw.start_app, R.raw.start_app);
                    Provider.loadInterfaceSounds(getApplicationContext());
                    // The message is handled by soundsLoaded on the main thread, where the button
                    // can be changed.
                    soundsLoaded.sendEmptyMessage(0);
                }
            }).start();
        } else {
            soundsLoaded.sendEmptyMessage(0);
        }
    }
	/**
	 * Created as a field while the activity is built on the main thread, this Handler is bound to
	 * the main looper; each message plays the start sound and shows the launch button.
	 */
	private Handler soundsLoaded = new Handler() {
    	// Create handler to go from thread to thread
    	@Override
    	public void handleMessage(Message msg) {
	        _soundProvider.playSound(R.raw.start_app);
	        btnLaunch.setVisibility(View.VISIBLE);
    	}
	};

	/**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Gets the current registration ID for application on FCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID or the app version has changed.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // An empty string means no token has been stored yet.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.equals("")) {
            updateFCMToken();
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the existing regID is not
        // guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            // After an app update the token is requested again, a ship refresh is forced and the
            // server address is reloaded, and the stored ID is reported as empty.
            updateFCMToken();
            Provider.setForceShipRefresh();
            Provider.refreshServerIP(getApplicationContext());
            return "";
        }
        return registrationId;
    }
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(Startup.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    AtomicInteger msgId = new AtomicInteger();
    String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Sends the registration ID to the server as part of the player's state.
     */
    private void sendRegistrationIdToBackend(String regID) {
    	_updatePlayer = Provider.getPlayerState(getApplicationContext());
        int playerID = Provider.getPlayerID(getApplicationContext());
        // Only a positive player ID is updated; otherwise the token stays only in local
        // preferences.
        if (playerID > 0) {
        	_playerID = playerID;
	        // The server update runs on a new thread, while the player state above is read on the
	        // calling thread.
	        new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						_updatePlayer.put("registrationID", regID);
						Provider.updatePlayer(getApplicationContext(), _updatePlayer);
					} catch (JSONException e) {
						// A JSONException is only printed, and the token is not sent again until a
						// new one is received.
						e.printStackTrace();
					}
				}
			}).start();
        }
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // Saving the version code with the token lets getRegistrationId detect an app update on a
        // later start.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the token is saved before sendRegistrationIdToBackend
        // runs.
        editor.commit();
    }
}
