/*
 * Lays inventory items out as a ring of buttons around a central pivot image inside a container,
 * animating them out of the centre and round the ring on show and back in on hide. The constructor
 * adds the hidden pivot and marks the button list stale, and show() rebuilds the buttons from the
 * inventory when needed before starting each button's AnimatorSet. hide() reverses only the
 * rotation, and that animator's end listener then reverses the fade and the outward move. The
 * _enabled flag is shared by these calls, the end listeners and click handling: it gates taps and
 * tells the listeners whether a hide is running. show() stores the ship definition before any
 * rebuild because the damage labels read it.
 */
package fenvetix.postero;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.InventoryItem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

public class InventoryAdapter2 {
	private Context _context;
	private Inventory _inventory;

	/**
	 * Sizes in dp, converted once to pixels in the constructor for the current display density.
	 */
	private final int BUTTON_WIDTH_DP = 60, BUTTON_HEIGHT_DP = 60;
	private final int BUTTON_CENTER_OFFSET_DP = 50;

	private int BUTTON_WIDTH_PX, BUTTON_HEIGHT_PX;
	private int BUTTON_CENTER_OFFSET_PX;

	/**
	 * Degrees between neighbouring buttons; item i sits at i * 35, so item 3 is at 105 degrees and
	 * item 10 at 350.
	 */
	private final float BUTTON_ANGLE_DELTA = 35f;
	
	private InventoryItem[] _items;
	
	private int _layoutResourceID;
	private int _layoutResourceSpecialID;
	private OnInventoryItemClickListener c_onItemClickListener;
	
	private final int ANIM_IN_STAGE_1_DURATION = 300;	//show icons + move to circle
	private final int ANIM_IN_STAGE_2_DURATION = 600;	//rotate circles

	private final int ANIM_OUT_STAGE_1_DURATION = 150;	
	private final int ANIM_OUT_STAGE_2_DURATION = 300;

	/**
	 * True only between show() and hide(); taps are ignored while false, and the end listeners
	 * take false to mean the buttons are going away.
	 */
	private boolean _enabled = false;
	/**
	 * Set by recompile() and cleared at the end of checkRecompile(), so views are rebuilt lazily
	 * on the next show() rather than on every change.
	 */
	private boolean _itemsChanged;
	
	private boolean _visible = false;
	
	/**
	 * One entry per item of the last rebuild, in the same order as _items.
	 */
	private List<AnimatedButton> _buttons = new ArrayList<AnimatedButton>();
	
	private ViewGroup _container;
	private ImageView ivPivot;
	private Typeface _face;
	
	private ShipDef _activeShipDef;
	
