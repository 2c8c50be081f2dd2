/*
 * Runs a tutorial level on top of GameActivity by reacting to its game callbacks: intro end, look
 * tap, shot over, fire, target destroyed, flight dampening and game over. Each callback shows
 * tutorial messages and switches the weapon-selection and look/move controls. It also decides the
 * outcome. Success needs `_numTargets` at zero and the ship inside all move targets; failure is
 * running out of weapons while targets remain, or game over before reaching the move targets.
 * Success writes rewards and walkthrough progress into the player state once and shows a
 * completion dialog. Failure shows a dialog whose retry restarts the activity through reload.
 */
package fenvetix.postero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.WeaponType;

public class TutorialGameActivity extends GameActivity {

    /**
     * Targets still to destroy, taken from levelDef in onCreate and decremented in
     * onTargetDestroyed; zero means either a level with no targets or all targets gone, and gates
     * the success checks.
     */
    private int _numTargets = 0;
    /**
     * Guards missionSucceeded so rewards and state are written only once, since onTargetDestroyed
     * and onFlightDampenComplete can both reach it.
     */
    private boolean _succeeded;
    /**
     * Set by the first look tap so the start-aim message and the movement-level thrust happen just
     * once.
     */
    private boolean _tutorialStarted = false;
    /**
     * Walkthrough step read from the player state in missionFailed; it decides whether the failure
     * dialog offers an abandon button.
     */
    private int _walkthroughProgress = 0;

    // Activity methods ////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        contentView = R.layout.activity_main;

        super.onCreate(savedInstanceState);
        MyApplication.hideSystemUI(this);

        // A level without a target list keeps the count at 0 and so behaves as a movement-only
        // level.
        if(levelDef.targets != null) _numTargets = levelDef.targets.size();

