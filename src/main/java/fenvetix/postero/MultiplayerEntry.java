/*
 * Runs the multiplayer entry screen. It waits for a game-services sign-in and matches the
 * signed-in account to a local or server-side player record, offering callsign registration when
 * none exists. It then sends the user either to tutorial ship selection or to the multiplayer
 * games list. Sign-in callbacks start worker threads that call Provider for network work and
 * report back through Handlers made on the UI thread, so startMultiplayer runs there. The flags
 * _creating, _signedIn, _cancelResume, _resumeWasCancelled, _gotResult and startedMultiplayer are
 * shared by lifecycle callbacks and these threads, and decide whether a resume or sign-in event
 * re-enters the flow.
 */
package fenvetix.postero;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

public class MultiplayerEntry extends BaseGameActivity {
	private Button btnSignIn;
	private Button btnRegister;
	private RelativeLayout rlSignIn;
	private RelativeLayout rlRegister;
	private ViewGroup rlRoot;
	private Button btnSettings;
	private EditText txtCallsign;
	private String registrationId;
	private String emailAddress;
	private String googleUserID;
	private Uri iconURI;
	/**
	 * Server-side player ID: getThingsGoing treats zero or less as unregistered, and
	 * onSignInSucceeded treats exactly 0 that way.
	 */
	private int playerID;
    /**
     * Walkthrough progress read from playerState: below 1 starts tutorial1, 1 to 3 starts a later
     * tutorial, and 4 or more goes straight to the games list.
     */
    private int _wtProg;
    /**
     * Chooses the level when _wtProg is 1 to 3: below 10 gives tutorial1b, 20 to 29 gives
     * tutorial3b, and any other value gives tutorial3.
     */
    private int _subProgress;
	public static final String PROPERTY_REG_ID = "registration_id";
	private final String PLAYER_STATE_KEY = "PLAYERSTATE";
    private Typeface _face;
	/**
	 * Set by the sign-in button so that onSignInFailed shows a toast only for an attempt the user
	 * started; it is cleared after that toast.
	 */
	private boolean blnManualSignIn=false;
    /**
     * Once true, onSignInSucceeded returns early, so repeated sign-in callbacks start no second
     * worker thread.
     */
    private boolean _signedIn;
    /**
     * True from onCreate until startMultiplayer proceeds. onResume uses it to choose
     * getThingsGoing over startMultiplayer, and onSignInSucceeded does its work only while it is
     * set.
     */
    private boolean _creating;
    /**
     * Set when ship selection returns OK, so the next onResume skips the flow once.
     */
    private boolean _cancelResume=false;

    /**
     * Guards the hand-off in startMultiplayer; the tutorial branches reset it because this
     * activity stays open behind them.
     */
    private boolean startedMultiplayer=false;
    private boolean hasNewErrors=false;
	/**
	 * Set by a skipped resume; while it is true, onSignInSucceeded returns before doing anything.
	 */
	private boolean _resumeWasCancelled=false;

	private Handler playerStateChanged = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

    /**
     * Asks the base activity for the games client; its onSignInSucceeded and onSignInFailed
     * callbacks drive this screen.
     */
    public MultiplayerEntry() {
		super(BaseGameActivity.CLIENT_GAMES);
	}

