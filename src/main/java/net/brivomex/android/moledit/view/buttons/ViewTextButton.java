package net.brivomex.android.moledit.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.brivomex.android.moledit.R;

/**
 * View Text Button Class - a layout holding an optional image above a text view
 */
public class ViewTextButton extends RelativeLayout{
	/**
	 * Layout Positioning Params
	 */
	private LayoutParams	aloneParams, topParams, bottomParams;
	
	/**
	 * RelativeLayout that is used to hold image views
	 */
	private RelativeLayout	topView;
			
	/**
	 * Text view inside the button
	 */
	private AutoResizeTextView	textView;
	
	/**
	 * State of the button if True, button is pressed, false otherwise
	 */
	private boolean 	state = false;
	
	/**
	 * Determines if this button can be toggled
	 */
	private boolean 	doesToggle = true;
	
	/**
	 * Position of the button
	 */
	public int 			position;
	
	/**
	 * Default Text Color for this button. Obtained from resources,
	 * white by default
	 */
	private int 		defaultTextColor = getResources().getColor(R.color.white);
	
	/**
	 * Color that is displayed when button is active.
	 */
	private int 		color = 0;
	
	/**
	 * If this is set to true, the text will become 'bold'
	 * when the button status is active
	 */
	private boolean 	doesToggleBold = false;
	

	/**
	 * Disables and enables this button
	 * Default: true
	 */
	private boolean 	enabled 	= true;
	
	/**
	 * Creates the button from code
	 * @param context
	 */
	public ViewTextButton(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Creates the button from a layout file, reading its styled attributes
	 * @param context
	 * @param attrs
	 */
	public ViewTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
		
		// The numeric indexes below are positions in the ViewTextButton styleable array and must
		// match its order.
		final TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, 
				net.brivomex.R.styleable.ViewTextButton,
				0, 0);
		
		try{
			textView.setText(a.getString(net.brivomex.R.styleable.ViewTextButton_text));
			setImage(a.getDrawable(net.brivomex.R.styleable.ViewTextButton_image));
			setOnColor(a.getColor(net.brivomex.R.styleable.ViewTextButton_onColor, getResources().getColor(R.color.black)));
			setState(a.getBoolean(net.brivomex.R.styleable.ViewTextButton_state, false));
			makeBold(a.getBoolean(net.brivomex.R.styleable.ViewTextButton_bold, true));
			// Runs after setOnColor, so when it is true the active color from the attributes is
			// replaced by the default text color.
			setDoesToggleBold(
					a.getBoolean(net.brivomex.R.styleable.ViewTextButton_doesToggleBold, false));
			// Bold toggling implies toggling, so either attribute makes the button toggle; this
			// must follow setDoesToggleBold so the field is already set.
			this.doesToggle = 
					a.getBoolean(net.brivomex.R.styleable.ViewTextButton_doesToggle, false) || this.doesToggleBold;
		} finally {
			// Recycled in finally, so the TypedArray is released even if applying an attribute
			// throws.
			a.recycle();
		}
		
