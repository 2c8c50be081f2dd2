/*
 * Shows a scrolling list of tutorials and missions, each row styled by its type, with its power
 * needs, XP and completion state. The caller hands the list to the constructor, then calls
 * setCompletedTutorialMissions, setClickHandler and setOnlyEnableNext before rows are bound.
 * setCompletedTutorialMissions finds the lowest incomplete tutorial id and the lowest incomplete
 * mission id. In only-enable-next mode, onBindViewHolder compares each row's id against those two
 * thresholds to unlock it or lock it. Each bound row carries the mission's id, type, resource id,
 * XP and credits as view tags, so the shared click listener can tell which row was tapped.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TutorialMission;

public class TutorialMissionRecycleAdapter extends RecyclerView.Adapter<TutorialMissionRecycleAdapter.TutorialMissionView> {
	private ArrayList<TutorialMission> _data;
    private Context _context;
    private int _layoutResourceID;
    private Typeface _face;
    /**
     * Ids of finished tutorials and missions; null means nothing is marked as completed.
     */
    private ArrayList<Integer> _tutorialsCompleted;
    /**
     * Lowest id of an incomplete tutorial. It stays at the int default of 0 until
     * setCompletedTutorialMissions runs, and then any row id above 0 counts as locked.
     */
    private int _firstIncompleteTutorialID;
    private int _firstIncompleteMissionID;
    private boolean _onlyEnableNext = false;
    private View.OnClickListener _clickHandler;

    public TutorialMissionRecycleAdapter(Context context, int layoutResourceId, ArrayList<TutorialMission> data) {
        _data = data;
        _context = context;
        _layoutResourceID = layoutResourceId;
        _face = Provider.getFont(context);
    }

    /**
     * Must run after the data is set, and again whenever the data or the completed list changes,
     * because the thresholds come from the current _data. A non-null list is needed whenever _data
     * has entries.
     */
    public void setCompletedTutorialMissions(ArrayList<Integer> tutorialsCompleted) {
        _tutorialsCompleted = tutorialsCompleted;

        // Acts as a sentinel for "none incomplete": if every item is done, each id is at or below
        // it, so every row unlocks.
        _firstIncompleteTutorialID = 9999999;
        _firstIncompleteMissionID = 9999999;

        for (int i = 0; i < _data.size(); i++) {
            TutorialMission m = _data.get(i);

            if(m.type == TutorialMission.MissionType.Tutorial) {
                // contains boxes m.id and compares with equals, so Integer ids in the list match.
                // Example: tutorials 1 to 4 with {1,2} completed give a first incomplete tutorial
                // id of 3.
                if(!tutorialsCompleted.contains(m.id)){
                    if(m.id < _firstIncompleteTutorialID) _firstIncompleteTutorialID = m.id;
                }
            }

            if(m.type == TutorialMission.MissionType.Mission) {
                if(!tutorialsCompleted.contains(m.id)){
                    if(m.id < _firstIncompleteMissionID) _firstIncompleteMissionID = m.id;
                }
            }
        }
    }

    public void setClickHandler(View.OnClickListener handler){
        _clickHandler = handler;
    }

    public void setOnlyEnableNext(boolean blnEnabled){
        _onlyEnableNext = blnEnabled;
    }

    public class TutorialMissionView extends RecyclerView.ViewHolder {
        private TutorialMission _mission;
        private View _missionView;

        public TutorialMissionView(View itemView, TutorialMission mission) {
            super(itemView);
            _mission = mission;
            _missionView = itemView;
        }

        public View getView(){
            return _missionView;
        }
    }

    @Override
    public TutorialMissionView onCreateViewHolder(ViewGroup parent, int viewType) {
        // The typeface is set once here, because it is the same for every row; binding only
        // changes text, visibility and icons.
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(_layoutResourceID, null);

        TextView xpLabel = row.findViewById(R.id.XPlabel);
        TextView xp = row.findViewById(R.id.XP);
        TextView title = row.findViewById(R.id.txtTitle);
        TextView name = row.findViewById(R.id.txtName);
        TextView number = row.findViewById(R.id.txtNumber);
        TextView lblMinPower = row.findViewById(R.id.txtMinPowerLabel);
        TextView lblRecPower = row.findViewById(R.id.txtRecPowerLabel);
        TextView minFleetPower = row.findViewById(R.id.txtMinPower);
        TextView recFleetPower = row.findViewById(R.id.txtRecPower);

        if(xpLabel != null) xpLabel.setTypeface(_face);
        if(xp != null) xp.setTypeface(_face);
        if(title != null) title.setTypeface(_face);
        if(name != null) name.setTypeface(_face);
        if(number != null) number.setTypeface(_face);
        if(lblMinPower != null) lblMinPower.setTypeface(_face);
        if(minFleetPower != null) minFleetPower.setTypeface(_face);
        if(lblRecPower != null) lblRecPower.setTypeface(_face);
        if(recFleetPower != null) recFleetPower.setTypeface(_face);
        if(lblRecPower != null) lblRecPower.setTypeface(_face);
        if(recFleetPower != null) recFleetPower.setTypeface(_face);

        // The holder gets no mission. onBindViewHolder looks the mission up in _data by position,
        // so one holder can be reused for any row.
        TutorialMissionView missionView = new TutorialMissionView(row, null);

        return missionView;
    }

    @Override public void onBindViewHolder(TutorialMissionView holder, int position) {

        // Plays on every bind, including when a recycled row scrolls back into view.
        Provider.playInterfaceSound(_context, R.raw.interface_text_pop_in_mini);
        TutorialMission mission = _data.get(position);

        RelativeLayout box = holder.getView().findViewById(R.id.llParent);
        TextView title = holder.getView().findViewById(R.id.txtTitle);
        TextView name = holder.getView().findViewById(R.id.txtName);
        TextView number = holder.getView().findViewById(R.id.txtNumber);
        ImageView completed = holder.getView().findViewById(R.id.imgCompleted);
        ImageView notCompleted = holder.getView().findViewById(R.id.imgNotCompleted);
        TextView lblMinPower = holder.getView().findViewById(R.id.txtMinPowerLabel);
        TextView lblRecPower = holder.getView().findViewById(R.id.txtRecPowerLabel);
        TextView minFleetPower = holder.getView().findViewById(R.id.txtMinPower);
        TextView recFleetPower = holder.getView().findViewById(R.id.txtRecPower);
        TextView xp = holder.getView().findViewById(R.id.XP);

        if(box != null){
            switch(mission.type){
                case Tutorial:
                    box.setBackgroundResource(R.drawable.ability_background_augment);
                    break;
                case Mission:
                    box.setBackgroundResource(R.drawable.ability_background_special_ability);
                    break;
            }
        }

        if(title != null){
            switch(mission.type){
                case Tutorial:
                    title.setText(_context.getString(R.string.tutorial));
                    break;
                case Mission:
                    title.setText(_context.getString(R.string.mission));
                    break;
            }
        }

        if(name != null) name.setText(mission.name);
        if(number != null) number.setText(String.valueOf(mission.number));
        if(xp != null) xp.setText(String.valueOf(mission.xp) + "+");

        // The scale factors of 1.0 leave the drawable unchanged, and getDrawable returns the
        // wrapped icon. Both power rows share this one instance.
        Drawable powerIcon = new ScaleDrawable(_context.getResources().getDrawable(R.drawable.power_icon_only), 0, (float)1.0, (float)1.0).getDrawable();
        // setCompoundDrawables draws using these bounds, not the intrinsic size. Example: a
        // 200x200 icon becomes 13x13, since 200 × 0.065 = 13.
        powerIcon.setBounds(0, 0, (int)(powerIcon.getIntrinsicWidth() * .065), (int)(powerIcon.getIntrinsicHeight() * .065));

        // Both the visible and the hidden branch set visibility, because a recycled holder may
        // still show a previous row's state.
        if(mission.minFleetPower > 0 && lblMinPower != null && minFleetPower != null) {
            lblMinPower.setVisibility(View.VISIBLE);
            minFleetPower.setVisibility(View.VISIBLE);
            minFleetPower.setText(String.valueOf(mission.minFleetPower));
            minFleetPower.setCompoundDrawables(powerIcon, null, null, null);
        }
        else{
            if(lblMinPower != null) lblMinPower.setVisibility(View.GONE);
            if(minFleetPower != null) minFleetPower.setVisibility(View.GONE);
        }

        if(mission.recFleetPower > 0 && lblRecPower != null && recFleetPower != null) {
            lblRecPower.setVisibility(View.VISIBLE);
            recFleetPower.setVisibility(View.VISIBLE);
            recFleetPower.setText(String.valueOf(mission.recFleetPower));
            recFleetPower.setCompoundDrawables(powerIcon, null, null, null);
        }
        else{
            if(lblRecPower != null) lblRecPower.setVisibility(View.GONE);
            if(recFleetPower != null) recFleetPower.setVisibility(View.GONE);
        }

        // With no completed list, every row shows the not-completed icon.
        if(completed != null && notCompleted != null) {
            if (_tutorialsCompleted != null) {
                if (_tutorialsCompleted.contains(mission.id)) {
                    completed.setVisibility(View.VISIBLE);
                    notCompleted.setVisibility(View.GONE);
                } else {
                    completed.setVisibility((View.GONE));
                    notCompleted.setVisibility(View.VISIBLE);
                }
            } else {
                completed.setVisibility((View.GONE));
                notCompleted.setVisibility(View.VISIBLE);
            }
        }

        if(_onlyEnableNext){
            // Tutorials unlock up to and including the first incomplete one. Missions unlock up to
            // the first incomplete mission, or when they are unlocked by a tutorial below the
            // first incomplete tutorial. Example: the first incomplete tutorial is 3, so tutorials
            // 1 to 3 are enabled. A mission with unlockedBy 2 is enabled, because 0 < 2 < 3.
            if((mission.type== TutorialMission.MissionType.Tutorial && mission.id <= _firstIncompleteTutorialID) ||
                (mission.type== TutorialMission.MissionType.Mission && (mission.id <= _firstIncompleteMissionID || (mission.unlockedBy > 0 && mission.unlockedBy < _firstIncompleteTutorialID)))) {
                holder.getView().setEnabled(true);
                box.setEnabled(true);
                notCompleted.setImageResource(R.drawable.credit);

                if(_clickHandler != null){
                    holder.getView().setOnClickListener(_clickHandler);
                    holder.getView().setEnabled(true);
                }
            }
            else {
                holder.getView().setEnabled(false);
                box.setEnabled(false);
                // Clearing the listener keeps a recycled locked row from firing the handler it had
                // as an unlocked row.
                holder.getView().setOnClickListener(null);
                notCompleted.setImageResource(R.drawable.weapon_locked);
            }
        }
        else if(_clickHandler != null){
            holder.getView().setOnClickListener(_clickHandler);
        }

        // This puts 20 px of space above every row except the first. The else branch resets
        // padding on a recycled holder that moves to position 0.
        if(position > 0) holder.getView().setPadding(0,20,0,0);
        else holder.getView().setPadding(0,0,0,0);

        // These tags are what the click handler reads to learn which mission was tapped and what
        // it rewards.
        holder.getView().setTag(R.id.tag_id, mission.id);
        holder.getView().setTag(R.id.tag_type, mission.type);
        holder.getView().setTag(R.id.tag_resource_id, mission.resourceId);
        holder.getView().setTag(R.id.tag_xp, mission.xp);
        holder.getView().setTag(R.id.tag_credits, mission.successCredits);
    }

    @Override
    public int getItemCount() {
        return _data.size();
    }
}
