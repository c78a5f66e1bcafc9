package net.minebex.soccer.ui.helper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.manager.ActivityManager;

/**
 * Base of the content screens, of which several instances may be open at once. Each lifecycle
 * step reports to ActivityManager, and every live instance is kept so another screen can look one
 * up by its class.
 */
public abstract class ManagedActivity extends AppCompatActivity {

    /**
     * Live instances in creation order, the newest last. Touched on the main thread only.
     */
    private static final List<ManagedActivity> instances = new ArrayList<ManagedActivity>();

    /**
     * Returns the newest live instance of exactly this class, or null when none exists.
     */
    public static Activity getActivity(Class<?> activityClass) {
        for (int i = instances.size() - 1; i >= 0; i--) {
            ManagedActivity activity = instances.get(i);
            if (activity.getClass() == activityClass) {
                return activity;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityManager.getInstance().onCreate(this);
        instances.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        ActivityManager.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ActivityManager.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().onDestroy(this);
        instances.remove(this);
        super.onDestroy();
    }
}
