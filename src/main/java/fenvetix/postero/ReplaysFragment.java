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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * A list of saved replays, built like MapsFragment: the player's own replays, or the replays
 * shared by the community, by rating or by date. Tapping a replay shows it in a dialog from
 * which it can be watched (LaunchReplayActivity) and, for the player's own unshared replays,
 * shared with the community under a caption.
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ReplaysFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Chooses the data source: the player's own replays, community replays by rating, or
     * community replays by date.
     */
    public enum ReplaysMode {
        MyReplays, CommunityReplays, CommunityReplaysLatest
    }

    private ReplaysMode _mode;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * Replays are listed with the map rows, which show a caption, who shared it and when, its
     * rating and, for the player's own, whether it is shared.
     */
    private MapAdapter mAdapter;
    private JSONArray _replays;
    private Typeface _face;
    private ViewGroup _rootView;

    private PosteroAlertBuilder _replayDialog;
    private EditText _txtReplayCaption;

    public void setMode(ReplaysMode mode) {
        _mode = mode;
    }

    public void setRootView(ViewGroup rootView) {
        _rootView = rootView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReplaysFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _face = Provider.getFont(getActivity());

        // Starts with an empty list so the adapter has data before the background load finishes.
        _replays = new JSONArray();

        mAdapter = new MapAdapter(getActivity(), R.layout.map_item, _replays, getMapsMode());
    }

    /**
     * The map rows show the sharing details by the matching map mode.
     */
    private MapsFragment.MapsMode getMapsMode() {
        if (_mode == ReplaysMode.MyReplays) {
            return MapsFragment.MapsMode.MyMaps;
        } else if (_mode == ReplaysMode.CommunityReplaysLatest) {
            return MapsFragment.MapsMode.CommunityMapsLatest;
        }
        return MapsFragment.MapsMode.CommunityMaps;
    }

    private void loadData() {
        // The provider calls go to the server, so they run off the UI thread; the result comes
        // back through the dataLoaded handler.
        new Thread(new Runnable() {
            public void run() {
                JSONArray replays = _replays;
                if (_mode == ReplaysMode.CommunityReplays) {
                    replays = Provider.listReplays(getActivity(), 10, "rating");
                } else if (_mode == ReplaysMode.CommunityReplaysLatest) {
                    replays = Provider.listReplays(getActivity(), 10, "date");
                } else if (_mode == ReplaysMode.MyReplays) {
                    replays = Provider.getPlayerReplays(getActivity());
                }
                dataLoaded.obtainMessage(0, replays).sendToTarget();
            }
        }).start();
    }

    private Handler dataLoaded = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A new adapter, because _replays now refers to a different array. If the view is not
            // made yet, onCreateView sets this adapter. _replays is set here, after onCreate, so
            // the empty list that onCreate starts with can't replace a load that finished first.
            _replays = (JSONArray) msg.obj;
            mAdapter = new MapAdapter(getActivity(), R.layout.map_item, _replays, getMapsMode());
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

        // Clicks are ignored while detached, because the listener is cleared in onDetach.
        if (mListener != null) {
            Provider.playInterfaceSound(getContext(), R.raw.interface_positive);

            try {
                final JSONObject replay = _replays.getJSONObject(position);
                final boolean myReplay = (_mode == ReplaysMode.MyReplays);

                // The map dialogs serve for replays too, their "use" button becoming "view".
                _replayDialog = new PosteroAlertBuilder(getActivity(), _rootView);
                _replayDialog.setLayoutResource(myReplay ? R.layout.dialog_view_my_map : R.layout.dialog_view_community_map);
                _replayDialog.setTitle(getString(myReplay ? R.string.my_replays : R.string.community_replays));
                _replayDialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _replayDialog.hide();
                    }
                });
                if (myReplay) {
                    _replayDialog.setNegativeButton(getString(android.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _replayDialog.hide();
                        }
                    });
                }
                _replayDialog.show();

                // Views are looked up only after show(), when the dialog layout has been inflated.
                final LinearLayout btnView = (LinearLayout) _replayDialog.findView(R.id.btnUseMap);
                TextView txtView = (TextView) _replayDialog.findView(R.id.txtUseMap);
                TextView txtCaptionLabel = (TextView) _replayDialog.findView(R.id.txtCaptionLabel);
                TextView txtCaption = (TextView) _replayDialog.findView(R.id.txtCaption);
                txtCaptionLabel.setTypeface(_face);
                txtView.setTypeface(_face);
                txtView.setText(getString(R.string.view));
                txtCaption.setTypeface(_face);
                txtCaption.setText(replay.optString("caption"));

                if (myReplay) {
                    _txtReplayCaption = (EditText) txtCaption;
                    final LinearLayout btnShare = (LinearLayout) _replayDialog.findView(R.id.btnShareMap);
                    ((TextView) _replayDialog.findView(R.id.txtShareMap)).setTypeface(_face);

                    // Sharing is offered only for replays that have a server id and are not
                    // already shared.
                    if (!replay.has("id") || replay.optBoolean("shared", false)) {
                        btnShare.setVisibility(View.GONE);
                    } else {
                        btnShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Provider.playInterfaceSound(getContext(), R.raw.interface_general_button);

                                // Hidden before the request is sent, so it cannot be pressed twice.
                                btnShare.setVisibility(View.GONE);
                                final String caption = _txtReplayCaption.getText().toString();
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Provider.shareReplay(getActivity(), replay.getInt("id"), caption);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                }

                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Provider.playInterfaceSound(getContext(), R.raw.interface_general_button);

                        try {
                            _replayDialog.hide();
                            Intent intent = new Intent(getActivity(), LaunchReplayActivity.class);
                            intent.putExtra("replayID", replay.getInt("id"));
                            // The player's own replays are read from the copy stored on the
                            // device when there is one.
                            intent.putExtra("myReplay", myReplay);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
