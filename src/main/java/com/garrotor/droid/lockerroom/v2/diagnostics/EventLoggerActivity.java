/*
 * Shows the app's event log file as a newest-first, filterable, paged list. ReadFileTask reads the
 * file backwards on a thread-pool executor while holding the logger's read lock. It keeps the
 * lines that pass the context and level filters and hands that page to onPostExecute, which
 * replaces logs and refreshes LogsAdapter and the title count. Paging works through a trailing
 * progress row: when LogsAdapter binds it, loadLogs starts a new task sized one page beyond what
 * is shown. Changing a filter or swiping down restarts from the newest line, and both filters
 * persist in SharedPreferences from onVDestroy to the next onVCreate.
 */
package com.garrotor.droid.lockerroom.v2.diagnostics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.common.ReversedLinesFileReader;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class EventLoggerActivity extends VerveFragmentActivity {

    /**
     * Both filters are stored under these keys in one private preferences file; a missing key
     * falls back to the localized default strings, which also mean no filter.
     */
    private static final String settingsPrefsName = "EventLoggerActivity.Settings";
    private static final String contextFilterKey = "EventLoggerActivity.ContextFilter";
    private static final String levelFilterKey = "EventLoggerActivity.LevelFilter";

    /**
     * Passed to showFilterDialog to pick which option list is shown and which field the chosen
     * item updates.
     */
    private final static int FILTER_CONTEXT = 0;
    private final static int FILTER_LEVEL = 1;

    private final static int PAGE_SIZE = 100;

    private EventLogger eventLogger;

    private String contextFilter;
    private String levelFilter;

    private String defaultContext;
    private String defaultLevel;

    private TextView titleView;
    private TextView contextView;
    private TextView levelView;

    private SwipeRefreshLayout swipeRefresh;
    private LogsAdapter logsAdapter;

    /**
     * Shared by the adapter and ReadFileTask; it is replaced wholesale in onPostExecute or cleared
     * when a filter changes, and its last element may be a progress row rather than a log entry.
     */
    private final ArrayList<LogInfo> logs = new ArrayList<>();

    /**
     * loadLogs cancels this before starting another task, so a superseded task never reaches
     * onPostExecute.
     */
    private ReadFileTask readTask;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.event_logger_activity);

        eventLogger = VerveApplication.getInstance().getEventLogger();

        defaultContext = getString(R.string.diagnostics_event_logs_context);
        defaultLevel = getString(R.string.diagnostics_event_logs_level);

        titleView = (TextView) findViewById(R.id.textLeft);
        titleView.setText(buildTitle());

        contextView = (TextView) findViewById(R.id.contextTextView);
        contextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(FILTER_CONTEXT);
            }
        });

        levelView = (TextView) findViewById(R.id.levelTextView);
        levelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(FILTER_LEVEL);
            }
        });

        CssImageButton buttonBack = (CssImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadLogs(true);
            }
        });

        logsAdapter = new LogsAdapter();
        RecyclerView logsRecycler = (RecyclerView) findViewById(R.id.logsRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EventLoggerActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        logsRecycler.setLayoutManager(linearLayoutManager);
        logsRecycler.setAdapter(logsAdapter);

        // Filters are restored before the first load so that load already applies them; the views
        // show the default string when no filter is set.
        contextFilter = loadContextFilter();
        updateContextView();

        levelFilter = loadLevelFilter();
        updateLevelView();

        // The first load is not a pull-down, but logs is empty here, so it reads the first page
        // just as a refresh would.
        swipeRefresh.setRefreshing(true);
        loadLogs(false);
    }

    /**
     * The count includes the progress row when one is present, so 99 entries plus the row show as
     * 100.
     */
    private synchronized String buildTitle() {
        return String.format(Locale.US, "%s (%d)",  getString(R.string.diagnostics_event_logs), logs.size());
    }

    private synchronized void loadLogs(boolean reload) {
        if (readTask != null) {
            // cancel(true) may interrupt the running read; AsyncTask then calls onCancelled
            // instead of onPostExecute, so only the newest task's page replaces logs.
            readTask.cancel(true);
        }
        readTask = new ReadFileTask(reload);
        readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();

        // Filters are written only here, so choices made in this session are stored once the
        // activity is destroyed.
        saveContextFilter();
        saveLevelFilter();

        if (readTask != null) {
            readTask.cancel(true);
        }
    }

    private int colorForCategory(String category) {
        int color;

        // A null category is mapped to an empty string because switching on a null String throws;
        // it and any unknown name fall through to the other color.
        switch (category == null ? "" : category) {
            case "Content":
                color = R.color.event_logger_content;
                break;
            case "Push":
                color = R.color.event_logger_push;
                break;
            case "Weather":
                color = R.color.event_logger_weather;
                break;
            case "Paywall":
                color = R.color.event_logger_paywall;
                break;
            case "Configuration":
                color = R.color.event_logger_configuration;
                break;
            case "Analytics":
                color = R.color.event_logger_analytics;
                break;
            case "Ads":
                color = R.color.event_logger_ada;
                break;
            default:
                color = R.color.event_logger_other;
                break;
        }

        return ContextCompat.getColor(this, color);
    }

    private String loadContextFilter() {
        SharedPreferences preferences = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
        return preferences.getString(contextFilterKey, defaultContext);
    }

    private void saveContextFilter() {
        SharedPreferences preferences = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
        preferences.edit().putString(contextFilterKey, contextFilter).apply();
    }

    private String loadLevelFilter() {
        SharedPreferences preferences = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
        return preferences.getString(levelFilterKey, defaultLevel);
    }

    private void saveLevelFilter() {
        SharedPreferences preferences = getSharedPreferences(settingsPrefsName, MODE_PRIVATE);
        preferences.edit().putString(levelFilterKey, levelFilter).apply();
    }

    /**
     * Warning and Error get their own icons; any other level, including null from an unparsed
     * line, keeps the default.
     */
    private String iconForLevel(String level) {
        String icon = "\uD83D\uDCAC";

        if ("Warning".equals(level)) {
            icon = "☝️";
        } else if ("Error".equals(level)) {
            icon = "‼️";
        }

        return icon;
    }

    /**
     * With no filter active all eight categories are offered. With one active, the current choice
     * is dropped and a no-filter entry is added, so filter Push gives seven categories plus no
     * filter. Choosing Other matches only rows whose category field is exactly Other.
     */
    private CharSequence[] contextOptions() {
        String[] defaultOptions = {"Content", "Push", "Weather", "Paywall", "Configuration", "Analytics", "Ads", "Other"};
        CharSequence[] options = defaultOptions;

        if (!defaultContext.equals(contextFilter)) {
            ArrayList<CharSequence> list = new ArrayList<>();

            for (String option : defaultOptions) {
                if (!contextFilter.equals(option)) {
                    list.add(option);
                }
            }

            list.add(getString(R.string.diagnostics_event_logs_no_filter));

            options = list.toArray(new CharSequence[list.size()]);
        }

        return options;
    }

    /**
     * Same scheme as contextOptions for the three levels: with filter Warning the list is Debug,
     * Error and no filter.
     */
    private CharSequence[] levelOptions() {
        String[] defaultOptions = {"Debug", "Warning", "Error"};
        CharSequence[] options = defaultOptions;

        if (!defaultLevel.equals(levelFilter)) {
            ArrayList<CharSequence> list = new ArrayList<>();

            for (String option : defaultOptions) {
                if (!levelFilter.equals(option)) {
                    list.add(option);
                }
            }

            list.add(getString(R.string.diagnostics_event_logs_no_filter));

            options = list.toArray(new CharSequence[list.size()]);
        }

        return options;
    }

    private void showFilterDialog(int filter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean isContext = (filter == FILTER_CONTEXT);

        final CharSequence[] options = (isContext ? contextOptions() : levelOptions());

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int itemSelected) {
                // The no-filter entry is recognized by its text and resets the field to the
                // default string, which matchesFilter treats as matching everything.
                boolean isDefault = getString(R.string.diagnostics_event_logs_no_filter).equals(options[itemSelected]);

                if (isContext) {
                    if (isDefault) {
                        contextFilter = defaultContext;
                    } else {
                        contextFilter = options[itemSelected].toString();
                    }

                    updateContextView();
                } else {
                    if (isDefault) {
                        levelFilter = defaultLevel;
                    } else {
                        levelFilter = options[itemSelected].toString();
                    }

                    updateLevelView();
                }

                swipeRefresh.setRefreshing(true);

                // Clearing before loadLogs makes the new task's shownCount zero, so it starts
                // again from the first page instead of using the size of the old, differently
                // filtered list.
                logs.clear();
                logsAdapter.notifyDataSetChanged();
                loadLogs(false);
            }
        }).setTitle(isContext ? R.string.diagnostics_event_logs_filter_context : R.string.diagnostics_event_logs_filter_level).show();
    }

    private void updateContextView() {
        contextView.setText(contextFilter);
    }

    private void updateLevelView() {
        levelView.setText(levelFilter);
    }

    /**
     * Plain row model; isProgress marks the placeholder row, whose text fields stay null.
     */
    private class LogInfo {
        String header;
        String category;
        String method;
        String description;
        String level;
        boolean isProgress;
    }

    private class ReadFileTask extends AsyncTask<Void, Void, Void> {

        private boolean pullDown;
        /**
         * Captured on the UI thread at construction, since logs may change while doInBackground
         * runs.
         */
        private final int shownCount;
        private final ArrayList<LogInfo> loaded = new ArrayList<>();

        public ReadFileTask(boolean pullDown) {
            this.pullDown = pullDown;
            this.shownCount = logs.size();
        }

        /**
         * Fields are split on semicolons: level, category, method and description come from
         * positions 1 to 4, and position 0 is prefixed with the level icon. A line without exactly
         * five fields is logged and returned with null fields, so matchesFilter lets it through
         * only when both filters are at their defaults.
         */
        private LogInfo parseLine(String line) {
            LogInfo logInfo = new LogInfo();

            String[] lineParsed = TextUtils.split(line, ";");

            if (lineParsed.length != 5) {
                Logger.logWarning("Invalid Log File");
            } else {
                logInfo.level = lineParsed[1];
                logInfo.header = String.format("%s %s", iconForLevel(logInfo.level), lineParsed[0]);
                logInfo.category = lineParsed[2];
                logInfo.method = lineParsed[3];
                logInfo.description = lineParsed[4];
            }

            return logInfo;
        }

        /**
         * A filter equal to its default string means no filter; otherwise the row's field must
         * equal it exactly.
         */
        private boolean matchesFilter(LogInfo logInfo) {
            return ((defaultContext.equals(contextFilter) || contextFilter.equals(logInfo.category)) &&
                    (defaultLevel.equals(levelFilter) || levelFilter.equals(logInfo.level)));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The lock is taken before try, so the unlock in finally always pairs with a
            // successful lock, including when opening the file throws.
            eventLogger.getFileLock().readLock().lock();

            ReversedLinesFileReader reader = null;

            try {
                reader = new ReversedLinesFileReader(eventLogger.getLogFile(), 4096, "UTF-8");

                int addedEventLogs = 0;
                boolean hasMore = false;

                // Reads newest lines first and loads one page more than currently shown
                int current = pullDown ? -1 : shownCount - 1;

                // The list is rebuilt from the newest line on every run and swapped into logs in
                // onPostExecute, so current is taken from the size seen when the task was created.

                String line;

                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        break;
                    }

                    LogInfo logInfo = parseLine(line);

                    if (matchesFilter(logInfo)) {
                        // current + PAGE_SIZE caps the page. A first load, refresh or filter
                        // change has current -1, so 99 matching rows are kept. After that, with
                        // 100 items shown, current is 99 and the cap is 198. Reaching the cap
                        // while another matching line remains sets hasMore and stops reading.
                        if (addedEventLogs >= current + PAGE_SIZE) {
                            hasMore = true;

                            break;
                        }

                        synchronized (logs) {
                            loaded.add(logInfo);
                        }

                        addedEventLogs++;
                    }
                }

                // The progress row is added only when a further matching line exists, so a fully
                // read file ends without it and paging stops.
                if (hasMore) {
                    LogInfo emptyEventLog = new LogInfo();
                    emptyEventLog.isProgress = true;

                    loaded.add(emptyEventLog);
                }
            } catch (Exception e) {
                Logger.logDebug(String.format("ReadFileTask - failed: %s", e.getMessage()));
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.logDebug("ReadFileTask - Cannot close file reader");
                    }
                }

                eventLogger.getFileLock().readLock().unlock();
            }

            return null;
        }

        /**
         * Runs on the UI thread and swaps the whole rebuilt list into logs rather than appending,
         * since each task reads again from the newest line.
         */
        @Override
        protected void onPostExecute(Void result) {
            swipeRefresh.setRefreshing(false);
            logs.clear();
            logs.addAll(loaded);
            logsAdapter.notifyDataSetChanged();

            titleView.setText(buildTitle());
        }
    }

    private class LogsAdapter extends RecyclerView.Adapter<LogViewHolder> {

        private static final int VIEW_TYPE_LOG = 0;
        private static final int VIEW_TYPE_PROGRESS = 1;

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = (viewType == VIEW_TYPE_LOG ? R.layout.event_log_item : R.layout.event_log_progress);
            return new LogViewHolder(LayoutInflater.from(EventLoggerActivity.this).inflate(layout, parent, false));
        }

        /**
         * Binding the progress row triggers paging: scrolling it into view starts a load of one
         * more page, and binding it again before that finishes cancels and restarts the read.
         */
        @Override
        public synchronized void onBindViewHolder(LogViewHolder holder, int position) {
            LogInfo eventLog = logs.get(position);

            if (!eventLog.isProgress) {
                holder.bind(eventLog);
            } else {
                loadLogs(false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Progress rows get the progress layout in onCreateViewHolder; all other rows get the
            // log item layout.
            LogInfo eventLog = logs.get(position);
            return (eventLog.isProgress ? VIEW_TYPE_PROGRESS : VIEW_TYPE_LOG);
        }

        @Override
        public synchronized int getItemCount() {
            return logs.size();
        }
    }

    class LogViewHolder extends RecyclerView.ViewHolder {

        private TextView timeView;
        private TextView methodView;
        private TextView categoryView;
        private TextView descriptionView;

        public LogViewHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.logTime);
            methodView = (TextView) itemView.findViewById(R.id.methodInfo);
            categoryView = (TextView) itemView.findViewById(R.id.category);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
        }

        /**
         * header carries the level icon and the first field; the category text is tinted by
         * colorForCategory.
         */
        void bind(LogInfo logInfo) {
            timeView.setText(logInfo.header);
            methodView.setText(logInfo.method);
            categoryView.setText(logInfo.category);
            categoryView.setTextColor(colorForCategory(logInfo.category));
            descriptionView.setText(logInfo.description);
        }
    }
}
