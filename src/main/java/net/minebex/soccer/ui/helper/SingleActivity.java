package net.minebex.soccer.ui.helper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.minebex.soccer.manager.ActivityManager;

/**
 * Base of the screens of which only one instance lives, such as the main, splash and sign-in
 * screens. Each lifecycle step reports to ActivityManager. A new instance takes the place of an
 * older one of the same class, which is finished.
 */
public abstract class SingleActivity extends AppCompatActivity {

    /**
     * The live instance of each screen class; no entry means that screen is not open. Touched on
     * the main thread only.
     */
    public static final Map<Class<? extends SingleActivity>, SingleActivity> launched = new HashMap<Class<? extends SingleActivity>, SingleActivity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityManager.getInstance().onCreate(this);
        SingleActivity previous = launched.put(getClass(), this);
        if (previous != null && previous != this) {
            previous.finish();
        }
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
        // Only this instance's own entry is dropped; a newer instance that replaced it stays.
        if (launched.get(getClass()) == this) {
            launched.remove(getClass());
        }
        super.onDestroy();
    }
}
