package net.minebex.soccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import server.ApiServer;

/**
 * The host's part for the app under Robolectric: it launches what the app starts (activities on a task stack,
 * services), finishes and resumes activities, hands results back, lets the main looper and the network run,
 * and draws the screen. Used by the tests and by the start command (StartApp).
 */
public class AppHost {

    private static ApiServer server;

    /** Intents the app sent outside itself (share sheet, mail app, browser). */
    public final List<Intent> external = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();

    /** Points the app at the stand-in server (started once per JVM unless -Dapi.server names a running one). */
    public static synchronized String serverUrl() {
        String given = System.getProperty("api.server");
        if (given != null && !given.isEmpty()) {
            return given;
        }
        if (server == null) {
            server = ApiServer.start(0);
        }
        return server.baseUrl();
    }

    public static ApiServer server() {
        serverUrl();
        return server;
    }

    public AppHost() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tvone", Context.MODE_PRIVATE)
                .edit().putString("api_server", serverUrl()).commit();
        // The database outlives each test's Application (DatabaseManager is a JVM-wide singleton): start signed out.
        Application.getInstance().clearSession();
        // FileProvider keeps each authority's roots in a static cache, but every test has its own file folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Glide is JVM-wide too: a load still running when a test ended waits for that test's looper, and a later
        // load of the same image would join it. Each test starts with a new one.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the service ready for the app's bindService, as the system would (Robolectric needs its binder first). */
    public <T extends Service> T bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), type), controller.get().onBind(new Intent(context(), type)));
        return controller.get();
    }

    /** Starts the app the way the launcher does. */
    public Activity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        open(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            throw new AssertionError("foreground is " + (activity == null ? "nothing" : activity.getClass().getName())
                    + ", not " + type.getName());
        }
        return (T) activity;
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            list.add(controller.get());
        }
        return list;
    }

    /** Presses and releases the back key on the foreground activity. */
    public void back() {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Runs the looper, the started activities and services and the finished ones, until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    private static void holdAnswers(boolean on) {
        if (server != null) {
            server.holdAnswers(on);
        }
    }

    /**
     * Lets time pass on the main looper (delayed posts run), settling as it goes. The app's background work queued
     * so far runs first at each step, as it keeps up with the clock on a device.
     */
    public void idleFor(long millis) {
        long step = 100;
        for (long done = 0; done < millis; done += step) {
            drain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            settle();
        }
    }

    /** Waits until the app's background work queued so far (inbox writes, deletes, hops to a delayed post) has run. */
    public void drain() {
        CountDownLatch ran = new CountDownLatch(1);
        Application.getInstance().runInBackground(ran::countDown);
        waitFor("background work", () -> ran.await(5, TimeUnit.MILLISECONDS));
    }

    /** Waits (real time, for the network) until the condition holds, settling as it goes. */
    public void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception ignored) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Loads the image at its own size and waits for it. A row's load of it made that way and still running joins
     * this one, so it has ended too.
     */
    public Bitmap image(String url) {
        AtomicReference<Bitmap> image = new AtomicReference<>();
        Glide.with(context()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                image.set(bitmap);
            }
        });
        waitFor("the image " + url, () -> image.get() != null);
        return image.get();
    }

    /** The bitmap an image view shows. */
    public static Bitmap shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /** Tells the page's client that one of its images was not found, as a device's WebView does. */
    public static void imageFailed(WebView page, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getReturnType() == boolean.class ? (Object) false : null);
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "Not Found";
            }
        });
    }

    private boolean step() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        Intent stopped;
        while ((stopped = app.getNextStoppedService()) != null) {
            stopService(stopped);
            changed = true;
        }
        // Robolectric hands out the newest start first: open them oldest first, as the device stacks them.
        List<Intent> started = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = app.getNextStartedActivityForResult();
            started.add(0, next);
            codes.add(0, forResult != null && forResult.intent == next ? forResult.requestCode : -1);
        }
        for (int i = 0; i < started.size(); i++) {
            open(started.get(i), codes.get(i));
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                close(i);
                changed = true;
            }
        }
        return changed;
    }

    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            external.add(intent);
            return;
        }
        Activity below = top();
        if (below != null) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.put(controller, requestCode);
        // On a device a screen starts, and draws the first frames that make its options menu, before the network
        // answers what it asked for: the stand-in server holds its API answers meanwhile.
        holdAnswers(true);
        try {
            controller.setup();
        } finally {
            holdAnswers(false);
        }
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 2).stop();
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        boolean wasTop = index == stack.size();
        Activity activity = controller.get();
        Integer requestCode = requestCodes.remove(controller);
        if (wasTop) {
            controller.pause();
        }
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null && requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
        }
        controller.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        String name = null;
        if (component != null) {
            name = component.getClassName();
        } else {
            ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && context().getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(name);
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void stopService(Intent intent) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (entry.getKey().getName().equals(intent.getComponent().getClassName())) {
                services.remove(entry.getKey()).destroy();
                return;
            }
        }
    }

    /** Draws the foreground activity's window into a PNG (needs native graphics mode). */
    public void screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // Rows first laid out at this size post their loads (ad stand-ins, list callbacks): let them run, then lay out again.
        settle();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
