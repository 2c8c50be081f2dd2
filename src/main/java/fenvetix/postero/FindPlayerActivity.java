/*
 * Lets the user pick an opponent and returns the choice to the calling activity as the
 * "foundPlayer" result extra, either the literal "match" or a player's JSON text. On creation it
 * starts a background thread that loads recent opponents. Each search runs on its own thread. Each
 * worker stores its JSONArray in a field and then signals a Handler. The Handler builds a
 * FoundPlayerAdapter on the UI thread, and every adapter shares the same click listener, which
 * sets the result and finishes.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class FindPlayerActivity extends Activity
{
	private TextView lblSearch;
	private TextView lblRecent;
	private TextView lblMatch;
	private EditText txtFilter;
	private Button btnSearch;
	private Button btnMatch;
	private ListView lvFilterResults;
	private ListView lvRecentOpponents;
	private Typeface _face;
	private LinearLayout llMatch;
	private LinearLayout llRecent;
	private JSONArray _foundPlayers;
	private JSONArray _recentOpponents;
	private TextView txtLoadingRecent;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        MyApplication.hideSystemUI(this);
        
        setContentView(R.layout.activity_find_player);
        
        _face = Provider.getFont(getApplicationContext());
		lblSearch = (TextView)findViewById(R.id.lblSearch);
		lblRecent = (TextView)findViewById(R.id.lblRecent);
		txtFilter = (EditText)findViewById(R.id.txtFilter);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		lvFilterResults = (ListView)findViewById(R.id.lvFilterResults);
		lvRecentOpponents = (ListView)findViewById(R.id.lvRecentOpponents);
		lblMatch = (TextView)findViewById(R.id.lblMatch);
		btnMatch = (Button)findViewById(R.id.btnMatch);
		llMatch = (LinearLayout)findViewById(R.id.llMatch);
		llMatch = (LinearLayout)findViewById(R.id.llMatch);
		llRecent = (LinearLayout)findViewById(R.id.llRecent);
		txtLoadingRecent = (TextView)findViewById(R.id.txtLoadingRecent);
		
		lblSearch.setTypeface(_face);
		lblRecent.setTypeface(_face);
		txtFilter.setTypeface(_face);
		btnSearch.setTypeface(_face);
		lblMatch.setTypeface(_face);
		btnMatch.setTypeface(_face);
		txtLoadingRecent.setTypeface(_face);
		
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSearch();
			}
		});
		
		btnMatch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();

				intent.putExtra("foundPlayer", "match");

				setResult(RESULT_OK, intent);

				finish();
			}
		});
		
		txtFilter.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// A disabled search button means a search is still pending.
					if (btnSearch.isEnabled())
					{
						startSearch();
					}

					// Hide keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

					handled = true;
				}

				return handled;
			}
		});
		
		txtFilter.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					MyApplication.hideSystemUI(FindPlayerActivity.this);
				}
			}
		});

		// Callers that pass friendOnly=true hide the match row, so only a specific player can be
		// returned.
		if(getIntent().getBooleanExtra("friendOnly", false))
		{
			llMatch.setVisibility(View.GONE);
		}
		
		// The loading text stays visible until recentOpponentsLoaded swaps it for the list.
		lvRecentOpponents.setVisibility(View.GONE);
		txtLoadingRecent.setVisibility(View.VISIBLE);
		
		Runnable recentOpponentsWorker = new Runnable()
		{
			public void run()
			{
				// Runs off the UI thread; the field is only read later by the handler, after the
				// message is posted.
				_recentOpponents = Provider.getRecentOpponents(FindPlayerActivity.this);
				
				recentOpponentsLoaded.sendEmptyMessage(0);
			}
		};
		
		Thread t = new Thread(recentOpponentsWorker);
		t.start();
    }
	
	/**
	 * Starts an asynchronous search; the result arrives through searchFinished.
	 */
	private void startSearch()
	{
		// Disabling both buttons blocks a second search or a match choice while one is running;
		// the editor action checks isEnabled for the same reason.
		btnSearch.setEnabled(false);
		btnSearch.setText(getString(R.string.searching));
		btnMatch.setEnabled(false);
		
		Runnable searchWorker = new Runnable()
		{
			public void run()
			{
				_foundPlayers = Provider.findPlayer(FindPlayerActivity.this, txtFilter.getText().toString());
	
				// Search finished
				searchFinished.sendEmptyMessage(0);
			}
		};
		
		Thread t = new Thread(searchWorker);
		t.start();
	}
	
	/**
	 * Created during field initialisation on the main thread, so the no-argument Handler delivers
	 * messages on the UI looper, where touching views is allowed.
	 */
	private Handler searchFinished = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Re-enable search and match buttons
			btnSearch.setEnabled(true);
			btnSearch.setText(getString(R.string.search));
			btnMatch.setEnabled(true);
			
			// Populate found players list
			FoundPlayerAdapter adapter = new FoundPlayerAdapter(FindPlayerActivity.this, _foundPlayers, R.layout.item_found_player, _face);
			// The listener is set before setAdapter, so rows built from the first getView onward
			// already get click handlers.
			adapter.setPlayerClickedListener(onPlayerClicked);
			lvFilterResults.setAdapter(adapter);
		}
	};
	
	private Handler recentOpponentsLoaded = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			lvRecentOpponents.setVisibility(View.VISIBLE);
			txtLoadingRecent.setVisibility(View.GONE);
			
			FoundPlayerAdapter adapter = new FoundPlayerAdapter(FindPlayerActivity.this, _recentOpponents, R.layout.item_found_player, _face);
			adapter.setPlayerClickedListener(onPlayerClicked);
			lvRecentOpponents.setAdapter(adapter);
		}
	};

	// Returns the chosen player to the caller
	private PlayerClickedListener onPlayerClicked = new PlayerClickedListener()
	{
		@Override
		void onClick(JSONObject player)
		{
			Intent intent = new Intent();

			intent.putExtra("foundPlayer", player.toString());

			setResult(RESULT_OK, intent);

			finish();
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		MyApplication.hideSystemUI(this);
	}
	
	/**
	 * Shows one row per player object, with the name and a click handler that reports that player.
	 */
	protected class FoundPlayerAdapter extends JSONArrayAdapter
	{
		private int _layoutResource;
		private Typeface _face;
		private PlayerClickedListener c_onPlayerClickListener;

		public FoundPlayerAdapter(Context context, JSONArray arr, int layoutResource, Typeface face)
		{
			super(context, arr);

			_face = face;
			_layoutResource = layoutResource;
		}

		public void setPlayerClickedListener(PlayerClickedListener listener)
		{
			c_onPlayerClickListener = listener;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Each call inflates a new row from the given layout.
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View myView = inflater.inflate(_layoutResource, null);

			JSONObject element = getItem(position);

			//__ Name
			TextView lblName = (TextView) myView.findViewById(R.id.txtName);
			lblName.setTypeface(_face);
			
			try
			{
				// If "playerID" is missing, get throws before the click listener and name are set,
				// so the row still shows but stays blank and unclickable.
				myView.setTag(element.get("playerID"));
				
				// Rows get no click handler when no listener was set before they were built.
				if(c_onPlayerClickListener != null)
				{
					myView.setOnClickListener(new PlayerClickedListenerInternal(element));
				}
				
				lblName.setText(element.getString("name"));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
            
            return myView;
		}

		/**
		 * Captures the row's player so the click reports that object rather than a position.
		 */
		private class PlayerClickedListenerInternal implements View.OnClickListener
		{
			private JSONObject _clickedPlayer;

			public PlayerClickedListenerInternal(JSONObject clickedPlayer)
			{
				_clickedPlayer = clickedPlayer;
			}

			@Override
			public void onClick(View v)
			{
				c_onPlayerClickListener.onClick(_clickedPlayer);
			}
		}
	}


	/**
	 * A plain class with an empty default onClick; callers override it in an anonymous subclass.
	 */
	public class PlayerClickedListener
	{
		void onClick(JSONObject player)
		{
		}
	}
}
