/*
 * Stands in for the Android host around a Robolectric-built MainActivity, so tests can drive the
 * app as a device would. idle() is the heartbeat: it advances the clock, runs due main-looper
 * tasks one at a time, and after each one reconciles the multiplayer service's lifecycle and
 * brings the cards surface up once layout has sized it. runFor() and runUntil() pace that
 * heartbeat against wall time, so the engine's own threads get real time to work. composeWindow()
 * stacks the decor view, the engine's frame, the widgets and any dialogs into one reused bitmap,
 * which screenshot() writes out. find(), findRow(), touch() and finger() let tests reach and press
 * views across all windows.
 */
package com.quadaren.pan.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.quadaren.pan.MainActivity;
import com.quadaren.pan.R;
import com.quadaren.pan.helpers.AdsHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.models.FlagStates;
import com.quadaren.pan.multiplayer.MultiPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part that Robolectric leaves out: it raises the SurfaceHolder callbacks of the
 * cards view, keeps the main looper running while the game loop thread and the AI tasks work, and
 * composes the window with the frames the engine renders onto the surface. As Android does, it
 * creates the multiplayer service when the app starts it, hands its binder to bindService, lists
 * it as running, and destroys it when it is stopped.
 */
public class PanHost {

    /**
     * close() pauses, stops and destroys the activity through this controller.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Built lazily by serveServices; it is set back to null after a destroy, and the next pass
     * builds a fresh one so bindService receives a new binder.
     */
    private ServiceController<MultiPlayerService> service = null;
    /**
     * True from the first start request until a stop is handled; serveServices and close() destroy
     * the service only while it is set.
     */
    private boolean serviceCreated = false;
    /**
     * Set once, so the surface callbacks are raised at most once per host; close() raises
     * surfaceDestroyed only if this was set.
     */
    private boolean surfaceUp = false;
    /** The composed window and the engine's frame, drawn again into the same pixels each time. */
    private Bitmap window, frame;

    public PanHost() {
        // A first start, with no saved state.
        this(null);
    }

    /** A new process whose activity is recreated from the saved state (null: a first start). */
    public PanHost(android.os.Bundle savedState) {
        // The singletons are reset before the activity is built, so its onCreate sees no state
        // left by an earlier host in the same JVM.
        freshProcess();
        ActivityController<MainActivity> built = Robolectric.buildActivity(MainActivity.class);
        // setup() runs create, start and resume; with a bundle it also restores the saved instance
        // state.
        controller = savedState == null ? built.setup() : built.setup(savedState);
        activity = controller.get();
        // Drains whatever setup queued without moving the clock.
        idle(0);
    }

