/*
 * Keeps a private copy of the inbox messages held by InboxManager and renders each one as a list
 * row. The list changes only when refresh() copies the manager's list into it. getView reuses
 * recycled rows through a ViewHolder stored in the row's tag, then sets text, date and time. It
 * then picks which of the image, link label and separator to show, and which screen a tap opens,
 * from the message's push type. Every screen is started from the application context, so each
 * intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package net.minebex.soccer.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.InboxManager;
import net.minebex.soccer.ui.InboxDetailsActivity;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.content.InboxObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

public class InboxAdapter extends BaseAdapter {
    private static final String TAG = InboxAdapter.class.getSimpleName();
    /**
     * Application context, not an Activity. It inflates rows, backs Glide loads and starts
     * screens, which is why every intent below adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<InboxObj> contents;

    public InboxAdapter() {
        context = Application.getInstance().getApplicationContext();
        inflater = LayoutInflater.from(context);
        contents = new ArrayList<InboxObj>();
    }

    /**
     * Clears before adding, so repeated calls replace the rows rather than duplicating them. Later
     * changes to the manager's list are not seen until the next call.
     */
    public void refresh() {
        this.contents.clear();
        List<InboxObj> container = InboxManager.getInstance().getList();
        this.contents.addAll(container);
        notifyDataSetChanged();

        Log.d(TAG, "inbox -- size: " + contents.size());
    }

    @Override
    public int getCount() {
        return this.contents.size();
    }

    @Override
    public InboxObj getItem(int i) {
        return this.contents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across refresh() calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ViewHolder holder;
        // A recycled row still carries the previous message's visibility, image and listeners.
        // Every branch below therefore sets the image visibility explicitly instead of relying on
        // layout defaults.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.inbox_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        final InboxObj obj = getItem(i);
        holder.title.setText(obj.getTitle());
        holder.message.setText(obj.getMessage());

        // If formatting the timestamp throws, the row keeps the date or time text left from
        // whatever message it showed before.
        try {
            holder.date.setText(Util.getFormatTime(obj.getTimestamp()));
            holder.time.setText(Util.getHourMin(obj.getTimestamp()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.detailsTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = InboxDetailsActivity.createIntent(context, obj);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Push types are compared in order, and any value matching none of the listed constants
        // falls to the final else and is shown as text only.
        if (obj.getPushType() == InboxManager.TEXT) {
            holder.clickTx.setVisibility(View.GONE);
            holder.sepTx.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
        } else if (obj.getPushType() == InboxManager.TEXT_PICTURE) {
            // push image
            if (obj.getLink() != null) {
                holder.image.setVisibility(View.VISIBLE);
                // Setting the placeholder first replaces the recycled row's old bitmap at once,
                // before Glide starts loading.
                holder.image.setImageResource(R.drawable.placeholder200);
                // The load is bound to the image view, so it replaces the row's earlier load, and
                // a failed load leaves the placeholder in place.
                Glide.with(context).load(obj.getLink()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(holder.image);

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            } else holder.image.setVisibility(View.GONE);

            holder.clickTx.setVisibility(View.GONE);
            holder.sepTx.setVisibility(View.GONE);

        } else if (obj.getPushType() == InboxManager.TEXT_LINK) {
            // push URL
            if (obj.getShow() != null) holder.clickTx.setText(obj.getShow());
            else holder.clickTx.setText(context.getString(R.string.open_url_text));

            // Label comes from getShow() when present, otherwise the default open-URL string. A
            // tap opens the message link in the in-app web view.
            holder.clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getLink());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            holder.image.setVisibility(View.GONE);
            holder.clickTx.setVisibility(View.VISIBLE);
            holder.sepTx.setVisibility(View.VISIBLE);

        } else if (obj.getPushType() == InboxManager.TEXT_CLICKABLE_PICTURE) {
            // push image + URL
            if (obj.getLink() != null) {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageResource(R.drawable.placeholder200);
                Glide.with(context).load(obj.getLink()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(holder.image);

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            } else holder.image.setVisibility(View.GONE);

            // Here the image and the label lead to different addresses: tapping the picture opens
            // getLink(), while the label opens getClick().
            holder.clickTx.setText(context.getString(R.string.open_url_text));

            holder.clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getClick());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            holder.clickTx.setVisibility(View.VISIBLE);
            holder.sepTx.setVisibility(View.VISIBLE);

        } else if (obj.getPushType() == InboxManager.OPEN_MENU) {
            // push API
            final EndpointAPI endpointAPI = obj.getEndpointAPI();

            holder.clickTx.setText(context.getString(R.string.open_page_text));

            holder.clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The target screen is chosen by ActivityManager from the message's
                    // EndpointAPI rather than being a web page.
                    Intent intent = ActivityManager.getInstance().getIntentActivity(obj.getTitle(), endpointAPI, context);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            if (obj.getLink() != null) {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageResource(R.drawable.placeholder200);
                Glide.with(context).load(obj.getLink()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(holder.image);

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            } else holder.image.setVisibility(View.GONE);

            holder.clickTx.setVisibility(View.VISIBLE);
            holder.sepTx.setVisibility(View.VISIBLE);

        } else if (obj.getPushType() == InboxManager.TEXT_URL) {
            // Same behaviour as TEXT_LINK except the label is always the default open-URL string.
            holder.clickTx.setText(context.getString(R.string.open_url_text));

            holder.clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = WebviewActivity.createIntent(context, obj.getTitle(), obj.getLink());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            holder.image.setVisibility(View.GONE);
            holder.clickTx.setVisibility(View.VISIBLE);
            holder.sepTx.setVisibility(View.VISIBLE);

        } else {
            // text only -- default
            holder.image.setVisibility(View.GONE);
            holder.clickTx.setVisibility(View.GONE);
            holder.sepTx.setVisibility(View.GONE);
        }

        // details and click links are always hidden
        holder.detailsTx.setVisibility(View.GONE);
        // Runs after every branch, so the clickTx and separator visibility set above never reaches
        // the screen. Their text and click listeners stay attached to the hidden views.
        holder.clickTx.setVisibility(View.GONE);
        holder.sepTx.setVisibility(View.GONE);

        return view;
    }

    /**
     * Looks up the row's views once per inflated row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView title;
        TextView message;
        TextView date;
        TextView time;
        TextView detailsTx;
        TextView sepTx;
        TextView clickTx;
        ImageView image;
        ImageView detailsIv;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title_tx);
            message = (TextView) view.findViewById(R.id.message_tx);
            date = (TextView) view.findViewById(R.id.date_tx);
            time = (TextView) view.findViewById(R.id.time_tx);
            detailsTx = (TextView) view.findViewById(R.id.details_tx);
            sepTx = (TextView) view.findViewById(R.id.separator);
            clickTx = (TextView) view.findViewById(R.id.click_tx);
            image = (ImageView) view.findViewById(R.id.icon_iv);
            detailsIv = (ImageView) view.findViewById(R.id.icon_details);

            // underline text with paint flags
            clickTx.setPaintFlags(clickTx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            detailsTx.setPaintFlags(detailsTx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

}
