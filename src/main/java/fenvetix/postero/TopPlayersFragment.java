package fenvetix.postero;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import fenvetix.postero.provider.Provider;

/**
 * A fragment representing a list of Items.
 * <p />
 * <p />
 * Activities containing this fragment MUST implement the {@link
 * fenvetix.postero.TopPlayersFragment.OnFragmentInteractionListener} interface.
 */
public class TopPlayersFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    private TopPlayersMode _mode;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private TopPlayersAdapter mAdapter;

    private JSONArray _players;

    /**
     * Counts the loads started; dataLoaded shows only the result of the latest one.
     */
    private int _loads = 0;

    private ViewGroup _rootView;

    private int _intPeriod = 0;

    private Typeface _face;
    private Spinner _spOrderMode;
    private Spinner _spPeriod;
    private RelativeLayout _rlLoading;

    public static TopPlayersFragment newInstance() {
        TopPlayersFragment fragment = new TopPlayersFragment();

        return fragment;
    }

    public void setRootView(ViewGroup vg){
        _rootView = vg;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TopPlayersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _players = new JSONArray();
        // _mode is still null here, so this first adapter has no mode to format by. It is replaced
        // once data arrives.
        mAdapter = new TopPlayersAdapter(getActivity(), R.layout.top_player_item, _players, _mode);

        _face = Provider.getFont(getActivity());
    }

    /**
     * Runs on the main looper, so the view changes below are made on the UI thread. It rebuilds
     * the adapter around the array the latest load fetched, because the worker thread hands back a
     * new array rather than filling the one the old adapter wraps.
     */
    private Handler dataLoaded = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != _loads || getActivity() == null || getView() == null) {
                return;
            }
            _players = (JSONArray) msg.obj;
            mListView.setVisibility(View.VISIBLE);
            _rlLoading.setVisibility(View.GONE);
            mAdapter = new TopPlayersAdapter(getActivity(), R.layout.top_player_item, _players, _mode);
            mListView.setAdapter(mAdapter);
        }
    };

    /**
     * Hides the list and shows the loading panel, then fetches on a background thread. Each
     * spinner change starts a new thread and nothing cancels older ones, but only the last one
     * started is shown, so the list follows the last choice made.
     */
    private void loadData()
    {
        mListView.setVisibility(View.GONE);
        _rlLoading.setVisibility(View.VISIBLE);
        final int load = ++_loads;
        final Context ctx = getActivity().getApplicationContext();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray players = _players;
                // A null _mode matches no branch, leaving _players as it was, but the handler is
                // still signalled and simply redraws the old data.
                if (_mode == TopPlayersMode.XP) {
                    // The third argument is the sort key sent to Provider. It must stay in step
                    // with the field the adapter reads for the same mode.
                    players = Provider.getTopPlayers(ctx, _intPeriod, "xp");
                } else if (_mode == TopPlayersMode.ShipsDestroyed) {
                    players = Provider.getTopPlayers(ctx, _intPeriod, "shipsDestroyed");
                } else if (_mode == TopPlayersMode.DamageDealth) {
                    players = Provider.getTopPlayers(ctx, _intPeriod, "damageDealt");
                } else if (_mode == TopPlayersMode.Wins) {
                    players = Provider.getTopPlayers(ctx, _intPeriod, "wins");
                }

                // Only the Handler may touch views. Posting instead of calling directly is what
                // moves the refresh back to the UI thread.
                dataLoaded.obtainMessage(load, players).sendToTarget();
            }
        });

        th.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mListView and _rlLoading must be assigned before loadData runs, since loadData and the
        // handler use both of them without a null check.
        View view = inflater.inflate(R.layout.fragment_top_players, container, false);

        _rlLoading = view.findViewById(R.id.rlLoading);

        TextView textView1 = view.findViewById(R.id.label1);
        textView1.setTypeface(_face);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // Assumes the list layout declares a layout animation; without one, getLayoutAnimation
        // returns null and this line throws.
        mListView.getLayoutAnimation().getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_text_pop_in_mini);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _spOrderMode = view.findViewById(R.id.spOrderMode);
        List<String> listOrderMode = new ArrayList<String>();
        listOrderMode.add("XP");
        listOrderMode.add("Ships Destroyed");
        listOrderMode.add("Damage Dealt");
        listOrderMode.add("Wins");

        ArrayAdapter<String> adpOrderMode = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listOrderMode);

        // Drop down layout style
        adpOrderMode.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // attaching data adapter to spinner
        _spOrderMode.setAdapter(adpOrderMode);
        // The spinner reports its first selection after layout, so onItemSelected fires once
        // without a touch. That sets _mode and starts a load.
        _spOrderMode.setSelection(0);

        _spOrderMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_positive);

                ((TextView) _spOrderMode.getSelectedView()).setTextColor(getResources().getColor(R.color.screen_text));
                ((TextView) _spOrderMode.getSelectedView()).setTypeface(_face);

                // Positions follow the order of listOrderMode above: 0 XP, 1 ships destroyed, 2
                // damage dealt, 3 wins. Reordering that list means changing this mapping too.
                if (position == 0) {
                    _mode = TopPlayersMode.XP;
                } else if (position == 1) {
                    _mode = TopPlayersMode.ShipsDestroyed;
                } else if (position == 2) {
                    _mode = TopPlayersMode.DamageDealth;
                } else if (position == 3) {
                    _mode = TopPlayersMode.Wins;
                }

                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_negative);
            }
        });
        _spOrderMode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Provider.playInterfaceSound(getContext(), R.raw.interface_text_pop_in);
                }
                // Returning false lets the spinner still handle the touch and open its dropdown.
                // The sound is only a side effect.
                return false;
            }
        });

        _spPeriod = view.findViewById(R.id.spPeriod);
        List<String> listPeriod = new ArrayList<String>();
        listPeriod.add("All time");
        listPeriod.add("This Year");
        listPeriod.add("This Month");
        listPeriod.add("This Week");
        listPeriod.add("Today");

        ArrayAdapter<String> adpPeriod = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listPeriod);

        // Drop down layout style
        adpPeriod.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // attaching data adapter to spinner
        _spPeriod.setAdapter(adpPeriod);
        _spPeriod.setSelection(0);

        _spPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_positive);

                ((TextView) _spPeriod.getSelectedView()).setTextColor(getResources().getColor(R.color.screen_text));
                ((TextView) _spPeriod.getSelectedView()).setTypeface(_face);
                // The spinner index goes straight to Provider as the period: 0 all time up to 4
                // today. The order of listPeriod is therefore part of the request.
                _intPeriod = position;

                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_negative);
            }
        });

        _spPeriod.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Provider.playInterfaceSound(getContext(), R.raw.interface_text_pop_in);
                }
                return false;
            }
        });

        // This load starts with _mode still null, so it only redraws the empty array. Real data
        // comes from the loads the spinners start on their first selection.
        loadData();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails the attach early if the host activity does not implement the listener
            // interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    public enum TopPlayersMode {
        XP, ShipsDestroyed, DamageDealth, Wins
    }
}
