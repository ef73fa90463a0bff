/*
 * Shows a row of radio buttons for the daily, hourly and radar weather tabs, keeps the chosen tab
 * as one of the WDTUtils.SelectedTab strings and reports each change to an optional listener. Each
 * constructor reads the layout size flag before inflating, because initView picks the small or
 * regular button layout from it. Both user taps and setSelectedTab go through the RadioGroup
 * change listener, which updates selectedTab and then forwards the tab to eventListener if one is
 * set.
 */
package com.garrotor.droid.lockerroom.v2.wdt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.garrotor.droid.lockerroom.R;

public class WDTTabControl extends LinearLayout {

    /**
     * Receives the tab string when the checked button changes to one of the three tab buttons,
     * whether by a tap or through setSelectedTab.
     */
    public interface WDTTabControlEvents {
        void onTabEvent(@WDTUtils.SelectedTab String selectedTab);
    }

    private static final boolean DEBUG_ENABLED = false;

    private WDTTabControlEvents eventListener;

    private RadioGroup radioGroup;
    /**
     * Starts as radar whatever button the inflated layout checks; it changes only through
     * setSelectedTab or the change listener.
     */
    private String selectedTab = WDTUtils.SelectedTab.RADAR;
    /**
     * Set by readAttributes before inflation; besides picking the layout, it makes a radar request
     * in setSelectedTab select daily.
     */
    private boolean useSmallLayout;

    public WDTTabControl(Context context) {
        super(context);
        readAttributes(null);
        initView(context);
    }

    public WDTTabControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initView(context);
    }

    public WDTTabControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        initView(context);
    }

    private void initView(Context context) {
        if (useSmallLayout) {
            inflate(context, R.layout.wdt_control_tab_buttons_small, this);
        } else {
            inflate(context, R.layout.wdt_control_tab_buttons, this);
        }

        // Both layouts must hold a RadioGroup with this id; the change listener and setSelectedTab
        // rely on the daily, hourly and radar button ids inside it.
        radioGroup = (RadioGroup) findViewById(R.id.radioGroupWDTControl);
        setupRadioListener();
    }

    private void readAttributes(AttributeSet attrs){
        // Without attributes, as with the code-only constructor, the regular layout is used.
        if(attrs == null){
            useSmallLayout = false;
        }else{
            TypedArray a = null;
            try{
                a = getContext().obtainStyledAttributes(attrs, R.styleable.WDTTabControl);
                // Index 0 is the first attribute of the WDTTabControl styleable; when it is not
                // set in XML the default false keeps the regular layout.
                useSmallLayout = a.getBoolean(0, false);
            }finally{
                if(a != null) {
                    // A TypedArray must be recycled after use; the finally block does it even if
                    // reading throws.
                    a.recycle();
                }
            }
        }
    }

    public void setEventListener(WDTTabControlEvents event) {
        this.eventListener = event;
    }

    /**
     * Later tab changes still update selectedTab but notify nobody.
     */
    public void recycleEventListener() {
        this.eventListener = null;
    }

    @WDTUtils.SelectedTab
    public String getSelectedTab() {
        return this.selectedTab;
    }

    public void setSelectedTab(@WDTUtils.SelectedTab String selectedTab) {
        // An unknown string matches no case and leaves both the field and the buttons unchanged; a
        // null string throws NullPointerException from the string switch.
        switch (selectedTab) {
            case WDTUtils.SelectedTab.DAILY:
                this.selectedTab = selectedTab;
                // check fires the change listener when the checked button actually changes, so
                // eventListener also hears about this tab.
                radioGroup.check(R.id.radioButtonDaily);
                break;
            case WDTUtils.SelectedTab.HOURLY:
                this.selectedTab = selectedTab;
                radioGroup.check(R.id.radioButtonHourly);
                break;
            case WDTUtils.SelectedTab.RADAR:
                //with the small layout, daily is selected instead of radar
                if(!useSmallLayout) {
                    this.selectedTab = selectedTab;
                    radioGroup.check(R.id.radioButtonRadar);
                }
                else {
                    this.selectedTab = WDTUtils.SelectedTab.DAILY;
                    radioGroup.check(R.id.radioButtonDaily);
                }
                break;
        }
        setupRadioListener();
    }

    private void setupRadioListener() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the three tab buttons are ignored; the field is set before the
                // listener runs, so getSelectedTab already returns the new tab inside the
                // callback.
                switch (checkedId) {
                    case R.id.radioButtonDaily:
                        selectedTab = WDTUtils.SelectedTab.DAILY;
                        if(eventListener!=null)
                            eventListener.onTabEvent(WDTUtils.SelectedTab.DAILY);
                        break;
                    case R.id.radioButtonHourly:
                        selectedTab = WDTUtils.SelectedTab.HOURLY;
                        if(eventListener!=null)
                            eventListener.onTabEvent(WDTUtils.SelectedTab.HOURLY);
                        break;
                    case R.id.radioButtonRadar:
                        selectedTab = WDTUtils.SelectedTab.RADAR;
                        if(eventListener!=null)
                            eventListener.onTabEvent(WDTUtils.SelectedTab.RADAR);
                        break;
                }
            }
        });
    }

}
