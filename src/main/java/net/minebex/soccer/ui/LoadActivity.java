/*
 * Splash screen that hides the system bars, starts the main background service unless the app is
 * closing, and closes itself after two seconds. The delayed task also sets the first-run
 * preference to true, reading false as the default. Pressing back finishes the screen at once and
 * asks ActivityManager to cancel the task.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.service.MainService;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.util.Log;

public class LoadActivity extends SingleActivity {

    private static String TAG = LoadActivity.class.getSimpleName();


    public static Intent createIntent(Context context) {
        return new Intent(context, LoadActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        // Below API 16 the window flag hides the status bar. From API 19 immersive-sticky flags
        // hide both status and navigation bars. API 16 to 18 match neither branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started only when the application is not closing, but the delayed finish
        // below is scheduled in both cases.
        if (Application.getInstance().isClosing()) {
            Log.d(TAG, "Closing application");
        } else {
            Log.d(TAG, "Starting application");
            Log.d(TAG, "Starting main service application");
            startService(MainService.createIntent(this, MainService.START_SERVICE_ACTION));
        }

        // Each resume schedules its own delayed finish after 2000 ms.
        Application.getInstance().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                boolean isFirstRun = PreferencesManager.getBoolean(getString(R.string.is_first_run), false);
                // After this block the flag is always true, so the write only happens on the first
                // run.
                if(!isFirstRun) {
                    PreferencesManager.setBoolean(getString(R.string.is_first_run), true);
                }
                finish();
            }
        }, 2000);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the screen and cancels the task through ActivityManager; the key event
            // is still passed on to the default handling.
            case KeyEvent.KEYCODE_BACK:
                cancel();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancel() {
        finish();
        ActivityManager.getInstance().cancelTask(this);
    }

}