		// Runs after the attributes are applied, so it sees the final image and text.
		updateView();
	}
	
	/**
	 * 
	 * @param context
	 * 
	 * Initializes this button view
	 */
	private void initView(Context context){
		this.topView = new RelativeLayout(context);
		// The id lets the text view's BELOW rule reference this container.
		this.topView.setId(1);
		topParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(topView, topParams);
		
		this.textView = new AutoResizeTextView(context);
		bottomParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.BELOW, topView.getId());
		bottomParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(textView, bottomParams);
		
		// Used by updateView when only the image or only the text is shown.
		this.aloneParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		this.aloneParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
	}
	
	/**
	 * Changes the behaviour of the OnClick listener
	 * Calls the overridden onClick() when OnClickListener is called
	 * Perform operations on the view and updates state before
	 * passing the view to the outer class onClick
	 */
	@Override
	public void setOnClickListener(final View.OnClickListener listener){
		if(listener != null){
			super.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While disabled, a click neither toggles nor reaches the caller's listener.
					if(enabled){
						((ViewTextButton)v).toggle();
						listener.onClick(v);
					}
				}
			});
		} else {
			super.setOnClickListener(null);
		}
	}
	
	/**
	 * 
	 * @param d set an image to the button
	 */
	public void setImage(Drawable d){
		if(d != null){
			ImageView i = new ImageView(getContext());
			i.setImageDrawable(d);
			// Only one image is kept, at index 0, which is the child that updateState and
			// setEnabled recolor.
			this.topView.removeAllViews();
			this.topView.addView(i, 0);
			
			// Applies the current state's color filter to the new image.
			updateState();
		}
	}
	
	/**
	 * Gets text from the button. Will return null if there is no text view
	 * @return the button text
	 */
	public String getText() {
		if(textView != null){
			return this.textView.getText().toString();
		}
		return null;
	}
	
	/**
	 * 
	 * @param text
	 * Sets a text to this button
	 */
	public void setText(String text) {
		this.textView.setText(text);
		updateState();
	}
	
	/**
	 * Makes the text bold while the button is active; when enabled,
	 * the active color becomes the default text color
	 * @param doesToggleBold
	 */
	public void setDoesToggleBold(boolean doesToggleBold) {
		this.doesToggleBold = doesToggleBold;
		if(this.doesToggleBold){
			this.setOnColor(defaultTextColor);
		}
	}
	
	/***************************************    Internal Setters and Updaters  **************************************/
	
	/**
	 * Dynamically updates layout of the view during runtime
	 */
	public void updateView(){
		// With no image, the text is shown alone and centered, and a touch listener grays it while
		// pressed.
		if(this.topView.getChildCount() == 0){
			this.removeAllViews();
			this.topView.setMinimumHeight(120);
			this.textView.setGravity(Gravity.CENTER);
			addView(this.textView, aloneParams);
			
			this.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						textView.setTextColor(getResources().getColor(R.color.gray));
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						textView.setTextColor(defaultTextColor);
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires.
					return false;
				}
			});
			
		}
		
		// With empty text, only the image container is shown, centered.
		if(this.textView.getText().equals("")){
			this.removeAllViews();
			this.topView.setMinimumHeight(120);
			this.topView.setGravity(Gravity.CENTER);
			addView(this.topView, aloneParams);
		}	
	}
	
	/**
	 * 
	 * @param bold makes this button bold
	 */
	public void makeBold(boolean bold){
		if(bold){
			this.textView.setTypeface(null, Typeface.BOLD);
		} else {
			this.textView.setTypeface(null, Typeface.NORMAL);
		}
	}
	
	/**
	 * Sets the color to display when the button is active
	 * @param color
	 */
	public void setOnColor(int color) {
		// Takes effect immediately if the button is currently active.
		this.color = color;
		updateState();
	}
	
	/**
	 * Sets the color to display when the button is not active
	 * @param defaultTextColor
	 */
	public void setOffColor(int defaultTextColor) {
		this.defaultTextColor = defaultTextColor;
		updateState();
	}
	
	/**************************************************  State of the Button ****************************************/
	
	/**
	 * Updates visual appearance and color of the button
	 */
	private void updateState(){
		if(this.state){
			if(this.topView.getChildAt(0) instanceof ImageView) {
				((ImageView)this.topView.getChildAt(0)).setColorFilter(this.color);
			}
			
			this.textView.setTextColor(this.color);
			// The typeface follows the state only when bold toggling is on; otherwise makeBold's
			// setting stays.
			if(this.doesToggleBold){
				this.textView.setTypeface(null, Typeface.BOLD);
			}
		} else {
			if(topView.getChildAt(0) instanceof ImageView) {
				((ImageView)topView.getChildAt(0)).clearColorFilter();
			}
			
			textView.setTextColor(defaultTextColor);
			
			if(this.doesToggleBold){
				this.textView.setTypeface(null, Typeface.NORMAL);
			}
		}
	}
	
	/**
	 * 
	 * @param state - sets the visual state of the button to selected
	 * Color will be different than the default set color
	 */
	public void setState(Boolean state){
		this.state = state;
		updateState();
	}
	
	
	/**
	 * Enables this View if true. Keeps listeners from triggering otherwise
	 * @param enabled
	 */
	@Override
	public void setEnabled(boolean enabled ){
		this.enabled = enabled;
		if(enabled){
			textView.setTextColor(defaultTextColor);
			if(topView.getChildAt(0) instanceof ImageView) {
				((ImageView)topView.getChildAt(0)).clearColorFilter();
			}
			updateState();
		} else {
			// Disabling only recolors and blocks clicks; the toggle state is kept.
			textView.setTextColor(getResources().getColor(R.color.gray));
			if(this.topView.getChildAt(0) instanceof ImageView) {
				((ImageView)this.topView.getChildAt(0)).clearColorFilter();
				((ImageView)this.topView.getChildAt(0)).setColorFilter(getResources().getColor(R.color.gray));
			}
		}
	}
	
	/**
	 * Toggles state of the button between active and not
	 * Updates state
	 * @return the new state
	 */
	public boolean toggle(){
		if(doesToggle){
			this.state = !state;
		}
		// Runs even when toggling is off, so the current appearance is reapplied without changing
		// state.
		updateState();
		return this.state;
	}
}
