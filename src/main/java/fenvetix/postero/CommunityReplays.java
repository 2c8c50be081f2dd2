/*
 * Shows replay and map lists on one screen, each split into a community slot and a slot for the
 * player's own entries. onCreate gives one font to the tab buttons and headings, then builds six
 * fragments. Each fragment gets a mode and the shared root view. Four fragments are placed at
 * once: the top community replays and maps in container and container3, and the MyReplays and
 * MyMaps fragments in container2 and container4. Two pairs of tab buttons switch a community slot
 * between its top and latest fragment with a replace transaction, keeping the pair's selected
 * states opposite. The listeners are attached before the fragment fields are set, but clicks only
 * arrive after onCreate returns, so the fields are filled by then.
 */
package fenvetix.postero;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import fenvetix.postero.provider.Provider;

public class CommunityReplays extends FragmentActivity implements  ReplaysFragment.OnFragmentInteractionListener, MapsFragment.OnFragmentInteractionListener
{
    /**
     * fragment1 and fragment1b take turns in container; fragment2 stays in container2 for the life
     * of the screen.
     */
    ReplaysFragment fragment1, fragment1b, fragment2;
    /**
     * map_fragment1 and map_fragment1b take turns in container3; map_fragment2 stays in
     * container4.
     */
    MapsFragment map_fragment1, map_fragment1b, map_fragment2;
    /**
     * Each pair of buttons acts as a two-tab switch, and exactly one of the pair is selected after
     * any click.
     */
    Button btnViewTop, btnViewLatest, btnViewTopMaps, btnViewLatestMaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_replays);

        ViewGroup rootView = findViewById(R.id.rootView);

        btnViewTop = findViewById(R.id.btnViewTop);
        btnViewLatest = findViewById(R.id.btnViewLatest);

        btnViewTopMaps = findViewById(R.id.btnViewTopMaps);
        btnViewLatestMaps = findViewById(R.id.btnViewLatestMaps);

        TextView txtCommunityReplays = findViewById(R.id.txtCommunityReplays);
        TextView txtMyReplays = findViewById(R.id.txtMyReplays);

        TextView txtCommunityMaps = findViewById(R.id.txtCommunityMaps);
        TextView txtMyMaps = findViewById(R.id.txtMyMaps);

        // One font object is shared by all eight views below.
        Typeface leaderboardFont = Provider.getFont(this);

        btnViewTop.setTypeface(leaderboardFont);
        btnViewLatest.setTypeface(leaderboardFont);

        txtCommunityReplays.setTypeface(leaderboardFont);
        txtMyReplays.setTypeface(leaderboardFont);

        btnViewTopMaps.setTypeface(leaderboardFont);
        btnViewLatestMaps.setTypeface(leaderboardFont);

        txtCommunityMaps.setTypeface(leaderboardFont);
        txtMyMaps.setTypeface(leaderboardFont);

        // The Top tab starts selected because fragment1 is the fragment placed in container during
        // onCreate.
        btnViewTop.setSelected(true);
        btnViewTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Provider.playInterfaceSound(getBaseContext(), R.raw.interface_tab);

                btnViewTop.setSelected(true);
                btnViewLatest.setSelected(false);

                // A FragmentTransaction can be committed only once, so each click starts a new
                // one.
                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

                fragTrans.replace(R.id.container, fragment1).commit();
            }
        });
        btnViewLatest.setSelected(false);
        btnViewLatest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Provider.playInterfaceSound(getBaseContext(), R.raw.interface_tab);

                btnViewLatest.setSelected(true);
                btnViewTop.setSelected(false);

                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

                // fragment1b is attached only from here, so the latest list appears only after the
                // first click on this tab.
                fragTrans.replace(R.id.container, fragment1b).commit();
            }
        });

        // The map tabs work the same way as the replay tabs, but on container3.
        btnViewTopMaps.setSelected(true);
        btnViewTopMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Provider.playInterfaceSound(getBaseContext(), R.raw.interface_tab);

                btnViewTopMaps.setSelected(true);
                btnViewLatestMaps.setSelected(false);

                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

                fragTrans.replace(R.id.container3, map_fragment1).commit();
            }
        });
        btnViewLatestMaps.setSelected(false);
        btnViewLatestMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Provider.playInterfaceSound(getBaseContext(), R.raw.interface_tab);

                btnViewLatestMaps.setSelected(true);
                btnViewTopMaps.setSelected(false);

                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

                fragTrans.replace(R.id.container3, map_fragment1b).commit();
            }
        });

        // Fragments are built on every launch and put in with replace(), so after a restore they
        // take the place of the restored ones and the fields used by the tabs are never null.
        {
            fragment1 = new ReplaysFragment();
            fragment1.setMode(fenvetix.postero.ReplaysFragment.ReplaysMode.CommunityReplays);

            // All six fragments receive the same root view group found at the start of onCreate.
            fragment1.setRootView(rootView);

            // Each slot gets its own transaction, and commit only schedules it, so the fragments
            // attach after onCreate has run.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment1).commit();

            fragment1b = new ReplaysFragment();
            fragment1b.setMode(fenvetix.postero.ReplaysFragment.ReplaysMode.CommunityReplaysLatest);

            fragment1b.setRootView(rootView);

            fragment2 = new ReplaysFragment();
            fragment2.setMode(fenvetix.postero.ReplaysFragment.ReplaysMode.MyReplays);

            fragment2.setRootView(rootView);

            getSupportFragmentManager().beginTransaction().replace(R.id.container2, fragment2).commit();

            map_fragment1 = new MapsFragment();
            map_fragment1.setMode(fenvetix.postero.MapsFragment.MapsMode.CommunityMaps);

            map_fragment1.setRootView(rootView);

            getSupportFragmentManager().beginTransaction().replace(R.id.container3, map_fragment1).commit();

            map_fragment1b = new MapsFragment();
            map_fragment1b.setMode(fenvetix.postero.MapsFragment.MapsMode.CommunityMapsLatest);

            map_fragment1b.setRootView(rootView);

            map_fragment2 = new MapsFragment();
            map_fragment2.setMode(fenvetix.postero.MapsFragment.MapsMode.MyMaps);

            map_fragment2.setRootView(rootView);

            getSupportFragmentManager().beginTransaction().replace(R.id.container4, map_fragment2).commit();
        }
    }

    /**
     * The fragments call this with an id, and nothing here acts on it.
     */
    @Override
    public void onFragmentInteraction(String id) {

    }
}
