/*
 * Shows a weather forecast as a scrolling list, either of day rows alone or of hour rows with a
 * day row inserted before the first hour of each later day, optionally under a pinned header that
 * shows the day being scrolled through. setAdapter must come first and fixes header mode and the
 * UTC offset. setDailyItems or setHourlyItems then let the inner adapter build one mixed row list
 * plus a map from row position to day. With the header on, each change of the first visible row
 * runs a serial background lookup, whose day is bound into the header on the main thread.
 */
package com.garrotor.droid.lockerroom.v2.wdt;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.AnimationHelper;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataHourly;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WDTHeaderListView extends LinearLayout {

    private static final String SEPARATOR = " ";
    private static final String FULL_DAY_PATTERN = "EEEE";
    private static final String SHORT_DAY_PATTERN = "EEE";
    private static final String DATE_PATTERN = "MM/dd/yyyy";
    /**
     * Day-name formatters use a fixed English locale, so names do not follow the device language;
     * the full name is used without header, the short one in header mode.
     */
    private SimpleDateFormat fullDayFormat = new SimpleDateFormat(FULL_DAY_PATTERN, Locale.ENGLISH);
    private SimpleDateFormat shortDayFormat = new SimpleDateFormat(SHORT_DAY_PATTERN, Locale.ENGLISH);
    private static final String GMT_ZONE_ID = "gmt";
    /**
     * ONE_HOUR_MILLIS (3,600,000) turns the hour-based utcOffset into milliseconds, while
     * ONE_MINUTE_MILLIS is the slack allowed when matching an hour to the start of a day.
     */
    private static final long ONE_MINUTE_MILLIS = 60 * 1000;
    private static final long ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;

    /**
     * Offset of the forecast location from UTC in hours, possibly fractional; set by setAdapter
     * and used only to turn day dates into instants.
     */
    private double utcOffset = 0;
    /**
     * Besides showing the header, this selects the compact day layout and short day names, and is
     * required for hourly and daily lists to be merged.
     */
    private boolean headerEnabled = false;
    private EventLogger eventLogger;
    private RecyclerView recyclerView;
    private DailyItem header;
    private HeaderListViewAdapter adapter;
    private int unitsMode;

    public WDTHeaderListView(Context context) {
        super(context);
        initView();
    }

    public WDTHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WDTHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        eventLogger = VerveApplication.getInstance().getEventLogger();
        unitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_header_listview_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // The header reuses the DailyItem holder so setDailyData can fill it exactly like a day
        // row; it stays hidden until setAdapter enables header mode.
        header = new DailyItem(view.findViewById(R.id.rootView));
        header.itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.appv2_wdt_translucent_white));
        header.itemView.setVisibility(View.GONE);
        addView(view, new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Requires setAdapter to have run, since the adapter is taken from the RecyclerView; null
     * hourly data makes the adapter show day rows only.
     */
    public void setDailyItems(List<WDTWeatherDataDaily> dailyItems) {
        ((HeaderListViewAdapter)recyclerView.getAdapter()).setItems(null, dailyItems);
    }

    /**
     * Hours are merged with days only when header mode is on and dailyItems is not null; see
     * setItems.
     */
    public void setHourlyItems(List<WDTWeatherDataHourly> hourlyItems, List<WDTWeatherDataDaily> dailyItems) {
        ((HeaderListViewAdapter)recyclerView.getAdapter()).setItems(hourlyItems, dailyItems);
    }

    /**
     * Rebinds only when the units setting differs from the cached unitsMode.
     */
    public void refreshDegreesMode() {
        int newUnitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        if(newUnitsMode != unitsMode) {
            unitsMode = newUnitsMode;
            recyclerView.getAdapter().notifyDataSetChanged();
            if(headerEnabled && adapter.dailyByIndex != null) {
                // The header is not an adapter row, so it is rebound separately with the day at
                // lookupPosition, or the first day (key 0) while no lookup has happened yet.
                adapter.setDailyData(header, adapter.dailyByIndex.get(adapter.lookupPosition == -1 ? 0 : adapter.lookupPosition));
            }
        }
    }

    /** should be called before setDailyItems and setHourlyItems. */
    public void setAdapter(boolean isHeaderEnabled, double utc_offset) {
        headerEnabled = isHeaderEnabled;
        adapter = new HeaderListViewAdapter();
        this.utcOffset = utc_offset;
        recyclerView.setAdapter(adapter);

        if (isHeaderEnabled) {
            header.itemView.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Starts at -100 so the first scroll event always differs and triggers a lookup.
                int lastPosition = -100;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstVisibleItemPosition();
                    if(lastPosition != position) {
                        // Scrolling down looks up the row just above the first visible one, so a
                        // day row must leave the top before the header switches: with rows h22,
                        // h23, day1 at 2, h24, a top row of 2 looks up 1 and keeps day 0, while a
                        // top row of 3 looks up 2 and shows day1.
                        if (lastPosition < position) {
                            adapter.execute(position - 1, header, false);
                        } else {
                            // Scrolling up looks up the first visible row itself, so the header
                            // returns to the earlier day once the row above that day's row reaches
                            // the top.
                            adapter.execute(position, header, true);
                        }
                        lastPosition = position;
                    }
                }
            });
        } else {
            header.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the epoch millis of the date's midnight at the location's offset; for utcOffset -5.5
     * the raw offset is -19,800,000 ms, so that midnight is 05:30 UTC. An unparseable date yields
     * 0.
     */
    private long parseDateToMillis(String date) {
        long millis = 0;
        try {
			/* offset to add miliseconds */
            TimeZone serverTimeZone = TimeZone.getTimeZone(GMT_ZONE_ID);
            serverTimeZone.setRawOffset((int) (utcOffset * ONE_HOUR_MILLIS));
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
            sdf.setTimeZone(serverTimeZone);
            millis = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            millis = 0;
        }
        return millis;
    }

    /**
     * Each row is either a day or an hour object, and its view type follows the object's class; in
     * header mode the adapter also tracks which positions hold days, so a scroll position can be
     * resolved to a day.
     */
    private class HeaderListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

        private static final int VIEW_TYPE_HOURLY = 1;
        private static final int VIEW_TYPE_DAILY = 0;
        private static final int UNKNOWN_VIEW_TYPE = -1;
        /**
         * dailyByIndex maps each day's row position to its data, and dailyIndices holds the same
         * positions in ascending order.
         */
        List<Object> items;
        HashMap<Integer, WDTWeatherDataDaily> dailyByIndex;
        List<Integer> dailyIndices;
        /**
         * lookupPosition is the row of the day last handed to the header, -1 before any lookup;
         * expandedPosition and expandedIcon track the single day row with an enlarged icon, -1 and
         * null when none.
         */
        private int lookupPosition = -1;
        private int expandedPosition = -1;
        private ImageView expandedIcon = null;

        public HeaderListViewAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_DAILY:
                    // Inside the hourly list day rows use a compact layout; the plain daily list
                    // uses the full one.
                    view = headerEnabled ? LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.wdt_forecast_day_in_hour, parent, false)
                            : LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.wdt_forecast_day, parent, false);
                    viewHolder = new DailyItem(view);
                    break;
                case VIEW_TYPE_HOURLY:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.wdt_forecast_hour, parent, false);
                    viewHolder = new HourlyItem(view);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            switch (viewHolder.getItemViewType()) {
                case VIEW_TYPE_DAILY:
                    WDTWeatherDataDaily day = (WDTWeatherDataDaily) items.get(index);
                    setDailyData((DailyItem) viewHolder, day);
                    break;
                case VIEW_TYPE_HOURLY:
                    WDTWeatherDataHourly hour = (WDTWeatherDataHourly) items.get(index);
                    setHourlyData((HourlyItem) viewHolder, hour);
                    break;
                default:
                    break;
            }
        }

        /**
         * Rebuilds all rows and rebinds. With null hourlyList the rows are exactly dailyList;
         * otherwise hours are walked in order and each later day is inserted just before the first
         * hour at or after its start. Example: days starting at T and T+24h, hours T+22h to T+25h:
         * day 0 is keyed at 0 and put in the header, rows become h22, h23, day1, h24, h25, and
         * dailyIndices is [0, 2]. Days later than every hour are appended at the end.
         */
        public void setItems(List<WDTWeatherDataHourly> hourlyList, List<WDTWeatherDataDaily> dailyList) {
            dailyIndices = new ArrayList<Integer>();
            items = new ArrayList<Object>();
            dailyByIndex = null;
            if (hourlyList == null) {
                items.addAll(dailyList);
            } else  if (headerEnabled && dailyList != null){
                //merge dailyList and hourlyList
                dailyByIndex = new HashMap<Integer, WDTWeatherDataDaily>();
                int idx = 0;
                int dSize = dailyList.size();
                for(int i = 0; i < hourlyList.size(); ) {
                    if(idx < dSize) {
                        String date = dailyList.get(idx).getSummary_date();
                        // Reparsed on each hour while waiting for the same day, since idx only
                        // advances on a match.
                        long timestamp = parseDateToMillis(date);
                        // An hour belongs to the day if it is later than one minute before the
                        // day's midnight; 1000L makes the product a long.
                        if(timestamp - ONE_MINUTE_MILLIS < hourlyList.get(i).getEpochUTC() * 1000L) {
                            // The first matched day gets no row of its own: it is keyed at 0 and
                            // bound straight into the header, so the list opens under its name.
                            if(idx == 0) {
                                dailyByIndex.put(0, dailyList.get(0));
                                setDailyData(header, dailyList.get(0));
                                dailyIndices.add(0);
                                items.add(hourlyList.get(i));
                            } else {
                                items.add(dailyList.get(idx));
                                dailyByIndex.put(items.size() - 1, dailyList.get(idx));
                                dailyIndices.add(items.size() - 1);
                                items.add(hourlyList.get(i));
                            }
                            idx++;
                            i++;
                        } else {
                            items.add(hourlyList.get(i++));
                        }
                    } else {
                        items.add(hourlyList.get(i++));
                    }
                }
                // Days with no hour at or after their start, such as those after the last hour,
                // are appended as rows and registered in the map.
                for (int j = idx; j < dailyList.size(); j++) {
                    items.add(dailyList.get(j));
                    dailyByIndex.put(items.size() - 1, dailyList.get(j));
                    dailyIndices.add(items.size() - 1);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Resolves a position that is not itself a day row to the day whose section contains it.
         * Going down it picks the last day index below topPosition; going up it scans from the end
         * for the gap holding topPosition. With dailyIndices [0, 5, 12], position 7 gives 5 both
         * ways, and going up from 3 gives 0. Returns -1 when no gap matches, for example going up
         * past the last day row.
         */
        private synchronized int findDailyIndex(int topPosition, boolean up) {
            if(!up) {
                for (int i = 0; i < dailyIndices.size(); i++) {
                    if (i == dailyIndices.size() - 1) {
                        if (topPosition > dailyIndices.get(i)) {
                            return dailyIndices.get(i);
                        }
                    } else if (topPosition > dailyIndices.get(i) && topPosition < dailyIndices.get(i + 1)) {
                        return dailyIndices.get(i);
                    }
                }
            } else {
                for(int i = dailyIndices.size() - 1; i > 0; i--) {
                    if(i == 1) {
                        if(topPosition < dailyIndices.get(1)) {
                            return dailyIndices.get(0);
                        }
                    } else if(topPosition < dailyIndices.get(i) && topPosition > dailyIndices.get(i - 1)) {
                        return dailyIndices.get(i - 1);
                    }
                }
            }
            return -1;
        }

        @Override
        public int getItemViewType(int index) {
            if (items.get(index) instanceof WDTWeatherDataDaily) {
                return VIEW_TYPE_DAILY;
            } else if (items.get(index) instanceof WDTWeatherDataHourly){
                return VIEW_TYPE_HOURLY;
            }
            return UNKNOWN_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            // items is null until setItems runs, so a freshly attached adapter shows nothing.
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        // this method should be called in different thread
        public synchronized WDTWeatherDataDaily getLookupItem(int topPosition, boolean up) {
            if(dailyByIndex == null || dailyIndices == null) {
                return null;
            }
            int position = -1;
            // A top row that is itself a day row resolves directly unless it is the day already
            // shown.
            if(lookupPosition != topPosition && dailyByIndex.containsKey(topPosition)) {
                lookupPosition = topPosition;
                return dailyByIndex.get(lookupPosition);
            }
            // lookupPosition remembers the last day shown, so repeated scroll events within the
            // same section return null. It is synchronized because it is called from background
            // threads.
            if ((position = findDailyIndex(topPosition, up)) != lookupPosition) {
                lookupPosition = position;
                // When findDailyIndex returns -1 this stores -1 and returns null, since -1 is
                // never a key, so the header keeps its current day.
                return dailyByIndex.get(lookupPosition);
            }
            return null;
        }

        /**
         * Each scroll change starts its own task. Tasks run one at a time, so results are applied
         * in the order the scroll changes happened.
         */
        public void execute(int pos, DailyItem header, boolean up) {
            new AdapterTask(pos, header, up).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        /**
         * doInBackground runs on a worker thread and onPostExecute on the main thread, where the
         * header views may be changed.
         */
        public class AdapterTask extends AsyncTask<Void, Void, WDTWeatherDataDaily> {

            /**
             * A weak reference does not keep the header holder reachable; if it has been
             * collected, the result is dropped.
             */
            private WeakReference<DailyItem> holderRef;
            private int position;
            private boolean up;

            public AdapterTask(int position, DailyItem holder, boolean up) {
                this.position = position;
                this.up = up;
                holderRef = new WeakReference<DailyItem>(holder);
            }

            @Override
            protected WDTWeatherDataDaily doInBackground(Void... params) {
                return getLookupItem(position, up);
            }

            protected void onPostExecute(WDTWeatherDataDaily item) {
                if(holderRef != null && holderRef.get() != null) {
                    setDailyData(holderRef.get(), item);
                }
            };
        }

        /**
         * Serves both list rows and the header, synchronized on the adapter like getLookupItem;
         * each field is set only when present, so an absent value leaves the holder's previous
         * text or image in place.
         */
        public synchronized void setDailyData(DailyItem holder, WDTWeatherDataDaily item) {
            if(item == null) return;
            if(getContext() != null) {
                if(!WDTWeatherData.isEmpty(item.getSummary_date())) {
                    holder.placeTimeView.setText(formatDailyDate(item.getSummary_date()));
                }
                if(!WDTWeatherData.isEmpty(item.getPop())) {
                    StringBuilder sb = new StringBuilder(String.valueOf(item.getPop()))
                            .append(getResources().getString(R.string.wdt_percent));
                    holder.humidityView.setText(sb.toString());
                }
                if(!WDTWeatherData.isEmpty(item.getMax_temp())) {
                    holder.tempHighView.setText(WDTUnitConvertBuilder.
                            toDegrees(getContext(), item.getMax_temp(), unitsMode));
                }
                if(!WDTWeatherData.isEmpty(item.getMin_temp())) {
                    holder.tempLowView.setText(WDTUnitConvertBuilder.
                            toDegrees(getContext(), item.getMin_temp(), unitsMode));
                }
                if (!WDTWeatherData.isEmpty(item.getIcon_code())) {
                    try {
                        // The icon code arrives as a string; a non-numeric code leaves the
                        // previous icon and only prints the stack trace.
                        int icon_code = Integer.parseInt(item.getIcon_code());
                        holder.iconView.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(icon_code, getContext()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // In header mode day rows get the header's translucent background; otherwise a tap on
            // the row toggles its icon's enlargement.
            if(headerEnabled) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.appv2_wdt_translucent_white));
            } else {
                // Captured at bind time; each bind replaces the listener with one carrying the
                // holder's new position.
                final int adapterPosition = holder.getAdapterPosition();
                holder.itemView.findViewById(R.id.rootView).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only one icon is enlarged at a time: tapping the enlarged row shrinks
                        // it, tapping with none enlarged enlarges this one, and tapping another
                        // row moves the enlargement; taps on rows 2, 4, 4 leave none enlarged.
                        if (expandedPosition == adapterPosition) {
                            AnimationHelper.applyShrinkAnimation(holder.iconView);
                            expandedPosition = -1;
                            expandedIcon = null;
                        } else if (expandedPosition == -1) {
                            AnimationHelper.applyEnlargeAnimation(holder.iconView);
                            expandedPosition = adapterPosition;
                            expandedIcon = holder.iconView;
                        } else {
                            AnimationHelper.applyShrinkAnimation(expandedIcon);
                            AnimationHelper.applyEnlargeAnimation(holder.iconView);
                            expandedPosition = adapterPosition;
                            expandedIcon = holder.iconView;
                        }
                    }
                });
            }
        }


        public void setHourlyData(HourlyItem holder, WDTWeatherDataHourly item) {
            if(item == null) return;
            if(!WDTWeatherData.isEmpty(item.getShorttime())) {
                holder.placeTimeView.setText(item.getShorttime());
            }
            // Wind needs both direction and speed, and reads as the upper-cased direction, a
            // space, then the speed converted for unitsMode.
            if(!WDTWeatherData.isEmpty(item.getWnd_dir()) && !WDTWeatherData.isEmpty(item.getWnd_spd())) {
                StringBuilder sb = new StringBuilder(item.getWnd_dir().toUpperCase())
                        .append(SEPARATOR)
                        .append(WDTUnitConvertBuilder.toSpeed(
                                getContext(), item.getWnd_spd(), unitsMode));
                holder.windView.setText(sb.toString());
            }
            if(!WDTWeatherData.isEmpty(item.getTemp())) {
                holder.tempView.setText(WDTUnitConvertBuilder.
                        toDegrees(getContext(), item.getTemp(), unitsMode));
            }
            if (!WDTWeatherData.isEmpty(item.getIcon_code())) {
                try {
                    int icon_code = Integer.parseInt(item.getIcon_code());
                    holder.iconView.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(icon_code, getContext()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Yields the today string when the date is the device's current day, else a short English
         * day name in header mode or the full name otherwise. Parsing here uses the device time
         * zone, unlike parseDateToMillis; on failure a debug event is logged and an empty string
         * is returned.
         */
        private String formatDailyDate(String date) {
            SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
            String formattedDate = "";
            try {
                Date convertedDate = df.parse(date);
                if (DateUtils.isToday(convertedDate.getTime())) {
                    formattedDate = getContext().getString(R.string.today);
                } else if(headerEnabled){
                    formattedDate = shortDayFormat.format(convertedDate);
                } else {
                    formattedDate = fullDayFormat.format(convertedDate);
                }
            } catch (ParseException e) {
                eventLogger.logDebugWeather("WDTForecastListFragment-formatDailyForecastDate", "Cannot format date!");
            }
            return formattedDate;
        }
    }

    private class HourlyItem extends RecyclerView.ViewHolder {
        TextView placeTimeView;
        TextView windView;
        TextView tempView;
        ImageView iconView;

        public HourlyItem(View itemView) {
            super(itemView);
            placeTimeView = (TextView)itemView.findViewById(R.id.textViewWDTPlaceTime);
            windView = (TextView)itemView.findViewById(R.id.textViewWDTWind);
            tempView = (TextView)itemView.findViewById(R.id.textViewWDTTemp);
            iconView = (ImageView)itemView.findViewById(R.id.imageViewWDTIcon);
        }
    }

    /**
     * Holder for day rows and for the pinned header; setDailyData puts the pop value into
     * humidityView.
     */
    private class DailyItem extends RecyclerView.ViewHolder {
        TextView placeTimeView;
        TextView humidityView;
        TextView tempHighView;
        TextView tempLowView;
        ImageView iconView;

        public DailyItem(View itemView) {
            super(itemView);
            placeTimeView = (TextView)itemView.findViewById(R.id.textViewWDTPlaceTime);
            humidityView = (TextView)itemView.findViewById(R.id.textViewWDTHumidity);
            tempHighView = (TextView)itemView.findViewById(R.id.textViewWDTTempHi);
            tempLowView = (TextView)itemView.findViewById(R.id.textViewWDTTempLo);
            iconView = (ImageView)itemView.findViewById(R.id.imageViewWDTIcon);
        }
    }

}
