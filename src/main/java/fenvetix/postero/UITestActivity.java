/*
 * Animates four buttons on a test screen and hosts a WarpSpeedGL view and a small player details
 * panel. onCreate builds the rotation animators, and each later window focus change sets pivots
 * from the buttons' laid-out widths. It then chains a slide before each rotation and starts all
 * four chains together.
 */
package fenvetix.postero;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fenvetix.postero.provider.Provider;

public class UITestActivity extends Activity  {
    Button btnTest1;
    Button btnTest2;
    Button btnTest3;
    Button btnTest4;
    ObjectAnimator oA1;
    ObjectAnimator oA2;    ObjectAnimator oA3;
    ObjectAnimator oA4;
    AnimatorSet as1;
    RelativeLayout rlRoot;


    RelativeLayout rlWarpContainer;
    private WarpSpeedGL warpSpeed;
    PlayerDetailsSmall _playerDetailsSmall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.hideSystemUI(this);

        setContentView(R.layout.activity_uitest);

        btnTest1 = (Button)findViewById(R.id.btnTest1);
        btnTest2= (Button)findViewById(R.id.btnTest2);
        btnTest3 = (Button)findViewById(R.id.btnTest3);
        btnTest4 = (Button)findViewById(R.id.btnTest4);
        rlRoot = (RelativeLayout)findViewById(R.id.rlRoot);
        rlWarpContainer = (RelativeLayout)findViewById(R.id.rlWarpContainer);

        // Each rotation is smaller and shorter than the one before: 90° over 1000 ms down to 30°
        // over 400 ms. Each button turns at roughly the same rate of about 75–90° per second.
        oA1 = ObjectAnimator.ofFloat(btnTest1, "rotation", 0.0f, 90);
        oA2 = ObjectAnimator.ofFloat(btnTest2, "rotation", 0.0f, 70);
        oA3 = ObjectAnimator.ofFloat(btnTest3, "rotation", 0.0f, 50);
        oA4 = ObjectAnimator.ofFloat(btnTest4, "rotation", 0.0f, 30);

        oA1.setDuration(1000);
        oA2.setDuration(800);
        oA3.setDuration(600);
        oA4.setDuration(400);


        // The view is built with the stored options and fills rlWarpContainer.
        warpSpeed = new WarpSpeedGL(this, Provider.getOptions(this));

        rlWarpContainer.addView(warpSpeed);

        LinearLayout llPlayerInfo = findViewById(R.id.llPlayerInfo);

        _playerDetailsSmall = new PlayerDetailsSmall(this, llPlayerInfo, R.layout.player_details_small);
        _playerDetailsSmall.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs here rather than in onCreate, because widths are only known after layout. It
        // runs on every focus change, gaining or losing, so the animations are rebuilt and
        // replayed each time. Example: at a width of 100, the pivot is (-200, 50), and the Y pivot
        // uses the width, not the height.
        btnTest1.setPivotX(-btnTest1.getWidth()*2.0f);
        btnTest1.setPivotY(btnTest1.getWidth()/2.0f);
        btnTest2.setPivotX(-btnTest2.getWidth()*2.0f);
        btnTest2.setPivotY(btnTest2.getWidth()/2.0f);
        btnTest3.setPivotX(-btnTest3.getWidth()*2.0f);
        btnTest3.setPivotY(btnTest3.getWidth()/2.0f);
        btnTest4.setPivotX(-btnTest4.getWidth()*2.0f);
        btnTest4.setPivotY(btnTest4.getWidth()/2.0f);

        // The slide moves the button right by twice its width over 500 ms. The rotation starts
        // only after the slide ends.
        ObjectAnimator oa5 =  ObjectAnimator.ofFloat(btnTest1, "translationX", 0f, btnTest1.getWidth()*2.0f);
        oa5.setDuration(500);

        as1 = new AnimatorSet();
        as1.play(oA1).after(oa5);


        ObjectAnimator oa6 =  ObjectAnimator.ofFloat(btnTest2, "translationX", 0f, btnTest2.getWidth()*2.0f);
        oa6.setDuration(500);

        AnimatorSet as2 = new AnimatorSet();
        as2.play(oA2).after(oa6);

        ObjectAnimator oa7 =  ObjectAnimator.ofFloat(btnTest3, "translationX", 0f, btnTest3.getWidth()*2.0f);
        oa7.setDuration(500);

        AnimatorSet as3 = new AnimatorSet();
        as3.play(oA3).after(oa7);

        ObjectAnimator oa8 =  ObjectAnimator.ofFloat(btnTest4, "translationX", 0f, btnTest4.getWidth()*2.0f);
        oa8.setDuration(500);

        AnimatorSet as4 = new AnimatorSet();
        as4.play(oA4).after(oa8);

        // All four chains start together, so the buttons slide and then turn in parallel.
        as1.start();
        as2.start();
        as3.start();
        as4.start();
    }
}
