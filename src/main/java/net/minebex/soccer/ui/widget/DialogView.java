/*
 * Builds a custom-themed dialog with no title bar, sized in the constructor to 90% of the
 * activity's display width. Its title, message and button panels all start hidden. Each chained
 * setter fills and reveals one part and returns the same dialog, so calls can be strung together
 * before it is shown.
 */
package net.minebex.soccer.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.minebex.soccer.R;

public class DialogView extends Dialog {
    private TextView titleTx, messageTx;
    private Button yesBtn, noBtn, closeBtn;
    private View yesNoPanel, singleBtnPanel;

    /**
     * Views must be looked up after setContentView, since findViewById searches the layout it
     * inflated.
     */
    public DialogView(Activity activity) {
        super(activity, R.style.dialog_custom_theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);

        titleTx = (TextView) findViewById(R.id.title_tx);
        messageTx = (TextView) findViewById(R.id.message_tx);

        closeBtn = (Button) findViewById(R.id.close_action_btn);
        yesBtn = (Button) findViewById(R.id.pos_action_btn);
        noBtn = (Button) findViewById(R.id.nev_action_btn);

        singleBtnPanel = findViewById(R.id.single_btn_panel);
        yesNoPanel = findViewById(R.id.yes_no_panel);

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // For a display 1080 pixels wide this gives 972, and the cast drops any fraction.
        lp.width = (int) (width * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // Everything starts hidden, so a part appears only if its setter is called.
        titleTx.setVisibility(View.GONE);
        messageTx.setVisibility(View.GONE);
        yesNoPanel.setVisibility(View.GONE);
        singleBtnPanel.setVisibility(View.GONE);
    }

    /**
     * A null title hides the title view again, so this can undo an earlier title.
     */
    public DialogView setTitle(String title) {
        if (title == null) {
            titleTx.setVisibility(View.GONE);
        } else {
            titleTx.setText(title);
            titleTx.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public DialogView setMessage(String message) {
        messageTx.setText(message);
        messageTx.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * A null text keeps the button's layout text. The click handler calls the listener directly
     * and does not dismiss, so the listener must be non-null and must close the dialog itself.
     */
    public DialogView setSingleButton(String textBtn, final SingleButtonCallback listener) {
        singleBtnPanel.setVisibility(View.VISIBLE);

        if (textBtn != null) {
            closeBtn.setText(textBtn);
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(DialogView.this);
            }
        });

        return this;
    }

    public static interface SingleButtonCallback {
        void onClick(DialogView dialog);
    }
}