        // Skip and look controls start hidden; onIntroFinished makes the look control visible
        // again.
        btnSkip.setVisibility(View.GONE);
        chkLook.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Pausing ends the tutorial outright rather than leaving it to be resumed.
        finish();
    }

    // GameActivity methods ////////////////////////////////////////////////////////////

    @Override
    public void onIntroFinished()
    {
        super.onIntroFinished();

        // View changes go through runOnUiThread, which runs them on the UI thread whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() { @Override public void run() {

            setLook(true);
            chkLook.setVisibility(View.VISIBLE);

            // A level with move targets but no targets skips weapons: selection is hidden and the
            // look control is relabelled to start moving. Otherwise weapon selection is shown only
            // when the active player is not a bot.
            if (levelDef.moveTargets != null && levelDef.moveTargets.size() > 0 && _numTargets == 0) {
                llSelectWeapon.setVisibility(View.GONE);
                chkLook.setText(R.string.start_move);
                setLook(true);
                chkLook.setText(R.string.start_move);
            } else if(!mGLView.getActivePlayer().getIsBot()) llSelectWeapon.setVisibility(View.VISIBLE);

            showMessages("start");
        }});
    }

    @Override
    public void onAimStarted() {

        super.onAimStarted();
    }

    @Override
    protected void lookTapped() {

        super.lookTapped();

        if (!_tutorialStarted) {
            // On a movement-only level the first tap pauses the game and starts thrust through the
            // beginThrust handler instead of aiming.
            if (levelDef.moveTargets != null && levelDef.moveTargets.size() > 0 && _numTargets == 0) {
                mGLView.pauseGame();
                beginThrust.sendEmptyMessage(0);
            }

            _tutorialStarted = true;
            showMessages("startAim");
        }
    }

    @Override
    public void onShotOver(final GamePlayer player)
    {
        super.onShotOver(player);

        // Worked out before any UI post: failure means targets remain and the inventory has no
        // first weapon. For example, 2 targets left with an empty inventory goes to missionFailed
        // and keeps weapon selection hidden.
        final boolean blnFail = (_numTargets > 0 && mGLView.getInventory().getFirstWeapon() == null);

        runOnUiThread(new Runnable() { @Override public void run() {

            // unlock weapon selection after the shot is over
            if(!blnFail) llSelectWeapon.setVisibility(View.VISIBLE);
        }});

        if(blnFail) missionFailed(); // no weapons left, mission failed
        else if (_numTargets == 0 && !mGLView.getShipInAllMoveTargets()) { // go up

            runOnUiThread(new Runnable() { @Override public void run() {
                showMessages("allTargetsDestroyed");
            }});

            beginThrust.sendEmptyMessage(0);
            // Like the other view changes this goes through runOnUiThread.
            runOnUiThread(new Runnable() { @Override public void run() {
                llSelectWeapon.setVisibility(View.GONE);

                chkLook.setText(R.string.start_move);
                setLook(true);
                chkLook.setText(R.string.start_move);
            }});
        } else {

            // Reached when targets remain, or when none remain and the ship is already in all move
            // targets; in both cases aiming restarts for another shot.
            if(_numTargets > 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSkip.setVisibility(View.GONE);
                    }
                });
            }

            mGLView.restartAim();
        }
    }

    @Override
    public void onFire(WeaponType type)
    {
        super.onFire(type);

        runOnUiThread(new Runnable() { @Override public void run() {
            showMessages("fire");
        }});
    }

    @Override
    public void onTurnOver(GamePlayer player, boolean damaged)
    {
        super.onTurnOver(player, damaged);
    }

    @Override
    public void onGameOver(GamePlayer winner, boolean won, boolean disconnect)
    {
        super.onGameOver(winner, won, disconnect);

        // The outcome here depends only on the move targets; the won flag from the base callback
        // is not consulted.
        if(mGLView.getShipInAllMoveTargets()) missionSucceeded(); // got to all move targets
        else missionFailed(); // failed
    }

    private void missionFailed()
    {
        // A failure result carries no rewards: credits, all XP fields and the multiplier are zero.
        _gameResult = new GameResult();
        _gameResult.tutorial = true;
        _gameResult.credits = 0;
        _gameResult.gameXP = 0;
        _gameResult.grossXP = 0;
        _gameResult.netXP = 0;
        _gameResult.multiplier = 0;
        _gameResult.win = false;
        _gameResult.loss = true;
        _gameResult.winner = "You";

        JSONObject state = Provider.getPlayerState(TutorialGameActivity.this);

        // The stored step is read only when walkthroughs are enabled and the key exists; otherwise
        // the field keeps its earlier value, initially 0.
        if(this.getResources().getBoolean(R.bool.enable_walkthrough) && state.has("walkthroughProgress")) {

            try { _walkthroughProgress = state.getInt("walkthroughProgress"); }
            catch (JSONException e) { e.printStackTrace(); }
        }

        runOnUiThread(new Runnable() { @Override public void run() {

            final EndGameDialogBuilder builder = new EndGameDialogBuilder(TutorialGameActivity.this,
                    (RelativeLayout) findViewById(R.id.rootView), _gameResult);

            builder.setTitle(getString(R.string.tutorial_failed));

            builder.setPositiveButton(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    glassPlane.setVisibility(View.GONE);
                    reload();
                }
            });

            // Abandon, which returns to MultiplayerGamesActivity, is offered only once walkthrough
            // progress is positive.
            if(_walkthroughProgress >= 4 || _walkthroughProgress > 0) {

                builder.setNegativeButton(getString(R.string.abandon), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        glassPlane.setVisibility(View.GONE);

                        Intent intent = new Intent(TutorialGameActivity.this, MultiplayerGamesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            builder.show();
        }});
    }

    /**
     * Restarts this tutorial with its own launching intent, suppressing transition animations on
     * both the finish and the new start.
     */
    public void reload() {

        Intent intent = getIntent();

        overridePendingTransition(0, 0);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);

        startActivity(intent);
    }

    private void missionSucceeded()
    {
        if (!_succeeded) {

            _succeeded = true;

            boolean alreadyComplete = Provider.getTutorialComplete(getApplicationContext(), levelDef.ID);

            JSONObject state = Provider.getPlayerState(getApplicationContext());

            _gameResult = new GameResult();
            _gameResult.tutorial = true;
            _gameResult.tutorialAlreadyComplete = alreadyComplete;
            // resultXP is the mission XP when positive, else 10. Credits are resultXP / 10
            // truncated, so 10 gives 1 and 55 gives 5. grossXP and netXP both equal gameXP plus
            // resultXP.
            _gameResult.gameXP = mGLView.getGameXP(Provider.getPlayerID(this));
            if(_missionXP > 0) _gameResult.resultXP = _missionXP;
            else _gameResult.resultXP = 10;
            _gameResult.credits = (int)(_gameResult.resultXP / 10.0F);
            _gameResult.grossXP = _gameResult.gameXP + _gameResult.resultXP;
            _gameResult.netXP = _gameResult.grossXP;
            _gameResult.multiplier = 0;
            _gameResult.win = true;
            _gameResult.winner = "You";

            // Replaying a completed tutorial zeroes credits and the XP totals but keeps resultXP;
            // only a first completion adds _missionSuccessCredits.
            if(alreadyComplete) { // if the player has already done this mission, give no rewards

                _gameResult.credits = 0;
                _gameResult.gameXP = 0 ;
                _gameResult.grossXP = 0;
                _gameResult.netXP = 0;
            }
            else _gameResult.credits += _missionSuccessCredits;

            Provider.logAddPlayerXP(getApplicationContext(), _gameResult.netXP);
            Provider.logAddCredits(getApplicationContext(), _gameResult.credits);

            try {
                // Missing xp or credits keys count as 0, so the new totals equal this game's
                // rewards.
                int xp = state.has("xp") ? state.getInt("xp") : 0;
                int credits = state.has("credits") ? state.getInt("credits") : 0;

                state.put("xp", xp + _gameResult.netXP);
                state.put("credits", credits + _gameResult.credits);
            }
            catch(JSONException e1) {
                Provider.logError2(getApplicationContext(), e1, "");
            }

            if(this.getResources().getBoolean(R.bool.enable_walkthrough)) {

                int walkthroughProgress = 0;
                int walkthroughSubProgress = state.optInt("walkthroughSubProgress", 0);

                if (state.has("walkthroughProgress")) {

                    try { walkthroughProgress = state.getInt("walkthroughProgress"); }
                    catch (JSONException e) { e.printStackTrace(); }
                }

                // Only the first matching level ID applies, and each branch only raises progress.
                // 1001 sets step 1; 1011 and 1003 set sub-steps 10 and 20 while the step is below
                // 4; 1013 sets step 4 with sub-step 30.
                if(levelDef.ID == 1001 && walkthroughProgress < 1) {

                    try {
                        state.put("walkthroughProgress", 1);
                        Provider.savePlayerStateLocal(TutorialGameActivity.this, state);
                    }
                    catch(JSONException e) { e.printStackTrace(); }
                }
                else if(levelDef.ID == 1011 && walkthroughProgress < 4 && walkthroughSubProgress < 10) {

                    try {
                        state.put("walkthroughSubProgress", 10);
                        Provider.savePlayerStateLocal(TutorialGameActivity.this, state);
                    }
                    catch(JSONException e) { e.printStackTrace(); }
                }
                else if(levelDef.ID == 1003 && walkthroughProgress < 4 && walkthroughSubProgress < 20) {

                    try {
                        state.put("walkthroughSubProgress", 20);
                        Provider.savePlayerStateLocal(TutorialGameActivity.this, state);
                    }
                    catch(JSONException e) { e.printStackTrace(); }
                }
                else if(levelDef.ID == 1013 && walkthroughProgress < 4) {

                    try {
                        state.put("walkthroughProgress", 4);
                        state.put("walkthroughSubProgress", 30);
                        Provider.savePlayerStateLocal(TutorialGameActivity.this, state);
                    }
                    catch(JSONException e) { e.printStackTrace(); }
                }
            }

            // Saved again after the walkthrough branch so the xp and credits changes persist even
            // when no walkthrough branch matched.
            Provider.savePlayerStateLocal(getApplicationContext(), state);

            Provider.setTutorialComplete(getApplicationContext(), levelDef.ID, _gameResult.netXP, _gameResult.credits);

            // Stats are submitted on a new background thread so the network-bound call stays off
            // the UI thread.
            new Thread(new Runnable() { @Override public void run() {
                Provider.submitStats2(getApplicationContext(), null);
            }}).start();

            runOnUiThread(new Runnable() { @Override public void run() {

                final EndGameDialogBuilder builder = new EndGameDialogBuilder(TutorialGameActivity.this,
                        (RelativeLayout) findViewById(R.id.rootView), _gameResult);

                builder.setTitle(getString(R.string.tutorial_complete));

                builder.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        glassPlane.setVisibility(View.GONE);

                        finish();
                    }
                });

                builder.show();
            }});
        }
    }

    @Override
    public void onTargetDestroyed()
    {
        super.onTargetDestroyed();

        // Success comes only when this hit clears the last target and the ship already sits in all
        // move targets. Otherwise onShotOver moves the level on to its movement phase.
        _numTargets--;

        if(_numTargets == 0 && mGLView.getShipInAllMoveTargets()) missionSucceeded(); // destroyed all targets and got to a move target
    }

    @Override
    public void onFlightDampenComplete()
    {
        // Same success check as onTargetDestroyed, for the case where the ship settles into the
        // move targets after the last target is gone.
        if(_numTargets == 0 && mGLView.getShipInAllMoveTargets()) missionSucceeded(); // destroyed all targets and got to a move target
    }

}
