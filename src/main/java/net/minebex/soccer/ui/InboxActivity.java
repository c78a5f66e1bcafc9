package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.minebex.soccer.R;
import net.minebex.soccer.ui.adapter.InboxAdapter;
import net.minebex.soccer.ui.helper.ManagedActivity;

/**
 * Lists the inbox messages stored for the current user, newest first. The list is read again each
 * time the screen shows, so messages deleted in the details screen or pushed meanwhile show up.
 */
public class InboxActivity extends ManagedActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = InboxActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ListView contentList;
    private TextView noContentTx;
    private InboxAdapter inboxAdapter;

    public InboxActivity() {
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, InboxActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.inbox_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        contentList = (ListView) findViewById(R.id.inbox_list);
        noContentTx = (TextView) findViewById(R.id.inbox_empty_tx);

        inboxAdapter = new InboxAdapter();
        contentList.setAdapter(inboxAdapter);
        contentList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inboxAdapter.refresh();
        if (inboxAdapter.getCount() == 0) {
            noContentTx.setVisibility(View.VISIBLE);
            contentList.setVisibility(View.GONE);
        } else {
            noContentTx.setVisibility(View.GONE);
            contentList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * InboxAdapter hides the link and details labels on every row (only an image, shown for push
     * types 4, 5 and 6, opens its link), so a tap elsewhere on the row opens the message here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        startActivity(InboxDetailsActivity.createIntent(this, inboxAdapter.getItem(position)));
    }
}
