/*
 * Builds the list rows for a player's weapons, augments and abilities from a JSON array, with
 * optional filtering by the "AbilityType" field. The count and item methods read the filter set by
 * filterByType, so a filtered adapter exposes only the matching entries, in array order. For each
 * row, getView sets the title, description, power usage, count and lock state, and picks the click
 * handler. The power figures set through setPowerAvailable and setPowerRemoving, together with
 * each item's on-board power, decide which power icons show as available. The row for the entry
 * with ID 2 is kept so callers can fetch it with getHomingTorpedoView.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Provider;

public class WeaponAdapter extends JSONArrayAdapter
{
	private int _itemLayout = R.layout.weapon_item;
	private Drawable _powerDrawable;
	private Drawable _powerDrawable2;
	private Drawable _powerDrawableUnavail;
	private LinearLayout.LayoutParams _powerIconParams;
	private int _powerAvailable;
	private int _powerRemoving;
	private View.OnClickListener _upgradeClickHandler;
	private View.OnClickListener _clickHandler;
	private JSONObject _playerState;
	private View _homingTorpedoView;
	private ViewGroup _rootView;

	/**
	 * Any nonzero value is compared directly against each entry's "AbilityType", and entries
	 * without that key count as type 0, so they appear only when unfiltered.
	 */
	private int _filterByType = 0; // 0=none, 1=weapons only,2=augments only, 3=special abilities only, 4=player abilities (cloaking device), any other value shows only items of that type

	/**
	 * Shows the not-upgraded message as a toast attached to the root view given to the
	 * constructor.
	 */
	private View.OnClickListener notUpgradedClickHandler = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			PosteroToast.ShowToast(_context, _context.getString(R.string.not_upgraded_credits), Toast.LENGTH_LONG, _rootView);
		}
	};

	public WeaponAdapter(Context context, JSONArray jsonArray, JSONObject playerState, ViewGroup rootView)
	{
		super(context, jsonArray);

		_playerState = playerState;
		_rootView = rootView;
		// Each power drawable is sized to one tenth of its intrinsic width and height, and
		// _powerIconParams takes that size so the repeated power icons match the compound
		// drawables on the text views.
		_powerDrawable = new ScaleDrawable(_context.getResources().getDrawable(R.drawable.power_icon_only), 0, 1.0f, 1.0f).getDrawable();
		_powerDrawable.setBounds(0, 0, (int) (_powerDrawable.getIntrinsicWidth() * .1), (int) (_powerDrawable.getIntrinsicHeight() * .1));
		_powerDrawableUnavail = new ScaleDrawable(_context.getResources().getDrawable(R.drawable.power_icon_unavailable_only), 0, 1.0f, 1.0f).getDrawable();
		_powerDrawableUnavail.setBounds(0, 0, (int) (_powerDrawableUnavail.getIntrinsicWidth() * .1), (int) (_powerDrawableUnavail.getIntrinsicHeight() * .1));
		_powerDrawable2 = new ScaleDrawable(_context.getResources().getDrawable(R.drawable.power_icon_only), 0, 1.0f, 1.0f).getDrawable();
		_powerDrawable2.setBounds(0, 0, (int) (_powerDrawable.getIntrinsicWidth() * .1), (int) (_powerDrawable.getIntrinsicHeight() * .1));

		_powerIconParams = new LinearLayout.LayoutParams(_powerDrawable.getBounds().width(), _powerDrawable.getBounds().height());
	}

	/**
	 * Read only when rows are built, so callers must change it before the list redraws for new
	 * rows to reflect it.
	 */
	public void setPowerAvailable(int amount)
	{
		_powerAvailable = amount;
	}

	public void setPowerRemoving(int amount)
	{
		_powerRemoving = amount;
	}

	/**
	 * 
	 * @param type
	 *            0=none, 1=weapons only,2=augments only, 3=special abilities
	 *            only, 4=player abilities (cloaking device), any other value
	 *            shows only items of that type
	 */
	public void filterByType(int type)
	{
		_filterByType = type;
	}

	/**
	 * With a filter, each call scans the whole array. An element that is not a JSON object is
	 * logged and left out of the count.
	 */
	public int getCount()
	{
		if (_filterByType == 0)
			return super.getCount();

		int c = 0;

		for (int i = 0; i < _data.length(); i++)
		{

			try
			{
				if (_data.getJSONObject(i).optInt("AbilityType", 0) == _filterByType)
					c++;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return c;
	}

	/**
	 * Maps a filtered position to the array by counting only matching entries; with filter 2 and
	 * types [1,2,1,2], position 1 returns the fourth element. Returns null when no matching entry
	 * has that position or the unfiltered lookup fails.
	 */
	public JSONObject getItem(int position)
	{
		try
		{
			if (_filterByType == 0)
			{
				return _data.getJSONObject(position);
			}

			int c = 0;

			for (int i = 0; i < _data.length(); i++)
			{

				try
				{
					JSONObject item = _data.getJSONObject(i);

					if (item.optInt("AbilityType", 0) == _filterByType)
					{
						if (c == position)
							return item;

						c++;
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The id is simply the filtered position, so it changes whenever the filter or data changes.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/*
	 * Sets the listener used when a locked item is clicked
	 */
	public void setOnUpgradeClickListener(View.OnClickListener clickHandler)
	{
		_upgradeClickHandler = clickHandler;
	}

	public void setOnClickListener(View.OnClickListener clickHandler)
	{
		_clickHandler = clickHandler;
	}

	public void setItemLayout(int layout)
	{
		_itemLayout = layout;
	}

	/**
	 * Returns null until a row for ID 2 has been built, and afterwards the most recently built
	 * such row.
	 */
	public View getHomingTorpedoView()
	{
		return _homingTorpedoView;
	}

	// initialize our views
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject itemData = getItem(position);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a fresh row and ignores convertView, so all views, listeners and
		// tags are set up from scratch each time.
		View rowView = inflater.inflate(_itemLayout, parent, false);
		Typeface t = Provider.getFont(_context);

		ImageView weaponImage = (ImageView) rowView.findViewById(R.id.ivWeapon);
		ImageView ivLocked = (ImageView) rowView.findViewById(R.id.ivLocked);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
		TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
		TextView txtPowerConsumptionLong = (TextView) rowView.findViewById(R.id.txtPowerConsumptionLong);
		// long power consumption for the detailed description on the ability
		// panel
		TextView txtOnboardPower = (TextView) rowView.findViewById(R.id.txtOnboardPower);
		// on-board power for the detailed description on the ability panel
		TextView txtPowerConsumption = (TextView) rowView.findViewById(R.id.txtPowerConsumption);
		// power consumption for the datailed description on the ability panel
		// (small)
		TextView txtAuxPowerCon = (TextView) rowView.findViewById(R.id.txtAuxPowerCon);
		TextView txtPowerNum = (TextView) rowView.findViewById(R.id.txtPowerNum); // shows amount of power required
		TextView txtCount = (TextView) rowView.findViewById(R.id.txtCount);
		RelativeLayout rlDetailRoot = (RelativeLayout) rowView.findViewById(R.id.rlDetailRoot);
		LinearLayout llPowerRepeat = (LinearLayout) rowView.findViewById(R.id.llPowerRepeat);
		ImageButton btnInfo = (ImageButton) rowView.findViewById(R.id.btnInfo);
		boolean isLocked = false;

		// Any of these child views may be absent from the chosen item layout, so each use is
		// guarded by a null check.
		if (txtTitle != null)
			txtTitle.setTypeface(t);
		if (txtPowerConsumption != null)
			txtPowerConsumption.setTypeface(t);

		try
		{
			int abilityType = 1;

			// Entries with an ID under either key are real items; entries without one describe a
			// hardware port, handled in the else branch.
			if (itemData.has("ID") || itemData.has("id"))
			{
				// A missing "AbilityType" counts as a weapon here, even though the filter treats
				// it as 0.
				abilityType = itemData.optInt("AbilityType", 1);
				if (rlDetailRoot != null)
				{
					switch (abilityType)
					{
					case 1:
						rlDetailRoot.setBackgroundResource(R.drawable.ability_background_weapon);
						break;
					case 2:
						rlDetailRoot.setBackgroundResource(R.drawable.ability_background_augment);
						break;
					case 3:
						rlDetailRoot.setBackgroundResource(R.drawable.ability_background_special_ability);
						break;
					case 4:
						rlDetailRoot.setBackgroundResource(R.drawable.ability_background_ability);
						break;

					}
				}
				// Defaults to 0 so the lowercase "id" key is used as fallback
				int id = itemData.optInt("ID", 0);
				// An "ID" of 0 falls through to the lowercase "id" key, so an item whose real ID
				// is 0 under "ID" is looked up under "id" instead.
				if (id == 0)
					id = itemData.optInt("id", 0);

				// Only type 2 uses the augment image table; types 1, 3, 4 and anything else use
				// the weapon image table.
				if (abilityType == 2)
					weaponImage.setImageResource(Augment.getAugmentDrawable(Augment.fromID(id)));
				else
					weaponImage.setImageResource(Inventory.GetWeaponDrawable(Inventory.fromID(id)));

				if (id == 2) // Homing Torpedo
					_homingTorpedoView = rowView;

				String name = "" + itemData.optString("Name", "");

				if (txtTitle != null)
				{
					txtTitle.setText(name);
					txtTitle.setTypeface(t);
				}
				if (txtDescription != null)
				{
					if (itemData.has("Description"))
					{
						txtDescription.setText(itemData.getString("Description"));
						txtDescription.setTypeface(t);
					}
				}

				// power stuff
				int onboardPower = 0;
				if (itemData.has("OnboardPower"))
					onboardPower = itemData.optInt("OnboardPower", 0);

				if (txtPowerConsumptionLong != null)
				{
					if (itemData.has("Power"))
					{
						txtPowerConsumptionLong.setText("Power usage: " + itemData.getString("Power"));
						txtPowerConsumptionLong.setTypeface(t);
						txtPowerConsumptionLong.setCompoundDrawables(_powerDrawable2, null, null, null);

						// When the layout has the icon row, the text line is hidden and the power
						// is drawn as one icon per unit of "Power".
						if (llPowerRepeat != null)
						{
							txtPowerConsumptionLong.setVisibility(View.GONE);
							llPowerRepeat.removeAllViews();
							int powerCon = itemData.optInt("Power", 0);
							for (int i = 0; i < powerCon; i++)
							{
								ImageView iv = new ImageView(_context);
								iv.setLayoutParams(_powerIconParams);
								// The first available + removing + onboard icons count as
								// available. For example, with power 4, available 1, removing 0
								// and on-board 1, icons 0 and 1 are available and icons 2 and 3
								// are unavailable.
								if (i > (_powerAvailable + _powerRemoving) - 1 + onboardPower)
									iv.setImageDrawable(_powerDrawableUnavail);
								else
									iv.setImageDrawable(_powerDrawable);

								llPowerRepeat.addView(iv);
							}
							llPowerRepeat.setVisibility(View.VISIBLE);
						}
						else
							txtPowerConsumptionLong.setVisibility(View.VISIBLE);
					}
				}

				if (txtOnboardPower != null)
				{
					if (onboardPower > 0)
					{
						txtOnboardPower.setText("On-board power: +" + String.valueOf(onboardPower));
						txtOnboardPower.setTypeface(t);
						txtOnboardPower.setVisibility(View.VISIBLE);
					}
					else
						txtOnboardPower.setVisibility(View.GONE);
				}

				if (txtPowerConsumption != null)
				{
					if (itemData.has("Power"))
					{
						txtPowerConsumption.setText(itemData.getString("Power"));
						txtPowerConsumption.setTypeface(t);
						txtPowerConsumption.setCompoundDrawables(_powerDrawable2, null, null, null);
					}
				}

				if (txtPowerNum != null)
				{
					if (itemData.has("Power"))
					{
						txtPowerNum.setText(itemData.getString("Power"));
						txtPowerNum.setTypeface(t);
						txtPowerNum.setCompoundDrawables(_powerDrawable2, null, null, null);
					}
				}

				// the Aux Energy Generator grants bonus power
				int bonusPower = 0;
				// The aux generator adds 2 to the figure shown in txtAuxPowerCon, but not to the
				// icon availability computed above.
				if (Augment.fromID(id) == Augment.AugmentType.aux_generator)
					bonusPower = 2;

				if (txtAuxPowerCon != null)
				{
					if (itemData.has("OnboardPower") || bonusPower > 0)
					{
						txtAuxPowerCon.setVisibility(View.VISIBLE);
						txtAuxPowerCon.setText("+" + String.valueOf(itemData.optInt("OnboardPower", 0) + bonusPower));
						txtAuxPowerCon.setTypeface(t);
						txtAuxPowerCon.setCompoundDrawables(_powerDrawable2, null, null, null);
					}
				}

				if (txtCount != null && itemData.has("count"))
				{
					// Counts of 100 or more are shown as the infinity sign. A non-numeric "count"
					// throws here, which ends row setup early and leaves the remaining fields and
					// listeners unset.
					if (itemData.getInt("count") < 100)
					{
						txtCount.setText(itemData.getString("count"));
					}
					else
					{
						txtCount.setText("\u221e");
					}
					txtCount.setTypeface(t);
				}

				// if we do have an info button on the item, tie the info
				// description to the field
				if (btnInfo != null && itemData.has("Description"))
				{
					// The description is stored in the button's tag and read back when the button
					// is clicked, so the toast shows this row's text.
					String info = itemData.getString("Description");
					btnInfo.setTag(info);

					final ImageButton btn = btnInfo;
					// on clicking the button, then, pop up a toast containing
					// the above information.
					btn.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							PosteroToast.ShowToast(_context, btn.getTag().toString(), Toast.LENGTH_LONG, _rootView);
						}
					});

				}

				// A missing "Enabled" key reads as false, which shows the lock icon.
				boolean enabled = itemData.optBoolean("Enabled");
				itemData.optBoolean("RequiresUpgrade", false);
				if (ivLocked != null)
				{
					if (!enabled)
					{
						ivLocked.setVisibility(View.VISIBLE);
					}
					else
					{
						ivLocked.setVisibility(View.GONE);
					}
				}

				// A disabled item is treated as locked only when an upgrade handler exists;
				// otherwise it gets the regular click handler.
				if (!enabled && _upgradeClickHandler != null)
				{
					isLocked = true;
				}
				else
				{
					isLocked = false;
				}
				// Click handlers can read the item's ID from this tag; port rows without an ID do
				// not get it.
				rowView.setTag(R.id.adapter_weapon_id, id);
			}
			// no ID: this is an empty or locked hardware port
			else
			{
				// A value of false means it's locked, true means it's empty.
				boolean hasWeapon = itemData.optBoolean("Enabled");

				// locked
				if (hasWeapon == false)
				{
					// Locked ports always take the upgrade handler below, whether or not one has
					// been set.
					isLocked = true;

					if (txtTitle != null)
						txtTitle.setText(_context.getString(R.string.locked_hardware_port));
					if (txtPowerConsumption != null)
						txtPowerConsumption.setText(_context.getString(R.string.tap_to_unlock));
					if (weaponImage != null)
					{
						weaponImage.setImageResource(R.drawable.weapon_locked);
					}
				}
				else
				// empty
				{
					if (txtTitle != null)
						txtTitle.setText(_context.getString(R.string.empty_hardware_port));
					if (txtPowerConsumption != null)
						txtPowerConsumption.setText(_context.getString(R.string.tap_to_equip));
				}

			}
			// Set on every row, including port rows, so shared click handlers can find the adapter
			// position of the clicked row.
			rowView.setTag(R.id.adapter_weapon_position, position);

			// if we're locked, we use the upgrade handler.
			// Otherwise, we use the regular handler.
			if (isLocked)
			{
				rowView.setOnClickListener(_upgradeClickHandler);
				rowView.setEnabled(true);
			}

			// An unlocked row keeps no click listener from this adapter when no regular handler
			// has been set.
			if (isLocked == false)
			{
				if (_clickHandler != null)
				{
					rowView.setOnClickListener(_clickHandler);
					rowView.setEnabled(true);
				}
			}

		}
		catch (JSONException e)
		{
			// A JSON failure is only logged, and the partly filled row is still returned.
			e.printStackTrace();
		}

		return rowView;
	}

}
