/*
 * A custom preference row that toggles one backup category for scheduled backups and stores the
 * choice as a bit set. The row's key picks the category, title and icon. onBindView reloads the
 * stored bits into the static selectedBits, reads this row's state from them and shows it. onClick
 * flips the state, updates the checkbox and calls setItemChecked, which adds or removes the
 * category's mask and writes the whole set back under schedule_backup_items. onCreateView supplies
 * the layout whose views onBindView looks up.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.util.AppPreferences;

public class BackupItemPreference extends Preference {
    /**
     * Shared by every row, so one row's update is written together with the other rows' bits. It
     * is refreshed from preferences on every bind.
     */
    private static int selectedBits = 0;
    private TextView titleView;
    private ImageView iconView;
    private CheckBox checkBox;
    /**
     * Mirrors this row's checkbox: it is set from the stored bits at bind time and flipped on
     * click.
     */
    private boolean checked;

    public BackupItemPreference(Context context) {
        super(context);
    }

    public BackupItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mask is added when checked and subtracted when unchecked, so each call must move the key
     * to the opposite of its stored state, which onClick's toggle provides. Example: with the
     * contact and calendar bits set, unchecking contacts subtracts the contact mask and leaves
     * only the calendar bit.
     */
    public void setItemChecked(String key, boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
        }
        if (key.equals("backup_contacts")) {
            if (checked) {
                selectedBits += DataType.contact.getMask();
            } else {
                selectedBits -= DataType.contact.getMask();
            }
        } else if (key.equals("backup_calendar")) {
            if (checked) {
                selectedBits += DataType.calendar.getMask();
            } else {
                selectedBits -= DataType.calendar.getMask();
            }
        } else if (key.equals("backup_callhistory")) {
            if (checked) {
                selectedBits += DataType.call_history.getMask();
            } else {
                selectedBits -= DataType.call_history.getMask();
            }
        } else if (key.equals("backup_texthistory")) {
            if (checked) {
                selectedBits += DataType.text_history.getMask();
            } else {
                selectedBits -= DataType.text_history.getMask();
            }
        } else if (key.equals("backup_photos")) {
            if (checked) {
                selectedBits += DataType.image.getMask();
            } else {
                selectedBits -= DataType.image.getMask();
            }
        } else if (key.equals("backup_music")) {
            if (checked) {
                selectedBits += DataType.audio.getMask();
            } else {
                selectedBits -= DataType.audio.getMask();
            }
        } else if (key.equals("backup_videos")) {
            if (checked) {
                selectedBits += DataType.video.getMask();
            } else {
                selectedBits -= DataType.video.getMask();
            }
        }
        // The full shared set is written on every call, even when the key matched none of the
        // seven branches.
        AppPreferences.putInt(getContext(), "schedule_backup_items", selectedBits);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Reloading here picks up whatever any other row stored before this row reads its own bit.
        selectedBits = AppPreferences.getScheduleBackupItems(getContext());
        checkBox = (CheckBox) view.findViewById(R.id.backup_items_checkbox);
        iconView = (ImageView) view.findViewById(R.id.backup_items_icon);
        titleView = (TextView) view.findViewById(R.id.backup_items_text);
        titleView.setText(getTitle());
        String key = getKey();
        // Each branch tests the stored bits with the category's matches and shows the
        // selected-state icon. A key outside this list leaves the checkbox and icon at their
        // layout defaults.
        if (key.equals("backup_contacts")) {
            checked = DataType.contact.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_contacts_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_calendar")) {
            checked = DataType.calendar.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_calendar_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_callhistory")) {
            checked = DataType.call_history.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_callhis_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_texthistory")) {
            checked = DataType.text_history.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_smshis_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_photos")) {
            checked = DataType.image.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_photo_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_music")) {
            checked = DataType.audio.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_music_selected);
            checkBox.setChecked(checked);
        } else if (key.equals("backup_videos")) {
            checked = DataType.video.matches(selectedBits);
            iconView.setImageResource(R.drawable.ic_video_selected);
            checkBox.setChecked(checked);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Flipping first gives the checkbox and the stored bits the same new value. checkBox must
        // already have been set by onBindView.
        checked = !checked;
        checkBox.setChecked(checked);
        setItemChecked(getKey(), checked);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // attachToRoot is false, leaving the caller to add the returned view to the parent.
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_backup_items, parent, false);
    }
}
