/*
 * Binds each RunInfo in a list to a row that shows a progress animation, a status icon, an item
 * icon, a name and a success/total count. Each row is inflated once, and its child views are
 * cached in a ProgressViewHolder stored as the view's tag, so recycled rows skip the lookups. The
 * mode given at construction picks which frame animation backs the progress image. getView then
 * sets visibility, colour and count text from the item's state, checked in this order: done,
 * retrying, running, failed, otherwise idle.
 */
package com.lanvovex.privatebackup.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovex.privatebackup.R;

import java.util.List;

public class BackupProgressAdapter extends ArrayAdapter<RunInfo> {

    private LayoutInflater inflater;
    private Context context;

    /**
     * A value of 0 selects the backup animation and 1 the restore animation; any other value sets
     * no background on the progress image.
     */
    private final int mode;

    public BackupProgressAdapter(Context context, int mode, List<RunInfo> data) {
        super(context, 0, data);
        this.context = context;
        this.mode = mode;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returning false for every position makes each row non-selectable, so the list only displays
     * progress.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Must agree with isEnabled: returning true here would tell the list that every row is
     * enabled, although isEnabled refuses each one.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgressViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so the animation background is
        // assigned only here, once per inflated row, and never again when the row is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backuping_list_item, null);
            viewHolder = new ProgressViewHolder();
            // backup/restore progress
            viewHolder.progressImage = (ImageView) convertView.findViewById(R.id.progress);
            if (mode == 0)
                viewHolder.progressImage.setBackgroundResource(R.anim.backuping_anim);

            else if (1 == mode)
                viewHolder.progressImage.setBackgroundResource(R.anim.restoring_anim);
            // status icon
            viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.status);
            // item icon
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.icon_item);
            // item name
            viewHolder.itemText = (TextView) convertView.findViewById(R.id.item);
            // item count
            viewHolder.countText = (TextView) convertView.findViewById(R.id.count);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProgressViewHolder) convertView.getTag();
        }

        RunInfo item = null;
        // If getItem throws, for example for a position past the end of the list, the method
        // returns null instead of a row.
        try {
            item = getItem(position);

        } catch (Exception e1) {
            return null;
        }

        viewHolder.itemText.setText(item.getName());

        // Branch order sets precedence: a done item is drawn as done even if it is also retrying
        // or running.
        if (item.isDone()) {
            ((AnimationDrawable) viewHolder.progressImage.getBackground()).stop();
            // The animation is stopped before it is hidden, because a recycled row may still be
            // running frames started when it last showed a running item.
            viewHolder.progressImage.setVisibility(View.GONE);
            viewHolder.statusImage.setVisibility(View.VISIBLE);
            // Succeeded done items show a check mark. Others show the error icon, yellow text,
            // and the success/total count.
            if (item.isSucceeded()) {
                viewHolder.countText.setVisibility(View.INVISIBLE);
                viewHolder.statusImage.setImageResource(R.drawable.icon_check);
                viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.textview_text_color));
            } else {
                // The format string takes the success count, then the total count; with 3 of 5
                // items saved the arguments are 3 and 5. The result is parsed as HTML, so markup
                // in the resource styles the count.
                String summary = String.format(context.getString(R.string.backup_item_count_text), item.getSuccessCount(), item.getTotalCount());
                viewHolder.countText.setText(Html.fromHtml(summary));
                viewHolder.countText.setVisibility(View.VISIBLE);
                viewHolder.statusImage.setImageResource(R.drawable.icon_error);
                viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.yellow));
            }
        } else if (item.isRetrying()) {
            // Retrying items show the count and the error icon in yellow, with no animation.
            viewHolder.countText.setVisibility(View.VISIBLE);
            String summary = String.format(context.getString(R.string.backup_item_count_text), item.getSuccessCount(), item.getTotalCount());
            viewHolder.countText.setText(Html.fromHtml(summary));
            // Unlike the done branch, this one only hides the animation and does not stop it.
            viewHolder.progressImage.setVisibility(View.GONE);
            viewHolder.statusImage.setVisibility(View.VISIBLE);
            viewHolder.statusImage.setImageResource(R.drawable.icon_error);
            viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.yellow));
        } else if (item.isRunning()) {
            // Running items hide the status icon and show the animation and the live count in the
            // normal text colour.
            viewHolder.statusImage.setVisibility(View.GONE);
            viewHolder.countText.setVisibility(View.VISIBLE);
            String summary = String.format(context.getString(R.string.backup_item_count_text), item.getSuccessCount(), item.getTotalCount());
            viewHolder.countText.setText(Html.fromHtml(summary));

            viewHolder.progressImage.setVisibility(View.VISIBLE);
            // Before Honeycomb the start call is posted to the view's queue, so it runs after the
            // current call returns; later versions start the animation directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.progressImage.getBackground();
                viewHolder.progressImage.post(new AnimationStarter(this, frameAnimation));
            } else {
                AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.progressImage.getBackground();
                frameAnimation.start();
            }

            viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.textview_text_color));
        } else if (item.isFailed()) {
            // This branch sets no text colour, so the row keeps whatever colour was last set on
            // it. The progress slot stays INVISIBLE, keeping its space, while the status slot is
            // GONE.
            viewHolder.statusImage.setVisibility(View.GONE);
            viewHolder.progressImage.setVisibility(View.INVISIBLE);
            viewHolder.countText.setVisibility(View.INVISIBLE);
        } else {
            // Idle items show only the icon and the name, in the initial text colour. INVISIBLE
            // keeps the space of the count and progress views, while GONE removes the status view.
            viewHolder.countText.setVisibility(View.INVISIBLE);
            viewHolder.progressImage.setVisibility(View.INVISIBLE);
            viewHolder.statusImage.setVisibility(View.GONE);
            viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.textview_init_text_color));
        }
        // The icon is set after the branches, so it is applied to the row in every state.
        viewHolder.iconImage.setImageResource(item.getIcon());

        return convertView;
    }

}
