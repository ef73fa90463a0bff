package com.garrotor.droid.lockerroom.pushnotifications.richpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenu;
import com.garrotor.droid.lockerroom.common.VerveOptionsMenuListener;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Urban Airship rich push inbox: the messages newest first, a tap opens one and marks it read, and
 * the options menu selects or deletes messages.
 */
public class RichPushInboxActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    private static final String EXTRA_MESSAGE_ID = "RichPushInboxActivity.MessageId";

    /**
     * Menu item ids are these ordinals.
     */
    private enum OptionItems {
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_DELETE
    }

    private MessagesAdapter adapter;
    private VerveOptionsMenu optionsMenu;

    /**
     * @param messageId the message to open at once, or null for the list only
     */
    public static Intent createIntent(Context context, String messageId) {
        Intent intent = new Intent(context, RichPushInboxActivity.class);
        if (!TextUtils.isEmpty(messageId)) {
            intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        }
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.rich_push_inbox_activity);

        ListView listView = (ListView) findViewById(R.id.messagesList);
        adapter = new MessagesAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMessage(((RichPushMessage) adapter.getItem(position)).getMessageId());
            }
        });

        ((TextView) findViewById(R.id.textLeft)).setText(getString(R.string.rich_push_inbox));
        ((CssImageButton) findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_delete), OptionItems.ITEM_DELETE.ordinal());

        findViewById(R.id.menuImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.showOptionsMenu(!optionsMenu.isOptionsMenuVisible());
                updateMenu();
            }
        });

        // Opened once, not again when the activity is recreated.
        String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
        if (savedInstanceState == null && messageId != null) {
            openMessage(messageId);
        }
    }

    @Override
    protected void onVResume(boolean afterFullscreenAd) {
        super.onVResume(afterFullscreenAd);
        adapter.refreshItems();
    }

    @Override
    public void onItemClicked(int id) {
        if (id == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll(true);
        } else if (id == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.selectAll(false);
        } else if (id == OptionItems.ITEM_DELETE.ordinal()) {
            UAirship.shared().getInbox().deleteMessages(adapter.selectedIds);
            adapter.refreshItems();
        }
    }

    private void updateMenu() {
        int selectedCount = adapter.selectedIds.size();
        optionsMenu.updateMenuItemText(String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), selectedCount),
                OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), adapter.getCount() == selectedCount ? View.GONE : View.VISIBLE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void openMessage(String messageId) {
        RichPushMessage message = UAirship.shared().getInbox().getMessage(messageId);
        if (message == null) {
            return;
        }
        UAirship.shared().getInbox().markMessagesRead(Collections.singleton(messageId));
        adapter.refreshItems();
        new AlertDialog.Builder(this)
                .setTitle(DateFormat.getDateFormat(this).format(message.getSentDate()))
                .setMessage(message.getTitle())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private class MessagesAdapter extends BaseAdapter {

        private List<RichPushMessage> messages = new ArrayList<>();
        private final Set<String> selectedIds = new HashSet<>();

        void refreshItems() {
            messages = UAirship.shared().getInbox().getMessages();
            // Deleted messages leave the selection.
            Set<String> ids = new HashSet<>();
            for (RichPushMessage message : messages) {
                ids.add(message.getMessageId());
            }
            selectedIds.retainAll(ids);
            notifyDataSetChanged();
        }

        void selectAll(boolean select) {
            selectedIds.clear();
            if (select) {
                for (RichPushMessage message : messages) {
                    selectedIds.add(message.getMessageId());
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rich_push_inbox_item, parent, false);
            }
            final RichPushMessage message = messages.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.messageTitle);
            title.setText(message.getTitle());
            // Unread messages stand out in bold.
            title.setTypeface(null, message.isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
            ((TextView) convertView.findViewById(R.id.messageDate)).setText(DateFormat.getDateFormat(parent.getContext()).format(message.getSentDate()));
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedIds.contains(message.getMessageId()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedIds.add(message.getMessageId());
                    } else {
                        selectedIds.remove(message.getMessageId());
                    }
                }
            });
            return convertView;
        }
    }
}
