/*
 * Lays out each wearable list row along a curve by where it sits on screen. A row's vertical
 * position, as a fraction of the root view height, sets both a leftward shift and a shrink.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.support.wearable.view.WearableRecyclerView;
import android.view.View;

public class CircularOffsettingHelper extends WearableRecyclerView.ChildLayoutManager {

    public CircularOffsettingHelper(Context context) {
        super(context);
    }

    @Override
    public void updateChild(View child, WearableRecyclerView parent) {
        final int[] myCoordinatesOnScreen = new int[2];
        final int[] parentCoordinatesOnScreen = new int[2];

        child.getLocationOnScreen(myCoordinatesOnScreen);
        child.getRootView().getLocationOnScreen(parentCoordinatesOnScreen);

        //value should be between 0-1 where 0 is top of screen, 1 is bottom
        float relativePercent = (myCoordinatesOnScreen[1] - parentCoordinatesOnScreen[1])
                / (float) (child.getRootView().getHeight());

        // At mid-screen (fraction 0.5), sin(pi/2)-1 is 0, so there is no shift. At the top (0),
        // the row moves left by a third of its width. Scale runs from 1 at the top to 0.5 at the
        // bottom.
        float offset = (float)(child.getWidth() / 3f * (Math.sin(relativePercent * Math.PI) - 1));
        child.setTranslationX(offset);

        //to compute scale vs position
        float scale = 1 - relativePercent / 2;
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
