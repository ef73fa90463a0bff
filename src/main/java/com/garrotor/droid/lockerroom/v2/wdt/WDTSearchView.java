package com.garrotor.droid.lockerroom.v2.wdt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;

/**
 * Single-line text field that imitates a search view: a search icon on the left and a
 * clear icon on the right which is shown while text is present and empties the field
 * when tapped. The query length is limited.
 */
public class WDTSearchView extends AppCompatEditText {
	
	private static final int BLACK_TEXT_COLOR= 0xFF000000;
	private static final int LIGHT_GRAY_COLOR = 0xFFCCCCCC;
	private static final int GRAY_COLOR = 0xFF888888;
	private static final int BACKGROUND_RES_ID = R.drawable.wdt_search_view_background;
	private static final int ICON_SIZE_DP = 20;
	private static final int CLEAR_ICON_SIZE_DP = 20;
	private static final int TEXT_SIZE_SP = 20;
	
	private static final int MAX_QUERY_LENGTH = 100;
	
	private OnQueryTextListener queryListener;
	
	/**
	 * Interface implemented by object which is going to receive and process messages
	 * from various stages of editing and submission of query
	 */
	public interface OnQueryTextListener {
		/**
		 * Called when the user taps the Done button.
		 *     
		 * @param s - Current query string
		 *  
		 */
		void onQueryTextSubmit(String s);
		
		/**
		 * Called after each change of the query text.
		 *   
		 * @param s - Current query string
		 */
		void onQueryTextChange(String s);
	}
	
	/**
	 * Assigns listener for such messages that will be sent during editing query string
	 * 
	 * @param listener - Object which will process notifications
	 */
	public void setOnQueryTextListener(OnQueryTextListener listener) {
		queryListener = listener;
	}
	
	/**
	 * Removes the assigned query listener.
	 */
	public void recycleOnQueryTextListener() {
		queryListener = null;
	}
	
	public WDTSearchView(Context context) {
		super(context);
		setupView();
	}

	public WDTSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}
	
	public WDTSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
    private void setupView() {
		// setBackground exists only from API 16, and getDrawable with a theme only from API 21.
		if(Build.VERSION.SDK_INT < 16) {
			setBackgroundDrawable(ContextCompat.getDrawable(getContext(), BACKGROUND_RES_ID));
		} else if(Build.VERSION.SDK_INT >= 21) {
			setBackground(getResources().getDrawable(BACKGROUND_RES_ID, getContext().getTheme()));
		} else if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
			setBackground(ContextCompat.getDrawable(getContext(), BACKGROUND_RES_ID));
		}
		setSingleLine();
		setTextColor(BLACK_TEXT_COLOR);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE && queryListener != null) {
					queryListener.onQueryTextSubmit(v.getText().toString());
				}
				// Returning false leaves the default Done handling to the text view after the
				// listener runs.
				return false;
			}
		});
		Drawable clearIcon;
		if(Build.VERSION.SDK_INT >= 21) {
			clearIcon = getResources().getDrawable(R.drawable.pp_ic_tab_nothanks_unselected, getContext().getTheme());
		} else {
			clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.pp_ic_tab_nothanks_unselected);
		}
		if(clearIcon != null) {
			clearIcon.setColorFilter(LIGHT_GRAY_COLOR, PorterDuff.Mode.SRC_ATOP);
		}
		Drawable searchIcon;
		if(Build.VERSION.SDK_INT >= 21) {
			searchIcon = getResources().getDrawable(R.drawable.ic_header_search, getContext().getTheme());
		} else {
			searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_header_search);
		}
		if(searchIcon != null) {
			searchIcon.setColorFilter(GRAY_COLOR, PorterDuff.Mode.SRC_ATOP);
		}
		int sizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				ICON_SIZE_DP, getResources().getDisplayMetrics());
		int clearSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				CLEAR_ICON_SIZE_DP, getResources().getDisplayMetrics());
		// setCompoundDrawables draws with the drawables' own bounds, so both sizes must be set
		// first. 20 dp is converted to pixels for the screen density.
		searchIcon.setBounds(0, 0, sizePx, sizePx);
		clearIcon.setBounds(0, 0, clearSizePx, clearSizePx);
		setCompoundDrawables(searchIcon, null, null, null);
		final Drawable clearIconRef = clearIcon;
		final Drawable searchIconRef = searchIcon;
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Slot 2 is the right drawable. It is present only while the field holds text.
				if(getCompoundDrawables()[2] != null) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						// Only a release inside the rightmost strip, the icon width left of the
						// right padding, counts as a tap on the clear icon.
						if(event.getX() > getWidth() - getPaddingRight() - clearIconRef.getBounds().width()) {
							setText("");
						    setCompoundDrawables(searchIconRef, null, null, null);
						}
				    }
				}
				// Returning false keeps normal touch handling, such as cursor placement and the
				// keyboard.
				return false;
			}
		});
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the clear icon only while there is text. The listener is told the new text
				// on every change, including the clear.
				Drawable right = (getText().length() == 0 ? null : clearIconRef);
				setCompoundDrawables(searchIconRef, null, right, null);
				if(queryListener != null) {
					queryListener.onQueryTextChange(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Truncating calls setText, which fires onTextChanged again. The listener
				// therefore sees the over-long text first and then the cut one; pasting 120
				// characters reports 120, then 100. The second pass is within the limit, so it
				// stops there.
				if(s != null && s.length() > MAX_QUERY_LENGTH) {
					setText(s.subSequence(0, MAX_QUERY_LENGTH));
					// Keeps the cursor at the end of the shortened text.
					setSelection(MAX_QUERY_LENGTH);
				}
			}
		});
	}
}
