package fenvetix.postero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * A fragment representing a list of Items.
 * <p />
 * <p />
 * Activities containing this fragment MUST implement the {@link
 * fenvetix.postero.TopShipsFragment.OnFragmentInteractionListener} interface.
 */
public class TopShipsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    private TopShipsMode _mode;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private TopShipsAdapter mAdapter;

    private JSONArray _ships;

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

    public static TopShipsFragment newInstance() {
        TopShipsFragment fragment = new TopShipsFragment();

        return fragment;
    }

    public void setRootView(ViewGroup vg){
        _rootView = vg;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TopShipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _ships = new JSONArray();
        // _mode is null at this point, so this adapter formats no value column until a mode is
        // chosen.
        mAdapter = new TopShipsAdapter(getActivity(), R.layout.top_ship_item, _ships, _mode);

        _face = Provider.getFont(getActivity());
    }

    /**
     * Runs on the main looper, so it may touch views. It takes the array the latest load fetched
     * and replaces the adapter around it.
     */
    private Handler dataLoaded = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != _loads || getActivity() == null || getView() == null) {
                return;
            }
            _ships = (JSONArray) msg.obj;
            mListView.setVisibility(View.VISIBLE);
            _rlLoading.setVisibility(View.GONE);
            mAdapter = new TopShipsAdapter(getActivity(), R.layout.top_ship_item, _ships, _mode);
            mListView.setAdapter(mAdapter);
        }
    };

    /**
     * Starts an uncancelled background fetch. Overlapping loads can finish out of order, and only
     * the last one started is shown.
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
                JSONArray ships = _ships;
                if (_mode == TopShipsMode.XP) {
                    ships = Provider.getTopShips(ctx, _intPeriod, "xp");
                } else if (_mode == TopShipsMode.ShipsDestroyed) {
                    ships = Provider.getTopShips(ctx, _intPeriod, "shipsDestroyed");
                } else if (_mode == TopShipsMode.DamageDealth) {
                    ships = Provider.getTopShips(ctx, _intPeriod, "damageDealt");
                } else if (_mode == TopShipsMode.Wins) {
                    ships = Provider.getTopShips(ctx, _intPeriod, "wins");
                }

                // Hands the result back to the UI thread. A null _mode fetches nothing but still
                // triggers a redraw.
                dataLoaded.obtainMessage(load, ships).sendToTarget();
            }
        });

        th.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_ships, container, false);

        _rlLoading = view.findViewById(R.id.rlLoading);

        TextView textView1 = view.findViewById(R.id.label1);
        textView1.setTypeface(_face);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // Needs a layout animation on the list in the layout, or this line throws on null.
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
        listOrderMode.add("ShipsDestroyed");
        listOrderMode.add("DamageDealt");
        listOrderMode.add("Wins");

        ArrayAdapter<String> adpOrderMode = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listOrderMode);

        // Drop down layout style
        adpOrderMode.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // attaching data adapter to spinner
        _spOrderMode.setAdapter(adpOrderMode);
        // The initial selection is delivered to onItemSelected after layout, and that delivery
        // starts the first real load.
        _spOrderMode.setSelection(0);

        _spOrderMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Provider.playInterfaceSound(getContext(), R.raw.interface_positive);

                ((TextView) _spOrderMode.getSelectedView()).setTextColor(getResources().getColor(R.color.screen_text));
                ((TextView) _spOrderMode.getSelectedView()).setTypeface(_face);

                // Indices match the order of listOrderMode; keep the two in step.
                if (position == 0) {
                    _mode = TopShipsMode.XP;
                } else if (position == 1) {
                    _mode = TopShipsMode.ShipsDestroyed;
                } else if (position == 2) {
                    _mode = TopShipsMode.DamageDealth;
                } else if (position == 3) {
                    _mode = TopShipsMode.Wins;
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
                return false;
            }
        });

        _spPeriod = view.findViewById(R.id.spPeriod);
        List<String> listPeriod = new ArrayList<String>();
        listPeriod.add("All time");
        // This list has three entries, so periods 0 to 2 are sent, unlike the five offered for
        // players.
        listPeriod.add("Year");
        listPeriod.add("Month");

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
                // The spinner index is passed as the period code, so the order of the entries
                // matters.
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

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        // Runs with a null _mode and only shows the empty list until a spinner selection sets the
        // mode.
        loadData();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks do nothing once detached, because onDetach clears mListener.
        if (null != mListener) {
            // Open the selected ship in the 3D viewer.
            try {
                // The list position indexes _ships directly. This relies on the adapter currently
                // shown having been built from this same array, which a load that is still in
                // flight could break.
                JSONObject obj = _ships.getJSONObject(position);

                Intent intent = new Intent(getActivity(), ShipViewQuick3D.class);
                // The whole ship object is passed as a JSON string under the key "ship".
                intent.putExtra("ship", obj.toString());
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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

    public enum TopShipsMode {
        XP, ShipsDestroyed, DamageDealth, Wins
    }
}