    /**
     * Advances the clock and runs the main looper's due tasks one by one; after each, a service
     * the task stopped is destroyed and one it started is created before its connection arrives,
     * and the surface comes up once the cards view shows.
     */
    public void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The clock moves first, so posts delayed by up to millis become due; idle(20), for
        // example, also runs a task posted 15 ms ahead.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Both checks also run before the first task, so requests made outside the looper, for
        // example by setup, are served.
        serveServices();
        showSurface();
        // Tasks posted by other tasks run in the same call if they are already due.
        while (!looper.isIdle()) {
            looper.runOneTask();
            serveServices();
            showSurface();
        }
    }

    /**
     * As on a device, the layout pass that first shows the cards view creates its surface and
     * draws the window before any other queued work runs.
     */
    private void showSurface() {
        if (surfaceUp) return;
        View view = activity.findViewById(R.id.cards_view);
        // Until layout has shown the view with a width, nothing happens here; idle() tries again
        // after the next task.
        if (!view.isShown() || view.getWidth() == 0) return;
        surfaceUp = true;
        surfaceCreated();
        composeWindow();
    }

    private void serveServices() {
        ShadowApplication app = shadowOf(activity.getApplication());
        // A stop counts if the service stopped itself, or, on the next line, if any stopService
        // request is queued.
        boolean stopped = serviceCreated && shadowOf(service.get()).isStoppedBySelf();
        while (app.getNextStoppedService() != null) stopped = true;
        // A stop that arrives before the service was created only empties the queue.
        if (stopped && serviceCreated) {
            service.destroy();
            service = null;
            serviceCreated = false;
            // Clears the running list, so the app no longer sees the service as running.
            running(null);
        }
        ComponentName name = new ComponentName(activity, MultiPlayerService.class);
        if (service == null) {
            // Robolectric hands bindService the binder registered when it is called
            service = Robolectric.buildService(MultiPlayerService.class);
            // onBind is called on the fresh, not yet created service, and its binder is registered
            // for the component before any bindService can arrive.
            app.setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        }
        boolean started = false;
        // Drains the started queue; only intents naming MultiPlayerService count.
        for (android.content.Intent intent; (intent = app.getNextStartedService()) != null; )
            started |= name.equals(intent.getComponent());
        // Further starts while the service is already created do not create it again.
        if (started && !serviceCreated) {
            serviceCreated = true;
            // The service is listed as running before create(), so code run by onCreate or
            // onStartCommand already finds it running.
            running(name);
            // Delivers one start with flags 0 and start id 1.
            service.create().startCommand(0, 1);
        }
    }

    /**
     * Replaces the whole running-services list with either nothing (null) or this single entry.
     */
    private void running(ComponentName name) {
        java.util.List<ActivityManager.RunningServiceInfo> services = new java.util.ArrayList<>();
        if (name != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            services.add(info);
        }
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** The app's singletons start empty, as in a new process. */
    public static void freshProcess() {
        GameEngine.uninitialize();
        FlagStates.uninitialize();
        SoundsHelper.release();
        AdsHelper.setAdsState(AdsHelper.EAdsState.UNKNOWN);
        try {
            // Settings keeps its singleton in the private static field _settings, set to null here
            // so the next getInstance starts from scratch.
            java.lang.reflect.Field settings = Settings.class.getDeclaredField("_settings");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            // The field name is fixed, so a reflection failure means the harness no longer matches
            // Settings, and it fails loudly.
            throw new IllegalStateException(e);
        }
    }

    /** The surface comes up as on a device: the engine is initialised and the game loop starts. */
    private void surfaceCreated() {
        CardsView view = (CardsView) activity.findViewById(R.id.cards_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Logs the surface size to the test output, which helps when the screen qualifiers change.
        System.out.println("PanHost: cards view " + view.getWidth() + "x" + view.getHeight());
        // Each callback receives created and then changed, with format 0 and the view's laid-out
        // size, in that order, as a device delivers them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }

    /**
     * Used only by close(), to end the surface before the activity goes.
     */
    private void surfaceDestroyed() {
        CardsView view = (CardsView) activity.findViewById(R.id.cards_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** Runs the main looper for the given time, drawing the window as the compositor would. */
    public void runFor(long millis) {
        // Bounded by wall time: each pass moves the simulated clock 20 ms and then sleeps 20 ms,
        // so the engine's threads keep pace with the looper. runFor(2000) makes at most 100 passes
        // and fewer when a pass takes longer, so the clock advances at most 2000 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(20);
            composeWindow();
            sleep(20);
        }
    }

    /** Runs until the condition holds or the time is out; tells which. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that holds after the
            // time is up still returns true; the deadline is checked only between 50 ms slices and
            // can be overshot by one slice.
            if (System.currentTimeMillis() > end) return false;
            runFor(50);
        }
        return true;
    }

    /**
     * The screen drawn into a bitmap: the activity's window, the engine's current frame where the
     * surface shows through it, the game widgets above the surface, and open dialogs on top. The
     * bitmap is the same one each time; its native pixels are freed only by a collection, which
     * the JVM does not start for them as Android's runtime does.
     */
    public Bitmap composeWindow() {
        View root = activity.getWindow().getDecorView();
        // Before the first layout there is nothing to draw, and null is returned.
        if (root.getWidth() == 0 || root.getHeight() == 0) return null;
        window = reuse(window, root.getWidth(), root.getHeight());
        Canvas canvas = new Canvas(window);
        // The decor draw leaves the SurfaceView's area without the engine's content, so the frame
        // is drawn over it below.
        root.draw(canvas);
        View view = activity.findViewById(R.id.cards_view);
        GameEngine engine = GameEngine.getInstance();
        // Before the engine exists or while the cards view is hidden, only the window and dialogs
        // are drawn.
        if (engine != null && view.getVisibility() == View.VISIBLE) {
            frame = reuse(frame, view.getWidth(), view.getHeight());
            boolean ready = true;
            // Rendering holds the holder's lock, the same one StartPan holds while it plays a
            // move, so a frame never shows a move half done.
            synchronized (((CardsView) view).getHolder()) {
                // The loop renders right after its update; between a new deal and that update a
                // frame is not ready yet, and this one is skipped as a late vsync would.
                try {
                    engine.render(new Canvas(frame));
                } catch (NullPointerException notReady) {
                    ready = false;
                }
            }
            // The frame goes at the cards view's window position, then the widgets are drawn again
            // on top, because on a device they sit above the surface.
            if (ready) drawAt(canvas, view, frame);
            drawAt(canvas, activity.findViewById(R.id.game_widgets), null);
        }
        // Every other window with a size is drawn centred. For example, a 900x600 dialog on a
        // 1080x1920 window is translated to (90, 660).
        for (View dialog : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (dialog != root && dialog.getWidth() > 0 && dialog.getHeight() > 0) {
                canvas.save();
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
            }
        }
        return window;
    }

    /** The bitmap cleared for a new drawing, or a new one when the size changed. */
    private static Bitmap reuse(Bitmap bitmap, int width, int height) {
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            // Erased to transparent, so pixels from the last drawing cannot show through where
            // nothing draws this time.
            bitmap.eraseColor(android.graphics.Color.TRANSPARENT);
            return bitmap;
        }
        // A bitmap of the old size is recycled before the new one is made, which frees its native
        // pixels at once.
        if (bitmap != null) bitmap.recycle();
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The bitmap, or else the view itself, drawn where the view is in the window. */
    private static void drawAt(Canvas canvas, View view, Bitmap bitmap) {
        int[] at = new int[2];
        // The view's offset from the window's top-left corner, which the translate applies.
        view.getLocationInWindow(at);
        canvas.save();
        canvas.translate(at[0], at[1]);
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        else view.draw(canvas);
        canvas.restore();
    }

    /** The view with the id in the topmost window (a dialog or the activity) that holds one. */
    public View find(int id) {
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last one added, the topmost, so a dialog's view wins over
        // one with the same id in the activity.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    /** The row of the list listId (a child of its RecyclerView) whose text view textId reads text. */
    public View findRow(int listId, int textId, String text) {
        View list = find(listId);
        return list == null ? null : findRow(list, textId, text);
    }

    private static View findRow(View view, int textId, String text) {
        // Depth-first and in child order: the first text view with this id and exact text is
        // taken. It must lie under a RecyclerView, because the climb below stops only at one.
        if (view instanceof android.widget.TextView && view.getId() == textId
                && text.equals(((android.widget.TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((android.view.ViewGroup) view).getChildAt(i), textId, text);
                if (row != null) return row;
            }
        }
        return null;
    }

    /** A finger pressed on the view's centre and lifted. */
    public void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // The centre in the view's own coordinates, which dispatchTouchEvent expects.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Both events share one down time, and the up comes 50 ms later; idle(0) then runs the
        // click work they posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** A finger on the view at its x,y: ACTION_DOWN, ACTION_MOVE or ACTION_UP. */
    public void finger(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Nothing is run here; the caller must send DOWN first and then call idle or runFor for
        // the app to react.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Whether the game loop has taken the finger on the cards into a drag. */
    public boolean dragging() {
        // Needs an initialised engine; before that getInstance returns null and this throws.
        return GameEngine.getInstance()._touchProcessor.isActive();
    }

    public File screenshot(String path) throws Exception {
        File out = new File(path);
        // The path must have a parent directory; missing directories are created.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // Needs a laid-out window, because composeWindow returns null before the first layout.
            composeWindow().compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /** The surface goes and the activity ends, as when the app is left; a running service ends with the process. */
    public void close() {
        // The surface ends before the activity's lifecycle runs down, as it does when an app is
        // left.
        if (surfaceUp) surfaceDestroyed();
        controller.pause().stop().destroy();
        // A created service is destroyed directly, without a stop request, as when its process
        // ends.
        if (serviceCreated) service.destroy();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
