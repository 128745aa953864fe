package com.quadaren.pan.engine;

import static org.robolectric.Shadows.shadowOf;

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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part that Robolectric leaves out: it raises the SurfaceHolder callbacks of the
 * cards view, keeps the main looper running while the game loop thread and the AI tasks work, and
 * composes the window with the frames the engine renders onto the surface.
 */
public class PanHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public PanHost() {
        freshProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        surfaceCreated();
    }

    /** The app's singletons start empty, as in a new process. */
    private static void freshProcess() {
        GameEngine.uninitialize();
        FlagStates.uninitialize();
        SoundsHelper.release();
        AdsHelper.setAdsState(AdsHelper.EAdsState.UNKNOWN);
        try {
            java.lang.reflect.Field settings = Settings.class.getDeclaredField("_settings");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The surface comes up as on a device: the engine is initialised and the game loop starts. */
    public void surfaceCreated() {
        CardsView view = (CardsView) activity.findViewById(R.id.cards_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        System.out.println("PanHost: cards view " + view.getWidth() + "x" + view.getHeight());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }

    public void surfaceDestroyed() {
        CardsView view = (CardsView) activity.findViewById(R.id.cards_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** Runs the main looper for the given time, drawing the window as the compositor would. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            composeWindow();
            sleep(20);
        }
    }

    /** Runs until the condition holds or the time is out; tells which. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            runFor(50);
        }
        return true;
    }

    /**
     * The screen drawn into a bitmap: the activity's window, the engine's current frame where the
     * surface shows through it, the game widgets above the surface, and open dialogs on top.
     */
    public Bitmap composeWindow() {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View view = activity.findViewById(R.id.cards_view);
        GameEngine engine = GameEngine.getInstance();
        if (engine != null && view.getVisibility() == View.VISIBLE) {
            Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            synchronized (((CardsView) view).getHolder()) {
                // The loop renders right after its update; between a new deal and that update a
                // frame is not ready yet, and this one is skipped as a late vsync would.
                try {
                    engine.render(new Canvas(frame));
                } catch (NullPointerException notReady) {
                    frame = null;
                }
            }
            if (frame != null) drawAt(canvas, view, frame);
            View widgets = activity.findViewById(R.id.game_widgets);
            Bitmap top = Bitmap.createBitmap(widgets.getWidth(), widgets.getHeight(), Bitmap.Config.ARGB_8888);
            widgets.draw(new Canvas(top));
            drawAt(canvas, widgets, top);
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != root && window.getWidth() > 0 && window.getHeight() > 0) {
                Bitmap dialog = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(dialog));
                canvas.drawBitmap(dialog, (root.getWidth() - window.getWidth()) / 2f,
                        (root.getHeight() - window.getHeight()) / 2f, null);
            }
        }
        return bitmap;
    }

    private static void drawAt(Canvas canvas, View view, Bitmap bitmap) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.drawBitmap(bitmap, at[0], at[1], null);
    }

    /** The view with the id in the topmost window (a dialog or the activity) that holds one. */
    public View find(int id) {
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    /** A finger pressed on the view's centre and lifted. */
    public void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the view at its x,y: ACTION_DOWN, ACTION_MOVE or ACTION_UP. */
    public void finger(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Whether the game loop has taken the finger on the cards into a drag. */
    public boolean dragging() {
        return GameEngine.getInstance()._touchProcessor.isActive();
    }

    public File screenshot(String path) throws Exception {
        File out = new File(path);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            composeWindow().compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    public void close() {
        surfaceDestroyed();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
