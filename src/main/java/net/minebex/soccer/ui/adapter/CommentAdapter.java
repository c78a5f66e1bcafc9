/*
 * Shows a video's comment list as list rows and lets the signed-in user edit or delete their own
 * comments in place. The activity fills the list through addAll, add and remove, and each change
 * calls notifyDataSetChanged so getView rebinds the visible rows. getView binds one row: name,
 * linkified message, formatted time, avatar, an optional screenshot panel, and the edit and delete
 * controls. Edit and delete each send a request through APIManager with the stored account
 * properties. Their success listeners update the row or the list, and the shared error listener
 * reports network failures in a one-button dialog.
 */
package net.minebex.soccer.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.content.CommentObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.LinkClickableSpan;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

/**
 * Rows are recycled, so each getView call sets every view's visibility and text explicitly rather
 * than relying on what the previous comment left there.
 */
public class CommentAdapter extends BaseAdapter {
    private static final String TAG = CommentAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * Kept so dialogs, progress indicators and LinkClickableSpan are tied to the hosting Activity,
     * and so the delete callback can reach VODDetailsActivity.
     */
    private Activity activity;
    /**
     * The Activity's base context, used for strings, Glide loads and starting the browser intent.
     */
    private Context context;

    /**
     * Backing list in display order; position i in the ListView is index i here.
     */
    private List<CommentObj> contents;

    /**
     * The list starts empty; rows appear only after addAll or add.
     */
    public CommentAdapter(Activity activity) {
        this.activity = activity;
        context = activity.getBaseContext();
        inflater = LayoutInflater.from(context);
        contents = new ArrayList<>();

    }

    /**
     * With isAppend false the list is cleared first, so the call replaces the whole content. With
     * true the comments go to the end in the order given.
     */
    public void addAll(List<CommentObj> comments, boolean isAppend){
        if(!isAppend)
            contents.clear();

        contents.addAll(comments);
        notifyDataSetChanged();
        Log.d(TAG, "comments -- size: "+contents.size());
    }

    /**
     * Prepending inserts each comment at index 0 in turn, so the given list ends up reversed at
     * the top. For example, adding [A, B] to [X] yields [B, A, X].
     */
    public void add(List<CommentObj> comments, boolean isAppendToFirst){
        if(isAppendToFirst){
            for(CommentObj obj : comments)
                contents.add(0, obj);
        }else{
            addAll(comments, true);
        }

        notifyDataSetChanged();
        Log.d(TAG, "comments -- size: "+contents.size());
    }