	/**
	 * Reapplies the system-UI hiding each time the window focus changes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    MyApplication.hideSystemUI(MultiplayerEntry.this);
	}


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys are the field names of the saved flags.
        outState.putBoolean("_creating", _creating);
        outState.putBoolean("_cancelResume", _cancelResume);
        outState.putBoolean("startedMultiplayer", startedMultiplayer);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Marks the first pass so that the coming onResume calls getThingsGoing rather than
        // startMultiplayer.
        this._creating = true;
		Provider.DebugLogToServer(MultiplayerEntry.this, "onCreate called. _gotResult:" + _gotResult + ", _cancelResume:" + _cancelResume);
		MyApplication.hideSystemUI(MultiplayerEntry.this);
		setContentView(R.layout.activity_multiplayer_entry);
		SharedPreferences settings = getSharedPreferences("Startup", 0);
		// Defaults to an empty string; registerNewPlayer sends it as registrationID.
		registrationId =  settings.getString(PROPERTY_REG_ID, "");
		btnSignIn = (Button)findViewById(R.id.btnSignIn);
		btnRegister= (Button)findViewById(R.id.btnRegister);
		rlSignIn = (RelativeLayout)findViewById(R.id.rlSignIn);
		rlRegister = (RelativeLayout)findViewById(R.id.rlRegister);
		txtCallsign = (EditText)findViewById(R.id.txtCallsign);
		btnSettings = (Button)findViewById(R.id.btnSettings);
		rlRoot = (ViewGroup)findViewById(R.id.rlRoot);
        _face = Provider.getFont(MultiplayerEntry.this);
		btnSignIn.setTypeface(_face);
		btnRegister.setTypeface(_face);
		txtCallsign.setTypeface(_face);
		btnSettings.setTypeface(_face);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				blnManualSignIn=true;
				beginUserInitiatedSignIn();
			}
		});
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MultiplayerEntry.this, MultiplayerSettingsActivity.class);
           	 	startActivity(intent);
			}
		});
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
			    // An empty callsign shows an error on the field and stops; any non-empty text,
			    // even spaces, goes on to registration.
			    if (txtCallsign.getText().toString().length() == 0) {
                    txtCallsign.setError(getString(R.string.callsign_error));
                    return;
                }
                registerNewPlayer();
            }
        });
		if (!_gotResult) {
			_cancelResume = false;
		}
	}
	/**
	 * Starts true, is cleared at each onResume and is set again when ship selection returns OK.
	 */
	private boolean _gotResult=true;

	@Override
	protected void onResume() {
		Provider.DebugLogToServer(MultiplayerEntry.this, "onResume: _cancelResume=" + _cancelResume);
		_gotResult=false;
		super.onResume();
		// Hidden on each resume and shown again by getThingsGoing, startRegister or
		// snapshotDeleted.
		rlRegister.setVisibility(View.GONE);
		// After an OK ship-selection result, the tutorial game has just been started, so this
		// resume skips the flow and records that in _resumeWasCancelled.
		if (_cancelResume) {
			_resumeWasCancelled = true;
			_cancelResume=false;
			return;
		}
		// Pending error reports pause the flow: both sign-in callbacks return early while
		// hasNewErrors is true, and the dialog's cancel button restarts the flow.
		hasNewErrors = Provider.hasNewErrors(getApplicationContext());
		Log.d("hasNewErrors", String.valueOf(hasNewErrors));
		if (hasNewErrors) {
			PosteroAlertBuilder alertDialogBuilder = new PosteroAlertBuilder(this, rlRoot);
 			// set title
			alertDialogBuilder.setTitle(getString(R.string.erros_found_title));
			alertDialogBuilder.setMessage(getString(R.string.errors_found_message));
				alertDialogBuilder
					.setPositiveButton(getString(R.string.send), new View.OnClickListener() {
                        public void onClick(View v) {
							Intent i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/Message");
							i.putExtra(Intent.EXTRA_SUBJECT, "Cock-up report");
							i.putExtra(Intent.EXTRA_TEXT   , Provider.getErrorLog(MultiplayerEntry.this.getApplicationContext()) );
							i.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mailhost.example"});
							startActivity(Intent.createChooser(i, "Send mail..."));
						}
					  });
				alertDialogBuilder
					.setNegativeButton(getString(android.R.string.cancel),new View.OnClickListener() {
						public void onClick(View v) {
							hasNewErrors = false;
							// If sign-in finished while the dialog was open, its callback returned
							// early, so it is replayed here; otherwise the normal start check
							// runs.
							if (isSignedIn() && !_signedIn) {
								onSignInSucceeded();
							} else {
								getThingsGoing();
							}
						}
					  });
				alertDialogBuilder.show();
		} else {
			// The first resume after onCreate goes through the sign-in check; later resumes call
			// startMultiplayer, which syncs the icon and then returns if the hand-off already
			// happened.
			if (_creating) {
				getThingsGoing();
			} else {
				startMultiplayer();
			}

		}
	}

