/*
 * Replays a stored game on top of GameActivity. onCreate loads the last level, start state, final
 * state and replay data before the parent's setup runs. When the intro ends, the GL view switches
 * to replay mode. The first game-over or turn-over ends playback: a saved replay from another
 * player opens a rating dialog, and any other replay just closes.
 */
package fenvetix.postero;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.Provider;

public class ViewReplayActivity  extends GameActivity {

    String finalState;
    private String savedState = null;
    private String replayData = null;
    private boolean blnReplay = false;
    private int replayID;
    private int userRating = 0;
    private boolean blnRatingChanged = false;
    private int replayPlayerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the extra is missing or false, nothing is loaded and blnReplay stays false. The
        // values are assigned before super.onCreate, so GameActivity's setup runs with them
        // already in place.
        Boolean blnReplayLastMove = getIntent().getBooleanExtra("replayLastMove", false);

        if(blnReplayLastMove){
            replayID = getIntent().getIntExtra("replayID", 0);
            levelDef = Provider.GetLastGameLevelDef(this);
            savedState = Provider.GetLastGameState(this);
            finalState = Provider.GetFinalGameState(this);
            replayData = Provider.GetLastReplay(this);
            userRating = getIntent().getIntExtra("userRating", 0);
            replayPlayerID = getIntent().getIntExtra("replayPlayerID", 0);

            // A parse failure is logged and setup goes on. If the first parse throws, jSavedState
            // is not assigned.
            try{
                _multiplayers = new JSONArray(Provider.getReplayData());
                jSavedState = new JSONObject(savedState);
            }
            catch(JSONException e)
            {
                Provider.logError2(getApplicationContext(), e, "");
            }

            blnReplay = true;
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onGameOver(GamePlayer gamePlayer, boolean shouldFreeze, boolean shouldStatePush){
        replayOver();
    }

    @Override
    public void onTurnOver(GamePlayer gamePlayer, boolean shouldStatePush){
        replayOver();
    }

    private void replayOver(){
        // Posted to the UI thread because it builds and shows dialog views.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The rating dialog appears only for a saved replay (id not 0) recorded by someone
                // other than the current player. Everything else closes straight away.
                if(replayID != 0 && replayPlayerID != Provider.getPlayerID(ViewReplayActivity.this)) {
                    PosteroAlertBuilder builder = new PosteroAlertBuilder(ViewReplayActivity.this, _rootView);
                    builder.setLayoutResource(R.layout.saved_replay_finished);
                    builder.setTitle(getString(R.string.replay_finished_title));
                    builder.setMessage(getString(R.string.replay_finished_message));
                    builder.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                        public void onClick(View view) {
                            // The rating is sent only if the user picked a different value, on a
                            // separate thread. The activity finishes without waiting for it.
                            if (blnRatingChanged) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        Provider.submitReplayRating(ViewReplayActivity.this, replayID, userRating);
                                    }
                                }).start();
                            }

                            ViewReplayActivity.this.finish();
                        }
                    });
                    builder.show();

                    // add a rating bar so the user can rate the replay
                    ViewGroup parent = (ViewGroup) builder.findView(R.id.ratingsParent);
                    // The bar starts from the rating passed in the intent.
                    RatingView rating = new RatingView(ViewReplayActivity.this, userRating, 5, true);
                    rating.setOnRatedListener(new RatedListener() {
                        public void onRated(int value) {
                            // Picking the current value again does not count as a change.
                            if (value != userRating) {
                                userRating = value;
                                blnRatingChanged = true;
                            }
                        }
                    });

                    parent.addView(rating);
                }
                else{
                    ViewReplayActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the replay, so playback is never resumed midway.
        super.onPause();
        finish();
    }


    @Override
    public void onIntroFinished(){
        super.onIntroFinished();
        // Skipping the intro and choosing a weapon do not apply while watching a replay.
        btnSkipIntro.setVisibility(View.GONE);
        llSelectWeapon.setVisibility(View.GONE);

        try {
            // The game is paused while replay mode is switched on. resumeGame sits outside the
            // try, so play resumes even if parsing the final state or enabling replay throws.
            mGLView.pauseGame();
            mGLView.enableReplay(replayData, new JSONObject(finalState));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mGLView.resumeGame();
    }

    @Override
    public void onBackPressed(){
        // Back closes at once, with no rating dialog and no rating submitted.
        finish();
    }
}