    /**
     * Removal goes through List.remove(Object), so it matches the first element equal to obj under
     * CommentObj's equals.
     */
    public void remove(CommentObj obj){
        contents.remove(obj);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public CommentObj getItem(int i) {
        return contents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across inserts or removals.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A recycled row already carries its ViewHolder in the tag. A new row is inflated without
        // attaching and gets a holder so findViewById runs once per row.
        if(view != null){
            holder = (ViewHolder) view.getTag();
        }else{
            view = inflater.inflate(R.layout.vod_comment_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        final CommentObj obj = getItem(i);

        holder.title.setText(obj.getName());

        // Every substring that Patterns.WEB_URL matches gets its own LinkClickableSpan covering
        // exactly the match.
        Spannable spannable = Util.newSpannable(obj.getMessage());
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher= pattern.matcher(spannable);
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();

            LinkClickableSpan t = new LinkClickableSpan(activity);
                    // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of a match
                    // outside the link span.
                    spannable.setSpan(t, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.message.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps on to the clickable spans.
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());

        try{
            // The raw string is shown first, so if reformatting returns null or throws, the row
            // still shows the unformatted time.
            holder.time.setText(obj.getWhenString());
            // Reparses from the "yyyy-MM-dd hh:mm:ss" layout into "dd MMM yyyy, hh:mm aa"; the
            // exception handler below catches any failure here.
            String dateFormat = Util.getFormatDate("yyyy-MM-dd hh:mm:ss", "dd MMM yyyy, hh:mm aa", obj.getWhenString());
            if(dateFormat != null)
                holder.time.setText(dateFormat);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The placeholder is set right away so the recycled image from another comment is not
        // shown while Glide loads this avatar.
        if(obj.getAvatarUrl() != null){
            holder.photo.setImageResource(R.drawable.placeholder200);

            Glide.with(holder.photo.getContext()).load(obj.getAvatarUrl()).asBitmap()
                    .error(R.drawable.placeholder200)
                    .placeholder(R.drawable.placeholder200)
                    .into(holder.photo);
        }

        // The screenshot panel is shown only when the comment carries screenshot data; otherwise
        // it is hidden.
        if(obj.getDataScreenshot() != null){
            holder.additionalPanel.setVisibility(View.VISIBLE);

            if(obj.getDataAdditionalInfo() != null)
                holder.additionalTx.setText(obj.getDataAdditionalInfo());

            Glide.with(context).load(obj.getDataScreenshot()).asBitmap()
                    .error(R.drawable.placeholder900)
                    .placeholder(R.drawable.placeholder900)
                    .into(holder.additionalIv);

            holder.additionalPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = obj.getDataUrl();
                    if(!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The intent is started from the base context rather than the Activity, and
                    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                    // non-activity context.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                }
            });
        }else{
            holder.additionalPanel.setVisibility(View.GONE);
        }

        // A recycled row may still show the editor opened on another comment: each bind starts
        // with it closed.
        holder.messageEd.setVisibility(View.GONE);
        holder.editTx.setText(context.getString(R.string.edit_btn));

        // The edit and delete controls are shown only on the current user's own comments.
        if(obj.isMe()){
            holder.controlPanel.setVisibility(View.VISIBLE);

            // Editing is offered only when the comment has an edit endpoint; without one, the edit
            // button and its separator are hidden.
            if(obj.getNextEdit() != null){
                holder.editTx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One button toggles two states. The first tap copies the shown text into
                        // the EditText, swaps the views and relabels the button as submit. A tap
                        // while the editor is open submits.
                        if(holder.message.getVisibility() == View.VISIBLE){

                            holder.messageEd.setText(holder.message.getText());
                            holder.messageEd.setVisibility(View.VISIBLE);
                            holder.message.setVisibility(View.GONE);
                            holder.editTx.setText(Application.getInstance().getString(R.string.submit_edit_btn));

                        }else if(holder.messageEd.getVisibility() == View.VISIBLE){

                            // An empty edit is rejected with a field error and no request is sent.
                            if(holder.messageEd.getText().toString().isEmpty()){
                                holder.messageEd.setError(Application.getInstance().getString(R.string.enter_comment_alert));
                            }else{
                                // The edit endpoint is read at submit time from the bound
                                // CommentObj captured by this listener.
                                EndpointAPI nextEdit = obj.getNextEdit();

                                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d(TAG, response.toString());

                                        try {
                                            // Status is compared case-insensitively. A status
                                            // other than "ok" or "error" changes nothing beyond
                                            // hiding the progress dialog in the finally block.
                                            String status = response.getString("status");

                                            if (status.equalsIgnoreCase("ok")) {

                                                holder.editTx.setText(Application.getInstance().getString(R.string.edit_btn));

                                                // The server's returned comment is parsed and only
                                                // its message is copied into the bound CommentObj,
                                                // so a later rebind shows the edited text.
                                                CommentObj newObj = CommentObj.parseFrom(response.getJSONObject("results"));
                                                obj.setMessage(newObj.getMessage());

                                                holder.message.setText(newObj.getMessage());

                                                holder.messageEd.setVisibility(View.GONE);
                                                holder.message.setVisibility(View.VISIBLE);

                                            } else if (status.equalsIgnoreCase("error")) {

                                                JSONObject jsonError = response.getJSONObject("error");

                                                // Falls back to the generic alert string when the
                                                // error object has no message field.
                                                String msg = jsonError.has("message") ? jsonError.getString("message") : Application.getInstance().getString(R.string.default_alert);

                                                DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), msg);

                                                Application.getInstance().showSingleButtonDialog(activity, dialogMessage, Application.getInstance().getString(R.string.dialog_ok_btn));

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Runs on every path, including parse exceptions, so
                                            // the progress dialog shown before the request is
                                            // always dismissed once a response arrives.
                                            Application.getInstance().hideProgressDialog(activity);
                                        }
                                    }
                                };

                                Response.ErrorListener error = getErrorListener();

                                String comment = holder.messageEd.getText().toString();
                                // Account values come from the global property table; a missing
                                // key becomes an empty string rather than null.
                                String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop),"");
                                String user_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop),"");
                                String session_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop),"");

                                // All four keys are distinct, which ImmutableMap.Builder needs to
                                // build without throwing.
                                ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
                                builder.put("username", username)
                                        .put("user_id", user_id)
                                        .put("session_id", session_id)
                                        .put("comment", comment);
                                Map<String, String> paramBody = builder.build();

                                // Shown before the request; the success listener's finally block
                                // or the error listener hides it.
                                Application.getInstance().showProgressDialog(activity, null);
                                // ResponseAPIListener wraps the success listener with the
                                // Activity; TAG is passed along with the endpoint URL.
                                APIManager.getInstance().videoCommentEditSubmit(TAG, nextEdit.getUrl(), new ResponseAPIListener(activity, success), error, paramBody);
                            }
                        }
                    }
                });

                holder.separatorEditedBtn.setVisibility(View.VISIBLE);
                holder.editTx.setVisibility(View.VISIBLE);
            }else{
                holder.separatorEditedBtn.setVisibility(View.GONE);
                holder.editTx.setVisibility(View.GONE);
            }

            // Delete always asks for confirmation first; only the positive button sends a request.
            holder.deleteTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new MaterialDialog.Builder(activity)
                            .title("Info")
                            .content(Application.getInstance().getString(R.string.delete_comment_confirmation))
                            .positiveText(Application.getInstance().getString(R.string.yes_btn))
                            .negativeText(Application.getInstance().getString(R.string.no_btn))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // With no delete endpoint, confirming does nothing.
                                    if(obj.getNextDelete() != null){
                                        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Log.d(TAG, response.toString());

                                                try {
                                                    String status = response.getString("status");

                                                    // On "ok" the hosting VODDetailsActivity's comment
                                                    // count is reduced by one and the comment leaves the
                                                    // list, which triggers a rebind.
                                                    if (status.equalsIgnoreCase("ok")) {

                                                        if(activity instanceof VODDetailsActivity)
                                                            ((VODDetailsActivity)activity).decreaseCommentCount(1);

                                                        remove(obj);

                                                    } else if (status.equalsIgnoreCase("error")) {

                                                        JSONObject jsonError = response.getJSONObject("error");

                                                        String msg = jsonError.has("message") ? jsonError.getString("message") : Application.getInstance().getString(R.string.default_alert);

                                                        DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), msg);

                                                        Application.getInstance().showSingleButtonDialog(activity, dialogMessage, Application.getInstance().getString(R.string.dialog_ok_btn));

                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    Application.getInstance().hideProgressDialog(activity);
                                                }
                                            }
                                        };

                                        Response.ErrorListener error = getErrorListener();

                                        // The delete request sends the same three account fields
                                        // as an edit but no comment text.
                                        String uri = obj.getNextDelete().getUrl();
                                        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop),"");
                                        String user_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop),"");
                                        String session_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop),"");

                                        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
                                        builder.put("username", username)
                                                .put("user_id", user_id)
                                                .put("session_id", session_id);
                                        Map<String, String> paramBody = builder.build();

                                        Application.getInstance().showProgressDialog(activity, null);
                                        // The delete endpoint URL goes through the same APIManager
                                        // call used for submitting edits.
                                        APIManager.getInstance().videoCommentEditSubmit(TAG, uri, new ResponseAPIListener(activity, success), error, paramBody);
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                }
                            })
                            .show();
                }
            });
        }else{
            holder.controlPanel.setVisibility(View.GONE);
        }

        // Sets the plain edited label and its separator for user-edited comments.
        if(obj.isEdited()){
            holder.editedTx.setText(context.getString(R.string.edited_comment));
            holder.editedTx.setVisibility(View.VISIBLE);
            holder.separatorEdited.setVisibility(View.VISIBLE);
        }else{
            holder.editedTx.setVisibility(View.GONE);
            holder.separatorEdited.setVisibility(View.GONE);
        }

        // This block runs after the isEdited block: an admin-edited comment shows the admin label
        // in place of the message text; otherwise the isEdited block decides the label.
        if(obj.isEditedByAdmin()){
            holder.editedTx.setText(context.getString(R.string.edited_comment_by_admin));
            holder.editedTx.setVisibility(View.VISIBLE);
            holder.separatorEdited.setVisibility(View.VISIBLE);
            holder.message.setVisibility(View.GONE);
        }else{
            holder.message.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Builds a fresh listener per request. It hides the progress dialog first, then shows a
     * one-button alert chosen by the Volley error type.
     */
    private Response.ErrorListener getErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());

                Application.getInstance().hideProgressDialog(activity);

                // Precedence: a TimeoutError gets the timeout text, then connection errors get the
                // offline text, then the error's own message if any. Otherwise the literal
                // "Unknown Error!" remains.
                String msg = "Unknown Error!";
                // In Volley NoConnectionError extends NetworkError, so the second test catches
                // both connection cases.
                if (error instanceof TimeoutError)
                    msg = Application.getInstance().getString(R.string.error_timeout);
                else if ((error instanceof NoConnectionError) || (error instanceof NetworkError))
                    msg = Application.getInstance().getString(R.string.no_internet_connection);
                else
                if(error.getMessage() != null)
                    msg = error.getMessage();

                DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), msg);

                Application.getInstance().showSingleButtonDialog(activity, dialogMessage, Application.getInstance().getString(R.string.dialog_ok_btn));
            }
        };
    }

    /**
     * Holds one row's view lookups; it lives in the row's tag and is reused whenever the row is
     * recycled.
     */
    private class ViewHolder{
        ImageView photo;
        TextView title;
        TextView message;
        EditText messageEd;
        TextView time;

        View controlPanel;
        TextView editTx;
        TextView deleteTx;

        View additionalPanel;
        ImageView additionalIv;
        TextView additionalTx;

        View separatorEdited;
        View separatorEditedBtn;
        TextView editedTx;

        public ViewHolder(View view){
            photo = (ImageView)view.findViewById(R.id.icon_iv);
            title = (TextView)view.findViewById(R.id.title_tx);
            message = (TextView)view.findViewById(R.id.message_tx);
            messageEd = (EditText)view.findViewById(R.id.comment_message_ed);
            time = (TextView)view.findViewById(R.id.time_tx);

            controlPanel = view.findViewById(R.id.controll_panel);
            editTx = (TextView)view.findViewById(R.id.edit_tx);
            deleteTx = (TextView)view.findViewById(R.id.delete_tx);

            additionalPanel = view.findViewById(R.id.data_additional_panel);
            additionalIv = (ImageView)view.findViewById(R.id.data_additional_iv);
            additionalTx = (TextView)view.findViewById(R.id.data_additional_tx);

            separatorEdited = view.findViewById(R.id.separator_edited);
            // The id named separator is the divider shown next to the edit button, distinct from
            // separator_edited beside the edited label.
            separatorEditedBtn = view.findViewById(R.id.separator);
            editedTx = (TextView)view.findViewById(R.id.edited_tx);
        }
    }
}