	/**
	 * Does nothing while not signed in, leaving the flow to onSignInSucceeded. Setting _signedIn
	 * here also makes any later onSignInSucceeded return early, so this path alone decides between
	 * registration and start.
	 */
	private void getThingsGoing() {
		playerState = Provider.getPlayerState(MultiplayerEntry.this);
		_signedIn = isSignedIn();
		if (_signedIn) {
			playerID = Provider.getPlayerID(getApplicationContext());
			if (playerID <= 0) {
				rlRegister.setVisibility(View.VISIBLE);
			} else {
				startMultiplayer();
			}
		}
	}
	@Override
	public void onSignInFailed() {
		if (hasNewErrors) {
			return;
		}
		if (blnManualSignIn) {
			PosteroToast.ShowToast(MultiplayerEntry.this, "Signed in FAILED to game services", 1, rlRoot);
			blnManualSignIn=false;
		}
		// Shows the sign-in panel so the user can retry.
		rlSignIn.setVisibility(View.VISIBLE);
	}
	private void startRegister() {
		// Called from worker threads, so the panel swap is posted to the UI thread.
		MultiplayerEntry.this.runOnUiThread(new Runnable() {
			public void run() {
				rlSignIn.setVisibility(View.GONE);
				rlRegister.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Runs on a worker thread when no local player ID exists. If the server has a state for this
	 * account, it is downloaded, tagged with googleUserID, saved locally, and the start is posted
	 * through startMultiplayerHander. Otherwise the registration panel is shown.
	 */
	Runnable startWithNoPlayerTask = new Runnable() {
		public void run() {
			if (Provider.downloadPlayerState(MultiplayerEntry.this, googleUserID)) {
				JSONObject o = playerState = Provider.getPlayerState(MultiplayerEntry.this);
				try {
					o.put("googleUserID", googleUserID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Provider.savePlayerStateLocal(MultiplayerEntry.this, o);
				Provider.saveGoogleUserID(MultiplayerEntry.this, googleUserID);
				startMultiplayerHander.sendEmptyMessage(0);
			} else {
				startRegister();
			}
		}
	};
    @Override
    public void onSignInSucceeded() {
		Provider.DebugLogToServer(MultiplayerEntry.this, "onSignInSucceeded    _wtProg:" + _wtProg + "   _signedIn:" + _signedIn + "   startedMultiplayer:" + startedMultiplayer  + "   _cancelResume:" + _cancelResume + "   _resumeWasCancelled:" + _resumeWasCancelled + "   _creating:" + _creating);

		// Returns early while errors are pending, a resume was skipped, or sign-in was already
		// handled; in that case the two resume flags below stay as they are.
		if (hasNewErrors || _cancelResume || _signedIn || _resumeWasCancelled) {
			return;
		}
		// Only a pass before startMultiplayer has cleared _creating does any work; later calls
		// just clear the resume flags.
		if (_creating) {
			_signedIn = true;
			PosteroToast.ShowToast(MultiplayerEntry.this, "Signed in to game services", 1, rlRoot);

			rlSignIn.setVisibility(View.GONE);
			emailAddress = "no@longer.collected";
			googleUserID = Games.Players.getCurrentPlayerId(getApiClient());
			iconURI = Games.Players.getCurrentPlayer(getApiClient()).getIconImageUri();
			playerID = Provider.getPlayerID(MultiplayerEntry.this);
			// Three cases. With no local player (0), the server is searched for this account's
			// state. A local player saved under another or unknown account downloads this
			// account's state. The same account refreshes from the server.
			if (playerID == 0) {
				new Thread(startWithNoPlayerTask).start();
			} else {
				playerState = Provider.getPlayerState(MultiplayerEntry.this);
				// Falls back to the googleUserID field inside the player state. If that field is
				// missing, getString throws, gid stays null, and the different-account task runs.
				String gid = Provider.getGoogleUserID(MultiplayerEntry.this);
				if (gid == null) {
					try {
						gid = playerState.getString("googleUserID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (gid == null || !gid.equals(googleUserID)) {
					new Thread(startWithDifferentPlayerTask).start();
				} else {
					new Thread(startWithCurrentPlayerTask).start();
				}
			}
		}
		// Reached only by calls that pass the early-return check.
		_cancelResume = false;
		_resumeWasCancelled = false;
    }
	/**
	 * If the download without saving fails, the local state is pushed with updatePlayerWait, and a
	 * positive returned ID replaces playerID before the start is posted. With zero or less,
	 * nothing is posted. A successful download starts at once.
	 */
	Runnable startWithCurrentPlayerTask = new Runnable() {
		public void run() {
			JSONObject o = Provider.getPlayerState(MultiplayerEntry.this);
			if (!Provider.downloadPlayerStateDontSave(MultiplayerEntry.this, googleUserID)) {
				try {
					o.put("googleUserID", googleUserID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int newID = Provider.updatePlayerWait(MultiplayerEntry.this, o);
				if (newID > 0) {
					playerID = newID;
					startMultiplayerHander.sendEmptyMessage(0);
				}
			} else {
				startMultiplayerHander.sendEmptyMessage(0);
			}

		}
	};
	
	/**
	 * A successful download replaces the local state, so playerID and playerState are reread from
	 * it before starting.
	 */
	Runnable startWithDifferentPlayerTask = new Runnable() {
		public void run() {
			if (Provider.downloadPlayerState(MultiplayerEntry.this, googleUserID)) {
				Provider.saveGoogleUserID(MultiplayerEntry.this, googleUserID);
				playerID = Provider.getPlayerID(MultiplayerEntry.this);
				playerState = Provider.getPlayerState(MultiplayerEntry.this);
				startMultiplayerHander.sendEmptyMessage(0);
			} else {
				startRegister();
			}
		}
	};
	/**
	 * Last player state read through Provider. Worker threads and UI callbacks write it, and
	 * startMultiplayer reads walkthrough progress from it.
	 */
	private JSONObject playerState;

    private Handler snapshotDeleted = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
			// Shows registration and removes the local player state when a message arrives.
			rlRegister.setVisibility(View.VISIBLE);
    		Provider.deletePlayerStateLocal(getApplicationContext());
    	}
    };
    /**
     * Text for the registration error alert, filled by the worker thread before it posts to
     * playerUpdateFailed: either Provider.updatePlayerResult or the exception message plus its
     * stack trace.
     */
    private String updateError="";
	private Handler playerUpdateFailed = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd!=null) {
				// A failed dismiss is caught and printed, so the error alert still appears.
				try {
					pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			new AlertDialog.Builder(MultiplayerEntry.this)
			.setMessage(updateError)
			.setTitle("Error during registration")
			.setCancelable(true)
			.show();
			Provider.DebugLogToServer(MultiplayerEntry.this, "playerUpdateFailed    error:" + updateError);

		}
	};
	/**
	 * Progress dialog opened by registerNewPlayer and dismissed by either result handler.
	 */
	private ProgressDialog pd;
    private Handler playerUpdated = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
			if (pd!=null) {
				try {
					pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            // The local playerState here hides the field, so the field is left unchanged. A
            // JSONException from put skips the start.
            new Thread(new Runnable() {
               @Override
               public void run() {
				   JSONObject playerState = Provider.getPlayerState(MultiplayerEntry.this);
				   if (playerState == null) {
					playerState = new JSONObject();
				   }
				   try {
					playerState.put("playerID", playerID);
					playerState.put("googleUserID", googleUserID);
					startMultiplayerHander.sendEmptyMessage(0);
				   } catch (JSONException e) {
					e.printStackTrace();
				   }
               }
            }).start();

    	}
    };
    /**
     * Sends a new record with playerID 0 and the callsign to Provider.updatePlayer on a worker
     * thread. A positive result becomes playerID and goes to playerUpdated; zero or less, or any
     * exception, goes to playerUpdateFailed after updateError is filled.
     */
    private void registerNewPlayer() {
		String msg = "Signing In";
		pd = ProgressDialog.show(this, msg, "Please wait...");

		new Thread(new Runnable() {
	        public void run() {
	           try {
	        	   	String callsign = txtCallsign.getText().toString();
					JSONObject o = new JSONObject();
					o.put("playerID", 0);
					o.put("name", callsign);
					o.put("email", emailAddress);
					o.put("registrationID", registrationId);
					o.put("googleUserID", googleUserID);
					//TODO: can still capture all the callsigns for users. Should really check for unique ones!
					int r = Provider.updatePlayer(getApplicationContext(), o);

					// Runs before the result is checked, so ship setup happens even when
					// registration returns zero or less.
					Provider.initPlayerShips(getApplicationContext());
					Provider.setForceShipRefresh();
					if (r > 0) {
						playerID=r;
						playerUpdated.sendEmptyMessage(0);
					} else {
						updateError=Provider.updatePlayerResult;
						playerUpdateFailed.sendEmptyMessage(0);						
					}
	           } catch (Exception e) {
				   e.printStackTrace();
				   updateError = e.getMessage() + " \n " +  Provider.exceptionStacktraceToString(e);
	        	   playerUpdateFailed.sendEmptyMessage(0);
	           }
	        }
	      }).start();
	}

	/**
	 * Lets worker threads run startMultiplayer on the UI thread that created this handler.
	 */
	private Handler startMultiplayerHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			startMultiplayer();
		}
	};
	private Drawable _newProfileImageDrawable=null;

	private void startMultiplayer() {
		Provider.DebugLogToServer(MultiplayerEntry.this, "startMultiplayer()    _wtProg:" + _wtProg + "   _signedIn:" + _signedIn + "   startedMultiplayer:" + startedMultiplayer  + "   _cancelResume:" + _cancelResume + "   _creating:" + _creating);
		// Icon sync runs on each call, even after the hand-off. For example, a null previous URI
		// or a missing upload flag triggers a reload and upload, while an unchanged URI that was
		// already uploaded skips it.
		Uri previoudURI = Provider.getPlayerIconUri(MultiplayerEntry.this);
		Provider.savePlayerIcon(iconURI, MultiplayerEntry.this);
		boolean uploaded = Provider.getProfileImageUploaded(getApplicationContext());
		if (!uploaded || previoudURI == null || !previoudURI.equals(iconURI)) {
			ImageManager mgr = ImageManager.create(this.getApplicationContext());
			mgr.loadImage( new ImageManager.OnImageLoadedListener() {
				@Override
				public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
					_newProfileImageDrawable = drawable;
					// The upload runs off the UI thread, and the uploaded flag is set only on
					// success, so a failed upload is retried on a later call.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (_newProfileImageDrawable != null) {
								if (Provider.uploadProfileImage(MultiplayerEntry.this, _newProfileImageDrawable)) {
									Provider.setProfileImageUploaded(MultiplayerEntry.this);
								}
							}
						}
					}).start();
				}
			}, iconURI);
		}
		if (startedMultiplayer) {
			return;
		}
		startedMultiplayer = true;

		// Cleared here so that later resumes call startMultiplayer directly and onSignInSucceeded
		// does no further work.
		_creating = false;

		if (getResources().getBoolean(R.bool.enable_walkthrough)) {
			if (playerState != null && playerState.has("walkthroughProgress")) {
				try {
					_wtProg = playerState.getInt("walkthroughProgress");
					_subProgress = playerState.optInt("walkthroughSubProgress", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Examples: _wtProg 0 loads tutorial1; _wtProg 2 with _subProgress 25 loads
			// tutorial3b; with _subProgress 15 it loads tutorial3; _wtProg 4 opens the games list.
			if (_wtProg < 1) {
				Intent i = new Intent(MultiplayerEntry.this, SpacePort.class);
				i.putExtra("selectShip", true);
				i.putExtra("numShips", 1);
				startedMultiplayer = false;
				// the tutorial level is loaded before the ship selection starts
				Provider.setPendingLevelDef(new Level(getResources().getXml(R.xml.tutorial1), getApplicationContext()));
				startActivityForResult(i, SELECT_SHIPS);
			} else if (_wtProg < 4) {
				Intent i = new Intent(MultiplayerEntry.this, SpacePort.class);
				i.putExtra("selectShip", true);
				i.putExtra("numShips", 1);
				startedMultiplayer = false;
				int lvl = R.xml.tutorial3;
				if (_subProgress < 10) {
					lvl = R.xml.tutorial1b;
				} else if (_subProgress >= 20 && _subProgress < 30) {
					lvl = R.xml.tutorial3b;
				}
				Provider.setPendingLevelDef(new Level(getResources().getXml(lvl), getApplicationContext()));
				startActivityForResult(i, SELECT_SHIPS);
			} else {
				startedMultiplayer = true;
				// The games list replaces this screen, and finish removes it from the back stack.
				startActivity(new Intent(MultiplayerEntry.this, MultiplayerGamesActivity.class));
				finish();
			}
		} else {
			startedMultiplayer = true;
			startActivity(new Intent(MultiplayerEntry.this, MultiplayerGamesActivity.class));
			finish();
		}
	}

	private static final int SELECT_SHIPS = 1;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reread so that the branch below uses the stored progress rather than the value from
		// before the ship screen.
		playerState = Provider.getPlayerState(MultiplayerEntry.this);
		if (playerState != null && playerState.has("walkthroughProgress")) {
			try {
				_wtProg = playerState.getInt("walkthroughProgress");
				_subProgress = playerState.optInt("walkthroughSubProgress", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			 }
		}
		Provider.DebugLogToServer(MultiplayerEntry.this, "Tutorial onActivityResult:    _wtProg:" + _wtProg + "   _signedIn:" + _signedIn + "   startedMultiplayer:" + startedMultiplayer  + "   _cancelResume:" + _cancelResume + "   _creating:" + _creating + "   requestCode" + requestCode + "   resultCodeOK");

		// On OK, these flags make the onResume that follows skip the flow while the tutorial game
		// starts.
		if (requestCode == SELECT_SHIPS && resultCode == RESULT_OK) {
			_gotResult = true;
			_cancelResume = true;
			try {
				String shpst = data.getStringExtra("ships");
				JSONArray ships = new JSONArray(shpst);
				if (_wtProg < 1) {
					// Exactly one selected ship is wrapped in an outer array as offlineShips; any
					// other count starts no game.
					if (ships.length() == 1) {
						Intent mygame = new Intent(MultiplayerEntry.this, TutorialGameActivity.class);
						// Brings an existing instance of the tutorial activity to the front
						// instead of stacking a new one.
						mygame.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						JSONArray allShips = new JSONArray();
						allShips.put(ships);
			    		mygame.putExtra("offlineShips", allShips.toString());
			    		mygame.putExtra("levelID", R.xml.tutorial1);
			    		startedMultiplayer = false;
			    		startActivity(mygame);
					}
				} else if (_wtProg < 4) {
					if (ships.length() == 1) {
						Intent mygame = new Intent(MultiplayerEntry.this, TutorialGameActivity.class);
						mygame.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						JSONArray allShips = new JSONArray();
						allShips.put(ships);
			    		mygame.putExtra("offlineShips", allShips.toString());
			    		// Uses the same level choice from _subProgress as startMultiplayer, so
			    		// selection and game agree.
			    		int lvl = R.xml.tutorial3;
			    		if (_subProgress < 10) {
			    			lvl = R.xml.tutorial1b; 
			    		} else if (_subProgress >= 20 && _subProgress < 30) {
			    			lvl = R.xml.tutorial3b; 
			    		}					
			    		mygame.putExtra("levelID", lvl);
			    		startedMultiplayer = false;
			    		startActivity(mygame);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == SELECT_SHIPS) {
			finish();
		}
	}
}
