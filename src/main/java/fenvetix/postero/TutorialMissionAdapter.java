/*
 * Builds one list row for each tutorial or mission. Each row gets a type-specific background and
 * title, name and number, optional minimum and recommended fleet power with a scaled power icon,
 * and a completed or not-completed marker. setCompletedTutorialMissions stores the completed IDs
 * and finds the lowest incomplete Tutorial and Mission IDs. With setOnlyEnableNext on, getView
 * uses those IDs to enable only rows up to the next unfinished one. getView reads all setter-held
 * state, so the setters must run before rows are drawn. Each row carries its mission id, type and
 * resourceId as view tags for the shared click handler.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TutorialMission;

public class TutorialMissionAdapter extends ArrayAdapter<TutorialMission> {

    private int _layoutResourceID;

    /**
     * Lowest IDs not yet completed for each mission type, computed by setCompletedTutorialMissions
     * and read by the enable rule in getView.
     */
    private int _firstIncompleteTutorialID, _firstIncompleteMissionID;

    private Typeface _face;

    private ArrayList<Integer> _tutorialsCompleted;

    private View.OnClickListener _clickHandler;

    private boolean _onlyEnableNext = false;

    public TutorialMissionAdapter(Context context, int layoutResourceID, ArrayList<TutorialMission> items) {

        super(context, layoutResourceID, items);

        _layoutResourceID = layoutResourceID;

        _face = Provider.getFont(context);
    }

    public void setCompletedTutorialMissions(ArrayList<Integer> completed) {

        _tutorialsCompleted = completed;

        // A large sentinel means every item of a type passes the enable check when none of that
        // type is incomplete. For example, with 1 and 2 completed and tutorials 1, 2 and 3, the
        // first incomplete tutorial becomes 3.
        _firstIncompleteTutorialID = 9999999;
        _firstIncompleteMissionID = 9999999;

        for(int i = 0; i < this.getCount(); i++) {

            TutorialMission item = this.getItem(i);

            if(item.type == TutorialMission.MissionType.Tutorial && !completed.contains(item.id) &&
               item.id < _firstIncompleteTutorialID) {

                _firstIncompleteTutorialID = item.id;
            }

            if(item.type == TutorialMission.MissionType.Mission && !completed.contains(item.id) &&
               item.id < _firstIncompleteMissionID) {

                _firstIncompleteMissionID = item.id;
            }
        }
    }

    public void setClickHandler(View.OnClickListener clickHandler) {

        _clickHandler = clickHandler;
    }

    public void setOnlyEnableNext(boolean onlyEnableNext) {

        _onlyEnableNext = onlyEnableNext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TutorialMission item = getItem(position);

        Context context = this.getContext();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call without a parent, and convertView is not reused,
        // so each row starts from the layout's default visibility.
        View row = inflater.inflate(_layoutResourceID, null);

        RelativeLayout rl = (RelativeLayout)row.findViewById(R.id.llParent);

        TextView title = (TextView) row.findViewById(R.id.txtTitle);
        TextView name = (TextView) row.findViewById(R.id.txtName);
        TextView number = (TextView) row.findViewById(R.id.txtNumber);
        ImageView imgComplete = (ImageView) row.findViewById(R.id.imgCompleted);
        ImageView imgNotComplete = (ImageView) row.findViewById(R.id.imgNotCompleted);
        TextView minPowerLabel = (TextView) row.findViewById(R.id.txtMinPowerLabel);
        TextView recPowerLabel = (TextView) row.findViewById(R.id.txtRecPowerLabel);
        TextView minPower = (TextView) row.findViewById(R.id.txtMinPower);
        TextView recPower = (TextView) row.findViewById(R.id.txtRecPower);

        if(rl != null) {

            switch(item.type) {

                case Tutorial:
                    rl.setBackgroundResource(R.drawable.ability_background_augment);
                    break;

                case Mission:
                    rl.setBackgroundResource(R.drawable.ability_background_special_ability);
                    break;
            }
        }

        if (title != null) {
            title.setTypeface(_face);

            switch(item.type) {

                case Tutorial:
                    title.setText(this.getContext().getString(R.string.tutorial));
                    break;

                case Mission:
                    title.setText(this.getContext().getString(R.string.mission));
                    break;
            }
        }

        if (name != null) {
            name.setTypeface(_face);

            name.setText(item.name);
        }

        if (number != null) {
            number.setTypeface(_face);

            number.setText(String.valueOf(item.number));
        }

        if(recPowerLabel != null) recPowerLabel.setTypeface(_face);
        if(recPower != null) recPower.setTypeface(_face);

        // One icon drawable serves both power labels, with bounds cut to 6.5% of its intrinsic
        // size; for example, 200×200 becomes 13×13. setCompoundDrawables uses these bounds as they
        // are.
        ScaleDrawable sd = new ScaleDrawable(this.getContext().getResources().getDrawable(R.drawable.power_icon_only), 0, 1, 1);
        Drawable d = sd.getDrawable();
        d.setBounds(0, 0, (int)((d.getIntrinsicWidth()) * 0.065), (int)((d.getIntrinsicHeight()) * 0.065));

        if(item.minFleetPower > 0 && minPowerLabel != null && minPower != null) {
            minPowerLabel.setTypeface(_face);
            minPower.setTypeface(_face);

            minPowerLabel.setVisibility(View.VISIBLE);
            minPower.setVisibility(View.VISIBLE);

            minPower.setText(String.valueOf(item.minFleetPower));
            minPower.setCompoundDrawables(d, null, null, null);
        }

        if(item.recFleetPower > 0 && recPowerLabel != null && recPower != null) {
            recPowerLabel.setTypeface(_face);
            recPower.setTypeface(_face);

            recPowerLabel.setVisibility(View.VISIBLE);
            recPower.setVisibility(View.VISIBLE);

            recPower.setText(String.valueOf(item.recFleetPower));
            recPower.setCompoundDrawables(d, null, null, null);
        }

        // Completion markers are set only after setCompletedTutorialMissions has supplied a list.
        if(imgComplete != null && imgNotComplete != null && _tutorialsCompleted != null) {

            if(_tutorialsCompleted.contains(item.id)) {
                imgComplete.setVisibility(View.VISIBLE);
                imgNotComplete.setVisibility(View.GONE);
            } else {
                imgComplete.setVisibility(View.GONE);
                imgNotComplete.setVisibility(View.VISIBLE);
            }
        }

        // enable or disable

        if(_onlyEnableNext) {

            // A tutorial is enabled up to the first incomplete tutorial; a mission up to the first
            // incomplete mission. A mission is also enabled when its unlockedBy is positive and
            // below the first incomplete tutorial, so with tutorial 5 next, a mission unlocked by
            // 3 is open.
            if((item.type == TutorialMission.MissionType.Tutorial && item.id <= _firstIncompleteTutorialID) ||
                (item.type == TutorialMission.MissionType.Mission &&
                (item.id <= _firstIncompleteMissionID || (item.unlockedBy > 0 && item.unlockedBy < _firstIncompleteTutorialID)))) {

                row.setEnabled(true);
                rl.setEnabled(true);
                if(_clickHandler != null) {
                    row.setOnClickListener(_clickHandler);
                    row.setEnabled(true);
                }
            }
            else {
                row.setEnabled(false);
                rl.setEnabled(false);
                // Locked rows show the lock image in the not-completed slot and get no click
                // handler.
                imgNotComplete.setImageResource(R.drawable.weapon_locked);
            }
        }
        else if(_clickHandler != null) {
            row.setOnClickListener(_clickHandler);
        }

        // The tags let the shared click handler tell which mission a tapped row stands for.
        row.setTag(R.id.tag_id, item.id);
        row.setTag(R.id.tag_type, item.type);
        row.setTag(R.id.tag_resource_id, item.resourceId);

        return row;
    }

}
