/*
 * Feeds a list of equipment properties, one JSON object per row, into a list view. Each property
 * is drawn as a row of pips, with optional increase, decrease and upgrade buttons. Row zero is an
 * empty zero-height view, so each real item sits one position later. For ship items, active pips
 * can get a pulsing glow image, which is added to a separate RelativeLayout and placed over the
 * pip after a delay. Glows are kept in a map so that redrawn rows reuse them, and RemoveGlows,
 * also called from destroy, stops and detaches them.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;

public class EquipPropertyAdapter extends JSONArrayAdapter implements Destroyable {

	private int _layoutResourceID;	
	
	private boolean _isShip;
	
	private boolean _configurable;
	
	private boolean _upgradable;
	
	private JSONObject _playerState;
	
	private RelativeLayout _parent;
	
	private View.OnClickListener _upgradeClickHandler;
	
	private View.OnClickListener _increaseClickHandler;
	
	private View.OnClickListener _decreaseClickHandler;
	
	/**
	 * Glow images keyed as "<item index>_<pip number>", for example "2_3" for the third pip of the
	 * third item; removeGlow drops the entries for pips that are no longer active.
	 */
	private Map<String, ImageView> _glows;
	
	private boolean _showGlows;
	
	/**
	 * Increase button of the item with ID 1, captured only while fuel-only mode is on; it is the
	 * one from the most recently built row with that ID.
	 */
	private View _increaseFuelButton;
	
	private ShipDef _shipDef = null;
	
	/**
	 * When true, only the increase button of ID 1 can be enabled, every decrease button is
	 * disabled and upgrade buttons are shown disabled.
	 */
	private boolean _onlyEnableFuelIncrease = false;

	public void setOnlyEnableFuelIncrease(boolean value) {
		this._onlyEnableFuelIncrease = value;
	}
	
	public View getIncreaseFuelButton() {
		return this._increaseFuelButton;
	}
	
	public void setOnIncreaseClick(View.OnClickListener listener) {
		_increaseClickHandler = listener;
	}
	
	public void setOnDecreaseClick(View.OnClickListener listener) {
		_decreaseClickHandler = listener;
	}
	
	public void setOnUpgradeClick(View.OnClickListener listener) {
		_upgradeClickHandler = listener;
	}
	
	public EquipPropertyAdapter(Context context, int resource, JSONArray objects, JSONObject playerState, 
			boolean isShip, boolean configurable, boolean upgradable, boolean showGlows, RelativeLayout parent) {
		super(context, objects);
		
		_layoutResourceID = resource;
		_isShip = isShip;
		_configurable = configurable;
		_upgradable = upgradable;
		_playerState = playerState;
		_parent = parent;
		_showGlows = showGlows;
		
		_glows = new HashMap<String, ImageView>();
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(position == 0) {
			//blank view
			TextView blankView = new TextView(_context);
			blankView.setHeight(0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(0, 0);
			blankView.setLayoutParams(params);
			return blankView;
		}
		
		// Converts the list position to an item index, so list position 2 reads item 1.
		position-=1;
		
		Typeface face = Provider.getFont(_context);
		
		JSONObject item;
		item = this.getItem(position);
		
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so the pips added
		// below always go into an empty container.
		View row = inflater.inflate(_layoutResourceID, null);
		
		TextView name = (TextView) row.findViewById(R.id.txtName);
		LinearLayout llValues = (LinearLayout) row.findViewById(R.id.llValues);
		ImageButton btnReduce = (ImageButton) row.findViewById(R.id.btnReduce);
		ImageButton btnIncrease = (ImageButton) row.findViewById(R.id.btnIncrease);
		TextView txtValue = (TextView) row.findViewById(R.id.txtValue);
		Button btnUpgrade = (Button) row.findViewById(R.id.btnUpgrade);

		name.setTypeface(face);
		if(txtValue != null)
			txtValue.setTypeface(face);
		
		if(btnIncrease != null && btnReduce != null) {
			if(_configurable) {
				if(_increaseClickHandler != null) {
					
					// Increase is enabled only while Value is below MaxValue. The item ID is
					// stored as the tag so the shared handler can tell which property was clicked.
					try {
						btnIncrease.setTag(item.getInt("ID"));
						btnIncrease.setOnClickListener(_increaseClickHandler);
						btnIncrease.setVisibility(View.VISIBLE);
						btnIncrease.setEnabled(item.getInt("Value") < item.getInt("MaxValue"));
						if(this._onlyEnableFuelIncrease == true && item.getInt("ID") != 1) 
							btnIncrease.setEnabled(false);
						if(this._onlyEnableFuelIncrease == true && item.getInt("ID") == 1) 
							this._increaseFuelButton = btnIncrease; 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(_decreaseClickHandler != null) {
					// Decrease is enabled while Value is above zero, with the item ID as tag.
					try {
						btnReduce.setTag(item.getInt("ID"));
						btnReduce.setOnClickListener(_decreaseClickHandler);
						btnReduce.setVisibility(View.VISIBLE);
						btnReduce.setEnabled(item.getInt("Value") > 0);
						if(this._onlyEnableFuelIncrease == true) 
							btnReduce.setEnabled(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				btnReduce.setVisibility(View.GONE);
				btnIncrease.setVisibility(View.GONE);
			}
		}
		
		if(btnUpgrade != null ) {
			if(_upgradable) {
				btnUpgrade.setTypeface(face);
				
				if(_upgradeClickHandler != null) {
					try {
						if(this._onlyEnableFuelIncrease == false) {
							// Upgrade is clickable only when the player's credits cover
							// UpgradeCost and MaxMaxValue still exceeds MaxValue. Otherwise the
							// cost is shown on a disabled button, with no tag or listener.
							if(_playerState.getInt("credits") >= item.getInt("UpgradeCost") && item.getInt("MaxMaxValue") > item.getInt("MaxValue")) {
								btnUpgrade.setTag(item.getInt("ID"));
								btnUpgrade.setOnClickListener(_upgradeClickHandler);
								btnUpgrade.setVisibility(View.VISIBLE);
								btnUpgrade.setEnabled(true);
								btnUpgrade.setText(_context.getString(R.string.credit_currency) + String.valueOf(item.getInt("UpgradeCost")));
							} else {
								btnUpgrade.setVisibility(View.VISIBLE);
								btnUpgrade.setEnabled(false);
								btnUpgrade.setText(_context.getString(R.string.credit_currency) + String.valueOf(item.getInt("UpgradeCost")));
							}
						} else {
							btnUpgrade.setVisibility(View.VISIBLE);
							btnUpgrade.setEnabled(false);
							btnUpgrade.setText(_context.getString(R.string.credit_currency) + String.valueOf(item.getInt("UpgradeCost")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			} else {
				btnUpgrade.setVisibility(View.GONE);
			}
		}

		// A JSONException here stops filling the row, but the row is still returned with whatever
		// was already set.
		try {
			name.setText(ShipBuilder.getEquipPropName(ShipBuilder.getEquipPropType(item.optInt("ID")), _context));
			
			int maxValue = item.optInt("MaxValue");
			int maxMaxValue = item.optInt("MaxMaxValue");
			int val = item.optInt("Value");
			
			// Raising the pip count to the current value keeps every active pip visible even when
			// Value exceeds MaxMaxValue.
			if(maxMaxValue < val)
				maxMaxValue = val;
			
			int minVal = item.optInt("MinValue");
			
			// Pips start at 1. With MinValue 0, MaxValue 3, MaxMaxValue 5 and Value 2 on a ship,
			// pips 1 and 2 are active, pip 3 is available and pips 4 and 5 need an upgrade.
			if(minVal <= 0)
				minVal = 1;
			
			for(int i = minVal; i <= maxMaxValue; i++){
				ImageView pip = new ImageView(_context);
				pip.setAdjustViewBounds(true);
				
				if(_isShip && item.has("Value") && i <= item.getInt("Value")) {
					pip.setImageResource(R.drawable.equip_prop_value_active);
					if(_showGlows) {
						
						// A new glow is added hidden and is only placed and shown by AddGlow 600
						// ms later, once layout has given the pip its position and size.
						if(!_glows.containsKey(position + "_" + i)) {
							ImageView glow = new ImageView(_context);
							glow.setImageResource(R.drawable.equip_prop_value_glow);
							_parent.addView(glow);
							
							glow.setVisibility(View.GONE);
							
							glow.postDelayed(new AddGlow(pip, glow), 600);
							
							_glows.put(position + "_" + i, glow);							
						} else {
							// An existing glow is detached and re-added at the end of the parent's
							// children, then placed over the new pip the same way; a failed
							// removal is ignored.
							ImageView glow = _glows.get(position + "_" + i);
							
							try {
								_parent.removeView(glow);
							} catch (Exception ex) {
								//don't care
							}
							_parent.addView(glow);
							
							glow.setVisibility(View.GONE);
							
							glow.postDelayed(new AddGlow(pip, glow), 600);	
						}
					}
				} else {
					// Inactive pips drop any glow left over from an earlier draw of the same item
					// and pip.
					removeGlow(position + "_" + i);
					if(i <= maxValue)
						pip.setImageResource(R.drawable.equip_prop_value_available);
					else
						pip.setImageResource(R.drawable.equip_prop_value_upgrade_required);
				}
				
				llValues.addView(pip);
			}
			
			// Shows the ship's actual stat for item IDs 1 to 5, and any other ID hides the text.
			// Float stats are rounded to two decimals, so 1.236 becomes 1.24.
			if(txtValue != null && _shipDef != null)
				switch(item.optInt("ID")){
				case 1:
					txtValue.setText(String.valueOf(_shipDef.maxBurnTime));
					break;
				case 2:
					txtValue.setText(String.valueOf(Math.round(_shipDef.sensorRange * 100.0f) / 100.0f ));
					break;
				case 3:
					txtValue.setText(String.valueOf(_shipDef.firePower));
					break;
				case 4:
					txtValue.setText(String.valueOf(Math.round(_shipDef.startingEnergy * 100.0f) / 100.0f ));
					break;
				case 5:
					txtValue.setText(String.valueOf(_shipDef.shields));
					break;
				default:
					txtValue.setVisibility(View.GONE);
					break;
				}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
	
	/**
	 * Adds getLeft up the parent chain until it reaches the direct child of _parent, minus
	 * _parent's left padding. This gives the x offset that a RelativeLayout left margin uses. A
	 * null view counts as 0.
	 */
	private int getRelativeLeft(View myView)
	{
	    if (myView == null)
	        return 0;
		
	    if (myView.getParent() == _parent)
	        return myView.getLeft() - _parent.getPaddingLeft();
	    else
	    {
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	    }
	}

	/**
	 * Same walk as getRelativeLeft, for the y offset against the top padding.
	 */
	private int getRelativeTop(View myView)
	{
	    if (myView == null)
	        return 0;

	    if (myView.getParent() == _parent)
	        return myView.getTop() - _parent.getPaddingTop();
	    else
	    {
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	    }
	}
	
	/**
	 * Places a glow over its pip using the pip's measured size and its offset in _parent, then
	 * starts an endlessly repeating bounce animation and makes the glow visible.
	 */
	private class AddGlow implements Runnable {

		private ImageView _source;
		private ImageView _target;
		
		public AddGlow(ImageView s, ImageView t) {
			_source = s;
			_target = t;
		}
		
		@Override
		public void run() {
			
			int[] location =
				{
					getRelativeLeft(_source),
					getRelativeTop(_source)
				};
			
			// The cast holds because every glow was added to _parent, a RelativeLayout.
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) _target.getLayoutParams();
			relativeParams.width = _source.getWidth();
			relativeParams.height = _source.getHeight();
			relativeParams.leftMargin = location[0];
			relativeParams.topMargin = location[1];
			_target.setLayoutParams(relativeParams);
			
			Animation size = AnimationUtils.loadAnimation(_target.getContext(), R.anim.bounce_grow_glow);
			size.setRepeatCount(Animation.INFINITE);
			
			_target.startAnimation(size);
			
			_target.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void setShipDef(ShipDef def){
		_shipDef = def;
	}

	/**
	 * Stops and detaches a glow and removes it from the map; unknown keys do nothing.
	 */
	private void removeGlow(String key) {
		ImageView glow = _glows.remove(key);
		if(glow != null) {
			glow.clearAnimation();
			_parent.removeView(glow);
		}
	}

	@Override
	public void destroy() throws DestroyFailedException {
		RemoveGlows();
	}
	
	public void RemoveGlows()
	{
		// Clearing the layout transition first keeps the removals below from animating.
		_parent.setLayoutTransition(null);
		
		// The map keeps its entries, so a later getView for the same key re-adds the glow through
		// the existing-glow branch.
		Collection<ImageView> allVals = _glows.values();
		
		for(ImageView glow : allVals)
		{
			Animation a = glow.getAnimation();
			
			if(a != null)
				a.cancel();
			
			glow.setAnimation(null);
			
			_parent.removeView(glow);
		}
	}
}
