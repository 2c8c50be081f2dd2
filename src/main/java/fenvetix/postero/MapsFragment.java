/*
 * Shows a list of maps in a fragment and fills it in the background from Provider according to the
 * mode: community maps fetched with the key "rating" or "date", or the player's own maps. onAttach
 * reads the mode from the arguments and starts loadData. That load runs on a new thread and posts
 * its JSONArray to a Handler, which replaces _maps and gives the list view a new adapter. Tapping
 * an item opens a dialog showing the caption and a Use button that starts
 * CreateGameMultiplayerActivity with the map id, and the player's own maps can also get a Share
 * button. Taps are ignored while no OnFragmentInteractionListener host is attached.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * A fragment representing a list of Items. <p />
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 *
 */
public class MapsFragment extends Fragment implements AdapterView.OnItemClickListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Chooses both which listing loadData fetches and which dialog onItemClick shows.
     */
    public enum MapsMode {
        MyMaps, CommunityMaps, CommunityMapsLatest
    }

    private MapsMode _mode;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView.
     */
    private MapAdapter mAdapter;
    /**
     * Array behind the current adapter. It starts empty in onCreate and is replaced by the
     * dataLoaded handler, and getMap and onItemClick index straight into it.
     */
    private JSONArray _maps;
    private Typeface _face;
    private ViewGroup _rootView;
    /**
     * Only read in onCreateView, so it must be set before the view is created to take effect.
     */
    private android.widget.AdapterView.OnItemClickListener _customOnItemClick;

    private String mParam1;
    private String mParam2;

    /**
     * Kept in a field so the button callbacks can hide it. Each tap replaces it with a new dialog.
     */
    private PosteroAlertBuilder _myMapDialog;
    private EditText _txtMapCaption;

    private CheckBox _chkShareMaps;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mode the kind of maps to list
     */
    public static MapsFragment newInstance(MapsMode mode) {
        // The mode is stored by its enum name, and onCreate and onAttach turn it back with
        // valueOf.
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, mode.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onAttach and onCreate overwrite this from the arguments whenever arguments exist. It
     * therefore lasts only for fragments made without arguments, or when it is called after those
     * callbacks.
     */
    public void setMode(MapsMode mode) {
        _mode = mode;
    }

    /**
     * Passed to PosteroAlertBuilder as the parent for the map dialogs.
     */
    public void setRootView(ViewGroup rootView) {
        _rootView = rootView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MapsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _face = Provider.getFont(getActivity());

        if (getArguments() != null) {
            // valueOf throws IllegalArgumentException for a name that is not a MapsMode constant,
            // and NullPointerException if the key is missing.
            _mode = MapsMode.valueOf(getArguments().getString(ARG_PARAM1));
        }

        _maps = new JSONArray();

        // Built over the empty array so onCreateView has an adapter to set before any load
        // finishes.
        mAdapter = new MapAdapter(getActivity(), R.layout.map_item, _maps, _mode);
    }

    public void refresh() {
        loadData();
    }

    private void loadData() {
        new Thread(new Runnable() {
            public void run() {
                // Defaults to the current array, so a null mode posts the existing list back
                // unchanged.
                JSONArray maps = _maps;
                if (_mode == MapsMode.CommunityMaps) {
                    maps = Provider.listMaps(getActivity(), 10, "rating");
                } else if (_mode == MapsMode.CommunityMapsLatest) {
                    maps = Provider.listMaps(getActivity(), 10, "date");
                } else if (_mode == MapsMode.MyMaps) {
                    maps = Provider.getPlayerMaps(getActivity());
                }
                // The result goes to the dataLoaded handler, so the adapter is replaced on that
                // handler's thread and not on this loader thread.
                dataLoaded.obtainMessage(0, maps).sendToTarget();
            }
        }).start();
    }

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    private Handler dataLoaded = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A new adapter is built rather than updating the old one, because _maps now refers to
            // a different array. It is set here, after onCreate, so the empty list that onCreate
            // starts with can't replace a load that started on attach and finished first.
            _maps = (JSONArray) msg.obj;
            mAdapter = new MapAdapter(getActivity(), R.layout.map_item, _maps, _mode);
            mListView.setAdapter(mAdapter);
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);


        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // Uses whichever adapter is current, either the empty one from onCreate or one the handler
        // has already built.
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        if (_customOnItemClick != null) {
            // A custom listener replaces onItemClick completely, so none of the map dialogs are
            // shown.
            mListView.setOnItemClickListener(_customOnItemClick);
        } else {
            mListView.setOnItemClickListener(this);
        }

        return view;
    }

    public void overrideOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        _customOnItemClick = onItemClickListener;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (getArguments() != null) {
            _mode = MapsMode.valueOf(getArguments().getString(ARG_PARAM1));
        }
        // Loading starts on attach, before onCreate and before the list view exists.
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onItemClick ignore taps until the fragment is attached
        // again.
        mListener = null;
    }

    /**
     * Returns null, after logging, when the position is out of range or the entry is not a JSON
     * object.
     */
    public JSONObject getMap(final int position) {
        try {
            return _maps.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, final int position, long l) {

        if (mListener != null) {
            // The sound plays before the lookup, so it plays even if reading the map fails.
            Provider.playInterfaceSound(getContext(), R.raw.interface_positive);

            try {
                // The position indexes _maps directly, which matches the adapter because both are
                // built over the same array.
                final JSONObject map = _maps.getJSONObject(position);

                if (_mode == MapsMode.MyMaps) {
                    // Show information about map
                    _myMapDialog = new PosteroAlertBuilder(getActivity(), _rootView);
                    _myMapDialog.setLayoutResource(R.layout.dialog_view_my_map);
                    _myMapDialog.setTitle(getString(R.string.my_maps));
                    _myMapDialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK and Cancel do the same thing and only hide the dialog.
                            _myMapDialog.hide();
                        }
                    });
                    _myMapDialog.setNegativeButton(getString(android.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _myMapDialog.hide();
                        }
                    });
                    _myMapDialog.show();

                    final LinearLayout btnShareMap = (LinearLayout) _myMapDialog.findView(R.id.btnShareMap);
                    final LinearLayout useMapButton = (LinearLayout) _myMapDialog.findView(R.id.btnUseMap);
                    TextView txtCaptionLabel = (TextView) _myMapDialog.findView(R.id.txtCaptionLabel);
                    _txtMapCaption = (EditText) _myMapDialog.findView(R.id.txtCaption);
                    txtCaptionLabel.setTypeface(_face);
                    ((TextView)_myMapDialog.findView(R.id.txtShareMap)).setTypeface(_face);
                    ((TextView)_myMapDialog.findView(R.id.txtUseMap)).setTypeface(_face);

                    if (_txtMapCaption != null) {
                        _txtMapCaption.setTypeface(_face);
                        // getString throws if "caption" is missing. The outer catch then logs the
                        // error, and the buttons below are left without listeners.
                        _txtMapCaption.setText(map.getString("caption"));
                    }

                    // Share is hidden when the map has no id or is already shared, and "shared"
                    // counts as false when it is absent. For example, an entry {"id":5} shows the
                    // button, while {"id":5,"shared":true} hides it.
                    if (!map.has("id") || map.optBoolean("shared", false)) {
                        btnShareMap.setVisibility(View.GONE);
                    } else {
                        btnShareMap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Provider.playInterfaceSound(getContext(), R.raw.interface_general_button);

                                // The button is hidden before the upload starts, so a second tap
                                // cannot share the map again. The caption is read when the button
                                // is clicked, so any edits made in the dialog are sent.
                                btnShareMap.setVisibility(View.GONE);
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Provider.shareMap(getActivity(), map.getInt("id"), _txtMapCaption.getText().toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                    useMapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Provider.playInterfaceSound(getContext(), R.raw.interface_general_button);

                            try {
                                Intent mmIntent = new Intent(getActivity(), CreateGameMultiplayerActivity.class);
                                // "myMap" true marks the id as one of the player's own maps for
                                // CreateGameMultiplayerActivity.
                                mmIntent.putExtra("mapID", map.getInt("id"));
                                mmIntent.putExtra("myMap", true);
                                startActivity(mmIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (_mode == MapsMode.CommunityMaps || _mode == MapsMode.CommunityMapsLatest) {
                    // Show information about map
                    _myMapDialog = new PosteroAlertBuilder(getActivity(), _rootView);
                    _myMapDialog.setLayoutResource(R.layout.dialog_view_community_map);
                    _myMapDialog.setTitle(getString(R.string.community_maps));
                    _myMapDialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _myMapDialog.hide();
                        }
                    });
                    _myMapDialog.show();

                    final LinearLayout useMapButton = (LinearLayout) _myMapDialog.findView(R.id.btnUseMap);
                    TextView txtCaptionLabel = (TextView) _myMapDialog.findView(R.id.txtCaptionLabel);
                    TextView txtCaption = (TextView) _myMapDialog.findView(R.id.txtCaption);
                    txtCaptionLabel.setTypeface(_face);
                    ((TextView)_myMapDialog.findView(R.id.txtUseMap)).setTypeface(_face);

                    if (txtCaption != null) {
                        txtCaption.setTypeface(_face);
                        txtCaption.setText(map.getString("caption"));
                    }

                    useMapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Provider.playInterfaceSound(getContext(), R.raw.interface_general_button);

                            try {
                                Intent mmIntent = new Intent(getActivity(), CreateGameMultiplayerActivity.class);
                                // Community maps are launched with "myMap" false, so they are downloaded.
                                mmIntent.putExtra("mapID", map.getInt("id"));
                                mmIntent.putExtra("myMap", false);
                                startActivity(mmIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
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
        // Needs onCreateView to have run, since mListView is null before then. The text changes
        // only when the empty view is a TextView.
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
        void onFragmentInteraction(String id);
    }

}
