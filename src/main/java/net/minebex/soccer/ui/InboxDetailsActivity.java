/*
 * Shows one inbox message, passed in as a serialized InboxObj extra. onCreate fills in the title,
 * body and time, then uses the push type to decide which of the image, action text and separator
 * are visible and where their taps go: WebviewActivity, an outside app through ACTION_VIEW, or an
 * activity that ActivityManager builds from an endpoint. It also hides delete for ids -1 and 0 and
 * closes the matching system notification. Both back paths start MainActivity first when
 * SingleActivity.launched has no entry for it. Delete asks for confirmation, deletes in the
 * background, and closes the screen when the result is nonzero.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.InboxManager;
import net.minebex.soccer.manager.PushNotificationManager;
import net.minebex.soccer.ui.content.InboxObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

public class InboxDetailsActivity extends ManagedActivity implements View.OnClickListener {
    private static String TAG = InboxDetailsActivity.class.getSimpleName();

    /**
     * Key under which createIntent stores the InboxObj; onCreate reads it back with
     * getSerializableExtra.
     */
    public static String INBOX_OBJ_EXTRA = "inbox.extra";

    private ImageView image;
    private TextView title;
    private TextView message;
    private TextView time;

    private TextView deleteTx;
    private TextView clickTx;

    private View separator;

    /**
     * Set once in onCreate and read later by every click listener, so it must not be replaced
     * after the listeners are attached.
     */
    private InboxObj obj;

    private Toolbar toolbar;

    public InboxDetailsActivity(){}

    public static Intent createIntent(Context ctx, InboxObj inboxObj){
        Intent intent = new Intent(ctx, InboxDetailsActivity.class);
        intent.putExtra(INBOX_OBJ_EXTRA, inboxObj);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inbox_details);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When SingleActivity.launched holds no MainActivity, one is started before this
                // screen finishes; the same rule is repeated in onBackPressed.
                if(SingleActivity.launched.get(MainActivity.class) == null){
                    startActivity(new Intent(InboxDetailsActivity.this, MainActivity.class));
                }
                finish();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.inbox_title));
        // The toolbar shows a text title instead of the logo.
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.title_tx);
        message = (TextView) findViewById(R.id.message_tx);
        time = (TextView) findViewById(R.id.time_tx);
        clickTx = (TextView) findViewById(R.id.click_tx);
        deleteTx = (TextView) findViewById(R.id.delete_tx);
        image = (ImageView) findViewById(R.id.icon_iv);
        separator = findViewById(R.id.separator);

        // Only delete is routed through onClick; every other tap target gets its own listener
        // below.
        deleteTx.setOnClickListener(this);

        // Used without a null check, so the launching intent must carry this extra, which
        // createIntent ensures.
        obj = (InboxObj) getIntent().getSerializableExtra(INBOX_OBJ_EXTRA);

        // A null or empty title leaves the layout's own text in place.
        if(obj.getTitle() != null && !obj.getTitle().isEmpty()){
            title.setText(obj.getTitle());
        }

        message.setText(obj.getMessage());

        // The result is the formatted date and the hour-minute text joined by one space. If either
        // call throws, the error is printed and the time view keeps its layout text.
        try {
            String inboxTime = Util.getInboxFormatTime(obj.getTimestamp());
            String hourMin = Util.getHourMin(obj.getTimestamp());
            time.setText(inboxTime + " " + hourMin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TEXT shows only the title, body and time: no image, action text or separator.
        if(obj.getPushType() == InboxManager.TEXT){
            clickTx.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }else if(obj.getPushType() == InboxManager.TEXT_PICTURE){
            // For TEXT_PICTURE the link is both the image URL and the page opened on tap. With a
            // null link the image view is still made visible, but it gets no picture load and no
            // tap handler.
            if(obj.getLink() != null) {
                // Glide decodes the link as a Bitmap into a SimpleTarget; placeholder900 is shown
                // while loading and stays on failure.
                Glide.with(this).load(obj.getLink()).asBitmap().error(R.drawable.placeholder900).placeholder(R.drawable.placeholder900).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        image.setImageBitmap(resource);
                    }
                });
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getLink());
                        // FLAG_ACTIVITY_NEW_TASK is set on every WebviewActivity launch from this
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
            image.setVisibility(View.VISIBLE);
            clickTx.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);

        }else if(obj.getPushType() == InboxManager.TEXT_LINK){
            // For TEXT_LINK, a badge of "1" hands the link to an outside app through ACTION_VIEW;
            // any other badge value opens it in WebviewActivity. The separator keeps its layout
            // visibility.
            clickTx.setText(getString(R.string.open_url_text));
            clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (obj.getBadge().equalsIgnoreCase("1")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(obj.getLink()));
                        startActivity(intent);
                    } else {
                        Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            image.setVisibility(View.GONE);
            clickTx.setVisibility(View.VISIBLE);

        }else if(obj.getPushType() == InboxManager.TEXT_CLICKABLE_PICTURE){
            // For TEXT_CLICKABLE_PICTURE two URLs are used: the link is the image (tapping it
            // opens the link), and the click value is what the action text opens.
            if(obj.getLink() != null) {
                Glide.with(this).load(obj.getLink()).asBitmap().error(R.drawable.placeholder900).placeholder(R.drawable.placeholder900).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        image.setImageBitmap(resource);
                    }
                });
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
            clickTx.setText(getString(R.string.open_url_text));
            clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (obj.getBadge().equalsIgnoreCase("1")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Unlike the other types, this branch opens getClick, not getLink.
                        intent.setData(Uri.parse(obj.getClick()));
                        startActivity(intent);
                    } else {
                        Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getClick());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            image.setVisibility(View.VISIBLE);
            clickTx.setVisibility(View.VISIBLE);
        }else if(obj.getPushType() == InboxManager.OPEN_MENU){
            // For OPEN_MENU the action text opens whatever activity ActivityManager builds for the
            // endpoint. A null intent is ignored, and without an endpoint the action text is
            // hidden.
            final EndpointAPI endpointAPI = obj.getEndpointAPI();
            if(endpointAPI != null) {
                clickTx.setText(getString(R.string.open_page_text));
                clickTx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ActivityManager.getInstance().getIntentActivity(obj.getTitle(), endpointAPI, InboxDetailsActivity.this);
                        if(intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
               // Here the image is optional: it is shown only when a link exists and is hidden
               // otherwise.
               if(obj.getLink() != null) {
                   image.setVisibility(View.VISIBLE);
                   Glide.with(this).load(obj.getLink()).asBitmap().error(R.drawable.placeholder900).placeholder(R.drawable.placeholder900).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            image.setImageBitmap(resource);
                        }
                    });
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getLink());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
               }else{
                   image.setVisibility(View.GONE);
               }
               clickTx.setVisibility(View.VISIBLE);
            }else{
                clickTx.setVisibility(View.GONE);
            }

        }else if(obj.getPushType() == InboxManager.TEXT_URL){
            // TEXT_URL behaves the same as TEXT_LINK, with the same badge rule.
            clickTx.setText(getString(R.string.open_url_text));
            clickTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (obj.getBadge().equalsIgnoreCase("1")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(obj.getLink()));
                        startActivity(intent);
                    } else {
                        Intent intent = WebviewActivity.createIntent(InboxDetailsActivity.this, obj.getTitle(), obj.getLink());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            image.setVisibility(View.GONE);
            clickTx.setVisibility(View.VISIBLE);
        }else{
            // Any push type not matched above shows text only.
            image.setVisibility(View.GONE);
            clickTx.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        // Ids -1 and 0 hide delete and the separator. This runs after the type branches, so it
        // overrides any separator visibility they set.
        if(obj.getId() == -1 || obj.getId() == 0){
            deleteTx.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        // A notification id of -1 means there is no system notification to close; any other id is
        // passed to PushNotificationManager.close.
        if(obj.getNotifId() != -1 ){
            Log.d(TAG, "notif id -- " + obj.getNotifId());
            PushNotificationManager.getInstance().close(obj.getNotifId());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar arrow: MainActivity is started first if it is not in
        // SingleActivity.launched.
        if(SingleActivity.launched.get(MainActivity.class) == null){
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.delete_tx:
                // Only the positive button has a callback, so "No" just closes the dialog.
                new MaterialDialog.Builder(this).title("Info").content(getString(R.string.delete_inbox_confirmation)).positiveText("Yes").negativeText("No").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction){
                        Application.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // InboxManager.delete runs off the main thread. The screen
                                        // closes only when the result is nonzero; with zero it
                                        // stays open.
                                        int result = InboxManager.getInstance().delete(obj.getId());
                                        Log.d(TAG, "result - " + result);
                                        if(result != 0) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }).show();
                break;
        }
    }
}