	public InventoryAdapter2(Context context, int itemLayoutResourceID, int itemSpecialLayoutResourceID, Inventory inventory, ViewGroup container)
	{
		super();
		_layoutResourceID = itemLayoutResourceID;
		_layoutResourceSpecialID = itemSpecialLayoutResourceID;
		_context = context;
		_container = container;
		_inventory = inventory;
		_face = Provider.getFont(context);
		
        BUTTON_WIDTH_PX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_WIDTH_DP, _context.getResources().getDisplayMetrics());
        BUTTON_HEIGHT_PX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_HEIGHT_DP, _context.getResources().getDisplayMetrics());
        BUTTON_CENTER_OFFSET_PX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_CENTER_OFFSET_DP, _context.getResources().getDisplayMetrics());

        // The pivot is square, using the button width for both sides, and centred in the container
        // like every button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BUTTON_WIDTH_PX, BUTTON_WIDTH_PX);
        params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        
        ivPivot = new ImageView(_context);
        ivPivot.setImageResource(R.drawable.ui_pivot);
        ivPivot.setLayoutParams(params);
        ivPivot.setVisibility(View.GONE);
        _container.addView(ivPivot);
       
        // Only raises the flag; no button views exist until the first show().
        recompile();
	}

	public void setOnItemClickListener(OnInventoryItemClickListener listener)
	{
		c_onItemClickListener = listener;
	}
	
	/**
	 *  force recompiling of list of buttons
	 */
	public void recompile()
	{
		// Touches no views, so it is cheap to call repeatedly; the rebuild happens on the next
		// show().
		_itemsChanged = true;
	}
	
	public boolean getEnabled()
	{
		return _enabled;
	}
	
	/**
	 * Rebuilds one view per inventory item. Old button views are removed from _container before
	 * the new set is added.
	 */
	private void checkRecompile()
	{
		if(_itemsChanged)
		{
			for(AnimatedButton ab: _buttons)
				_container.removeView(ab.button);
			_buttons.clear();
			// Views from the previous build are already detached above, so a rebuild never leaves
			// stale buttons in the container.
			_items = _inventory.compileList(_context);
	
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(int i = 0; i < _items.length; i++)
				{
					InventoryItem item = _items[i];
					// Angle is assigned by position in the compiled list.
					float buttonAngle = i * BUTTON_ANGLE_DELTA;
					
					View root;
					if(item.special)
						root = inflater.inflate(_layoutResourceSpecialID, null);
					else
						root = inflater.inflate(_layoutResourceID, null);
					
					ImageView imgIcon = (ImageView)root.findViewById(R.id.ivInventoryIcon);
					TextView txtName = (TextView)root.findViewById(R.id.txtInventoryName);
					TextView txtCount = (TextView)root.findViewById(R.id.txtInventoryCount);
					TextView txtDamage = (TextView)root.findViewById(R.id.txtInventoryDamage);
					txtName.setTypeface(_face);
					txtCount.setTypeface(_face);
					txtDamage.setTypeface(_face);
					
					// Children are counter-rotated by the button's final angle, so once the root
					// turns to +angle the icon and texts end up upright.
					imgIcon.setRotation(-buttonAngle);
					txtName.setRotation(-buttonAngle);
					txtCount.setRotation(-buttonAngle);
					txtDamage.setRotation(-buttonAngle);
					
					txtName.setText(item.name);
					
					// Counts of 100 or more show the infinity sign; a count of 5 shows "x5".
					if(item.count < 100)
					{
						txtCount.setText("x" + String.valueOf(item.count));
					}
					else
					{
						txtCount.setText("\u221E"); //infinity					
					}
					
					imgIcon.setImageResource(item.iconResource);
					
					if(item.getDamage()>0f)
					{
						//shield
						if(item.defence)
						{
							// Rounds to two decimals: shields 12 and damage 0.5 give
							// Math.round(600)/100f, shown as 6.0.
							txtDamage.setText(String.valueOf(Math.round(_activeShipDef.shields * 100f * item.getDamage())/100f));
							txtDamage.setTextColor(_context.getResources().getColor(R.color.screen_text_value));
						}
						else		//weapon
						{
							txtDamage.setText(String.valueOf(Math.round(_activeShipDef.firePower * 100f * item.getDamage())/100f));
							txtDamage.setTextColor(_context.getResources().getColor(R.color.screen_text));
						}
					}
					else
					{
						txtDamage.setVisibility(View.GONE);
					}

					// The enabled check happens at tap time, so taps during a hide do nothing.
					root.setOnClickListener(new OnItemClickListenerInternal(item, this));
					root.setVisibility(View.GONE);
									
			        // Every button starts centred on the pivot; its place on the ring comes only
			        // from translation and rotation.
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BUTTON_WIDTH_PX, BUTTON_HEIGHT_PX);
			        params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			        root.setLayoutParams(params);
			        
			        _container.addView(root);
			        
			        // Items 0 to 10 cover 0 to 350 degrees on the inner ring; from item 11 (385
			        // degrees, past a full turn) buttons go one button width further out.
			        float arcRadius = i < 11 ? BUTTON_CENTER_OFFSET_PX : BUTTON_CENTER_OFFSET_PX + BUTTON_WIDTH_PX;
			        
			        /*
			         * circle up
			         */
			        root.setPivotX(-arcRadius); 
			        // The pivot lies arcRadius left of the view's left edge; after the move below
			        // the left edge is at centre + arcRadius, so the pivot lands on the container
			        // centre and rotation swings the button round it.
			        root.setPivotY(BUTTON_HEIGHT_PX/2f); 
			        
			        //move out from the pivot onto the circle
			        final ObjectAnimator translateAnim = ObjectAnimator.ofFloat(root, "translationX", new float[]{ 0f, arcRadius + (BUTTON_WIDTH_PX / 2f) });  
			        // Translating by arcRadius + half a width shifts the left edge from centre −
			        // width/2 to centre + arcRadius.
			        translateAnim.setDuration( ANIM_IN_STAGE_1_DURATION);
			        
			        /*
			         * fade in at same time, so not all of them is flickering
			         */
			        final ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(root, "alpha", new float[]{ 0f,1f });
			        fadeAnim.setDuration(ANIM_IN_STAGE_1_DURATION);
			        
			        /*
			         * rotate to it's place in circle
			         */
			        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(root, "rotation", new float[]{ 0f, buttonAngle });  
			        rotateAnim.setDuration( ANIM_IN_STAGE_2_DURATION);
			        
					final AnimatorSet animIn = new AnimatorSet();
					// Fade starts at once beside the move, and rotation waits for the move to end,
					// so showing takes 300 + 600 = 900 ms.
					animIn.play(fadeAnim);
					animIn.play(rotateAnim).after(translateAnim);
	
					/*
					 * hide on finish of circle out animation, so it won't flicker on finish of entering
					 */
					translateAnim.addListener(new Animator.AnimatorListener()
					{		
						@Override
						public void onAnimationStart(Animator animation) {
						}					
	
						@Override
						public void onAnimationRepeat(Animator animation) {
						}						
	
						// Also fires at the end of a show, but _enabled is true then, so only the
						// reversed move of a hide hides the button and pivot.
						@Override
						public void onAnimationEnd(Animator animation) {
							if(!_enabled)
								{
								((View)((ObjectAnimator)animation).getTarget()).setVisibility(View.GONE);
								ivPivot.setVisibility(View.GONE);
								}
						}
	
						@Override
						public void onAnimationCancel(Animator animation) {
						}						
					});
					
					/*
					 * when hiding, on end of the reversed rotation reverse fading and translation
					 */
					rotateAnim.addListener(new Animator.AnimatorListener()
					{		
						@Override
						public void onAnimationStart(Animator animation) {
						}					
	
						@Override
						public void onAnimationRepeat(Animator animation) {
						}						
	
						@Override
						public void onAnimationEnd(Animator animation) {
							if(!_enabled)
								{
								// Finds this view's entry by comparing against each registered
								// button, then reverses only its fade and move, so a hide runs
								// rotation back first and the inward move after it.
								View btn = ((View)((ObjectAnimator)animation).getTarget());
								
								for(AnimatedButton b: _buttons)
									if(btn.equals(b.button))
										for(Animator a : b.animIn.getChildAnimations())
										{
											ObjectAnimator o = (ObjectAnimator)a;
											
											String name = o.getPropertyName();
											if(name.equals("alpha") || name.equals("translationX"))
												o.reverse();
										}
																	
								}
						}
	
						@Override
						public void onAnimationCancel(Animator animation) {
						}						
					});
	
					/*
					 * register button for showing
					 */
					AnimatedButton ab = new AnimatedButton();
					ab.button = root;
					ab.animIn = animIn;
					_buttons.add(ab);
				}
				
			// Cleared only after every button is registered.
			_itemsChanged = false;
		}
	}
	
	public void show(ShipDef shipDefinition)
	{
		// Must precede checkRecompile(), which reads the ship stats for the damage labels.
		_activeShipDef = shipDefinition;
		
		checkRecompile();
		ivPivot.setVisibility(View.VISIBLE);
		for(AnimatedButton ab: _buttons)
		{
			// hide() shortened these durations, so they are restored before every start.
			for(Animator a: ab.animIn.getChildAnimations())
			{
				ObjectAnimator oa = (ObjectAnimator)a;
				if(oa.getPropertyName().equals("rotation"))
					oa.setDuration(ANIM_IN_STAGE_2_DURATION);
				else
					oa.setDuration(ANIM_IN_STAGE_1_DURATION);
			}
			ab.button.setVisibility(View.VISIBLE);
			ab.animIn.start();
		}
		
		_visible = true;
		_enabled = true;		
	}
	
	public void hide()
	{
		// Cleared first so the end listeners of the animations started below see that a hide is
		// running.
		_enabled = false;

		for(AnimatedButton ab: _buttons)
		{
			for(Animator a: ab.animIn.getChildAnimations())
			{
				ObjectAnimator oa = (ObjectAnimator)a;
				// Hiding takes 300 ms for the rotation, then 150 ms for the fade and move started
				// from its end listener.
				if(oa.getPropertyName().equals("rotation"))
					oa.setDuration(ANIM_OUT_STAGE_2_DURATION);
				else
					oa.setDuration(ANIM_OUT_STAGE_1_DURATION);
				
				// Only the rotation is reversed here; its end listener chains the rest.
				if(oa.getPropertyName().equals("rotation"))
					oa.reverse();
			}
		}
		
		_visible = false;
	}
	
	public boolean getVisible()
	{
		return _visible;
	}
	
	private class OnItemClickListenerInternal implements View.OnClickListener
	{
		private InventoryItem _item;
		private InventoryAdapter2 _inventoryAdapter;
		
		public OnItemClickListenerInternal(InventoryItem item, InventoryAdapter2 inventory)
		{
			_item = item;
			_inventoryAdapter = inventory;
		}
		
		@Override
		public void onClick(View v) {
			// Forwards the item bound when the button was built.
			if(_inventoryAdapter.getEnabled())
				c_onItemClickListener.onClick(_item);
		}	
	}
	
	private class AnimatedButton
	{
		public AnimatorSet animIn;			//animation when inventory shows
		public AnimatorSet animOut;			//animation when inventory hides
		/**
		 * The inflated item root targeted by animIn and matched by the rotation end listener.
		 */
		public View button;
	}
}
