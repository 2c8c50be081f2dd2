/*
 * Lists the entries of an Inventory, each with its icon, name, count and a damage figure scaled to
 * the active ship. The item list comes from inventory.compileList at construction. getView
 * inflates a new row for each position and tags it with its item, so a tap passes that item to the
 * listener given to setOnItemClickListener.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.InventoryItem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

public class InventoryAdapter extends ArrayAdapter<InventoryItem> {
	
	private int _layoutResourceID;
	private Typeface _face;
	private ShipDef _activeShipDef;
	
	public InventoryAdapter(Context context, int layoutResourceID, Inventory inventory, ShipDef activeShipDef){
		// The adapter holds the list compiled once here, so later changes to the Inventory do not
		// show until a new adapter is built.
		super(context, layoutResourceID, inventory.compileList(context));
		
		_layoutResourceID = layoutResourceID;
		_face = Provider.getFont(getContext());
		_activeShipDef = activeShipDef;
	}
	
	private OnInventoryItemClickListener c_onItemClickListener;
	
	public void setOnItemClickListener(OnInventoryItemClickListener clickListener){
		c_onItemClickListener = clickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		InventoryItem item = getItem(position);
		
		LayoutInflater inflater;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh row on every call instead of reusing convertView.
		View v = inflater.inflate(_layoutResourceID, parent, false);
		
		ImageView ivIcon = (ImageView) v.findViewById(R.id.ivInventoryIcon);
		TextView txtName = (TextView) v.findViewById(R.id.txtInventoryName);
		TextView txtCount = (TextView) v.findViewById(R.id.txtInventoryCount);
		TextView txtDamage = (TextView) v.findViewById(R.id.txtInventoryDamage);

		txtName.setTypeface(_face);
		txtCount.setTypeface(_face);
		txtDamage.setTypeface(_face);
		
		txtName.setText(item.name);
		
		// Counts of 100 or more are shown as an infinity sign.
		if (item.count < 100)
			txtCount.setText(String.valueOf(item.count));
		else
			txtCount.setText("∞");
			
		
		ivIcon.setImageResource(item.iconResource);

		if (item.getDamage() > 0){
			
			if (item.defence){
				// Defence items scale the ship's shields, rounded to two decimals. Example:
				// shields 12.5 and damage 0.333 give 416.25, which rounds to 416 and is shown as
				// 4.16.
				txtDamage.setText(String.valueOf((float)Math.round(_activeShipDef.shields * 100f * item.getDamage())/100f));
				txtDamage.setTextColor(getContext().getResources().getColor(R.color.screen_text_value));
			} else {
				// Attack items scale the ship's firePower the same way and use the plain text
				// colour.
				txtDamage.setText(String.valueOf((float)Math.round(_activeShipDef.firePower * 100f * item.getDamage())/100f));
				txtDamage.setTextColor(getContext().getResources().getColor(R.color.screen_text));
			}
			
		} else {
			
			// Zero or negative damage hides the damage field entirely.
			txtDamage.setVisibility(View.GONE);
			
		}
		
		v.setOnClickListener(new OnItemClickListenerInternal(item));
		
		return v;
		
	}
	
	/**
	 * Each row gets its own listener that captures the item, so the callback receives the item
	 * rather than a position.
	 */
	private class OnItemClickListenerInternal implements View.OnClickListener {

		private InventoryItem _item;
		
		public OnItemClickListenerInternal(InventoryItem item){
			_item = item;
		}
		
		@Override
		public void onClick(View v) {
			// setOnItemClickListener must have been called before any row is tapped.
			c_onItemClickListener.onClick(_item);
		}
		
	}

}
