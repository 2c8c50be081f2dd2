/*
 * Binds Score entries to rows inflated from the given layout, showing rank, score and name, and
 * forwards row taps to a settable listener along with the tapped Score.
 */
package fenvetix.postero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fenvetix.postero.PlayerStatsActivity.Score;

public class LeaderboardAdapter extends ArrayAdapter<Score>{
	
	private OnLeaderboardItemClickListener c_onItemClickListener;	
	private int _itemLayoutResourceID;
	
	public LeaderboardAdapter(Context context, int textViewResourceId, ArrayList<Score> items)
	{
		super(context, textViewResourceId, items);
		_itemLayoutResourceID = textViewResourceId;
	}

	public void setOnItemClickListener(OnLeaderboardItemClickListener listener)
	{
		c_onItemClickListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Score item = getItem(position);

		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call; convertView is not reused.
        View v = vi.inflate(_itemLayoutResourceID, null);

        TextView txtName = (TextView) v.findViewById(R.id.txtRank);
        TextView txtScore = (TextView) v.findViewById(R.id.txtScore);
        TextView txtCaption = (TextView) v.findViewById(R.id.txtName);
        // The rank goes to the txtRank view and the name to the txtName view.
        txtName.setText(item.Rank);
        txtScore.setText(item.Score);
        txtCaption.setText(item.Name);
        
		v.setOnClickListener(new OnItemClickListenerInternal(item));
		return v;
	}
	
	/**
	 * Base listener with an empty onClick, meant to be overridden; as an inner class, instances
	 * need an enclosing adapter.
	 */
	public class OnLeaderboardItemClickListener
	{
		public void onClick(Score item){};
	}
	
	private class OnItemClickListenerInternal implements View.OnClickListener
	{
		private Score _item;
		
		public OnItemClickListenerInternal(Score item)
		{
			_item = item;
		}
		
		@Override
		public void onClick(View v) {
			// Passes the Score captured when the row was built, not one looked up at tap time.
			c_onItemClickListener.onClick(_item);			
		}	
	}
}
