package fenvetix.postero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>CustomisationAdapter</b> handles the customisation lists seen through
 * the customisation screens.
 *
 */
public class CustomisationAdapter extends JSONArrayAdapter {
	/**
	 * The ship's current experience points
	 */
	private int _shipXP;

	/**
	 * The ID of the ship that is being customised
	 */
	private int _shipID = 0;

	/**
	 * The listeners to notify when an item is clicked
	 */
	private View.OnClickListener _clickHandler, _upgradeClickHandler;

	/**
	 * The screen font
	 */
	private Typeface _face;
	/**
	 * The layout backing each item in the customisation list
	 */
    private int _itemLayout = R.layout.customisation_item;

    /**
     * Constructor.
     * @param ctx the associated application context
     * @param objs An array of JSON objects to be shown
     * @param shipID the ID of the ship being customised
     * @param shipXP the ship's current experience points
     * @param face the Typeface to use in the customise xml
     */
	public CustomisationAdapter(Context ctx, JSONArray objs, int shipID, int shipXP, Typeface face) {
		super(ctx, objs);
		_shipXP = shipXP;
		_shipID = shipID;
		_face = face;
	}

	/**
	 * Sets the listener used for locked items
	 * @param listener the upgrade click listener
	 */
	public void set_upgradeClickHandler(View.OnClickListener listener) {
		_upgradeClickHandler = listener;
	}

	/**
	 * Sets the listener used for unlocked items
	 * @param listener the click listener
	 */
	public void set_ClickHandler(View.OnClickListener listener) {
		_clickHandler = listener;
	}

	/**
	 * Generate a preview of how this item will look
	 * @param ctx The application context
	 * @param layout The parent view which the preview will be set on
	 * @param obj The object with appearance data which may need to be accounted for
	 * @return A View which may be set on the layout
	 */
	public static ImageView generatePreview(Context ctx, ViewGroup layout, JSONObject obj) {
		// The preview reuses an existing ivImage child when the layout has one. Otherwise it
		// builds a new ImageView that the caller must attach itself.
		ImageView ivImage = (ImageView) layout.findViewById(R.id.ivImage);
		if (ivImage == null) {
			ivImage = new ImageView(ctx);
		}

        try {
            int type = obj.getInt("type");
            switch (type) {
                case 1:
                    // Set the image resource
                    int texture = obj.getInt("texture");
                    switch (texture) {
                        case 1:
                            ivImage.setImageResource(R.drawable.metal2);
                            break;
                        default:
                            // Nothing right now
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // Set the background colour
                    String colour = obj.getString("colour").trim();

                    // Color.parseColor throws IllegalArgumentException for an unknown colour
                    // string. That exception is not caught by the JSONException handler below.
                    int iColor = Color.parseColor(colour);
                    layout.setBackgroundColor(iColor);
                    break;
            }
            // This is done after the switch, so a type 4 item gets the background colour from case
            // 4 and this shiny overlay on top of it.
            if (type == 4) {
                double shininess = obj.getDouble("shininess");

                // Use the shiny colour resource but with a specific alpha (transparency)
                ivImage.setImageResource(R.drawable.shiny_colour);
                // Shininess is taken as a 0.0 to 1.0 fraction scaled to a 0 to 255 alpha, e.g. 0.5
                // gives 127. Values outside that range are not clamped.
                ivImage.setAlpha((int) (shininess * 255));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ivImage;
	}

	/**
	 * Generate a view for an item in the list
	 *
	 * Visibility of items will depend on attributes such as XP and cost
	 * @see Adapter#getView
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the JSONObject representing our current object
		JSONObject obj = getItem(position);

		// A fresh item layout is inflated every time
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The convertView passed in is ignored, so a recycled row never carries listeners or tags
		// from another item.
		convertView = inflater.inflate(_itemLayout, parent, false);

		RelativeLayout rlImage = (RelativeLayout) convertView.findViewById(R.id.rlImageParent);
		TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
		ImageView ivLocked = (ImageView) convertView.findViewById(R.id.ivLocked);

        // A missing required key stops the binding at that point, and the row is returned only
        // partly filled. Since setOnClickListener is only reached at the end of this block, such a
        // row gets no click listener.
        try {
            int type = obj.getInt("type");

            // Pull out some common attributes
            int id = obj.getInt("id");
            int cost = obj.getInt("cost");
            // moneycost and minshipxp default to 0 when absent, so an item without them is free of
            // money cost and needs no XP.
            double moneyCost = obj.optDouble("moneycost", 0);
            int minShipXp = obj.optInt("minshipxp", 0);

            String name = obj.getString("name");

            txtName.setText(name);
            // Click listeners read these tags back from the clicked view, so every tag must be set
            // before the listener is attached below.
            convertView.setTag(R.id.tag_name, name);
            convertView.setTag(R.id.tag_cost, cost);
            convertView.setTag(R.id.tag_money_cost, moneyCost);

            // Rest depends on type
            convertView.setTag(R.id.tag_type, type);
            switch (type) {
                case 1:
                    int texture = obj.getInt("texture");

                    convertView.setTag(R.id.tag_texture_id, texture);
                    break;
                case 2:
                case 3:
                case 4:
                    String colour = obj.getString("colour").trim();

                    convertView.setTag(R.id.tag_colour, colour);

                    break;
            }
            if (type == 2 || type == 3) {
                // Name hidden for huge buttons
                txtName.setVisibility(TextView.GONE);
            }
            if (type == 4) {
                double shininess = obj.getDouble("shininess");

                convertView.setTag(R.id.tag_shininess, shininess);
            }

            ImageView ivImage = generatePreview(_context, rlImage, obj);
            // The height is set in a posted runnable because getWidth() returns 0 until the view
            // has been laid out; running it after layout makes the preview square.
            ivImage.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivImage.getLayoutParams();
                    layoutParams.height = ivImage.getWidth();
                    ivImage.setLayoutParams(layoutParams);
                    ivImage.postInvalidate();
                }
            });

            // A part is locked if the ship lacks the XP for it, or if it costs
            // something and hasn't been unlocked for this ship or globally
            boolean locked;
            // The XP check comes first, so a part that was bought or unlocked globally is still
            // locked while the ship's XP is below minshipxp.
            if (minShipXp <= _shipXP) {
                if ((cost > 0) || (moneyCost > 0)) {
                    boolean unlockedForShip = false;

                    boolean inList;
                    // An item without unlockedForShips is treated as an empty list, so only
                    // globalUnlocked can unlock it.
                    JSONArray unlockedArray = new JSONArray();
                    if (obj.has("unlockedForShips")) {
                        unlockedArray = obj.getJSONArray("unlockedForShips");
                    }

                    for (int i = 0; i < unlockedArray.length(); i++) {
                        // An entry that is not an int throws JSONException here and leaves the row
                        // without a click listener.
                        inList = (unlockedArray.getInt(i) == _shipID);

                        if (inList) {
                            unlockedForShip = true;
                            break;
                        }
                    }

                    boolean globalLocked;
                    if (obj.optBoolean("globalUnlocked", false)) {
                        globalLocked = false;
                    } else {
                        globalLocked = true;
                    }

                    // An item stays locked only if it is neither unlocked for this ship nor
                    // unlocked globally; either one alone unlocks it.
                    locked = !unlockedForShip && globalLocked;
                } else {
                    // Free parts are always available
                    locked = false;
                }
            } else {
                // Not enough ship XP for this part
                locked = true;
            }
            convertView.setTag(R.id.tag_cust_id, id);
            if(!locked) {
                ivLocked.setVisibility(ImageView.GONE);
                // Hook up the click listener
                if (_clickHandler != null) {
                    convertView.setOnClickListener(_clickHandler);
                }
            } else {
                // Set the listener for when a locked item is clicked
                if (_upgradeClickHandler != null) {
                    convertView.setOnClickListener(_upgradeClickHandler);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// Bind to our font
		txtName.setTypeface(_face);

		return convertView;
	}
}
