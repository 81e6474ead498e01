package com.briviza.services.portfolio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.glide.DpsDiskLruCacheWrapper;
import com.briviza.services.portfolio.library.settings.SettingsActivity;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.persistence.ApplicationOpenHelper;
import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import dagger.Module;
import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app as a device runs it: the services replacement of stubs/server on the port that
 * R.raw.application_settings names, the Application from the manifest, then activities started by intent and driven
 * by touches. Helpers wait for the app's background work by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected static final int SERVICES_PORT = ServicesServer.DEFAULT_PORT;
    protected static final long TIMEOUT_MILLIS = 20000;

    protected ServicesServer _server;
    private final List<Object> _handlers = new ArrayList<Object>();

    /** Runs before the tests' Applications are created: a phone's heap, where Robolectric's 16 MB leaves no room. */
    @BeforeClass
    public static void phoneHeap() {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
    }

    @Before
    public void startServices() throws IOException {
        // The store app of a device: binding it gets the billing stand-in, which answers unpaid unless a test's own
        // call sets a purchase (Robolectric would otherwise connect the app with no service at all).
        shadowOf(MainApplication.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new InAppBillingStandIn());
        _server = new ServicesServer(new File(ServicesServer.DEFAULT_DATA_FOLDER));
        _server.start(SERVICES_PORT);
    }

    @After
    public void stopServices() throws Exception {
        InAppBillingStandIn.resetForTests();
        if (_server != null) {
            _server.stop();
        }
        // The app's requests still on their way now fail: their answers reach this test's main looper, not the
        // next test's while Robolectric sets it up.
        idle(250);
        resetProcessState();
    }

    /**
     * Robolectric keeps static fields from one test to the next, where a device would start a new process. The
     * next test's Application gets a fresh Glide (whose disk cache folder Robolectric deletes), a fresh database
     * helper, fresh DAOs and no publication loaded from the last one, so no test sees another's database.
     */
    protected static void resetProcessState() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field wrapper = DpsDiskLruCacheWrapper.class.getDeclaredField("_wrapper");
        wrapper.setAccessible(true);
        wrapper.set(null, null);

        Field instanceCount = OpenHelperManager.class.getDeclaredField("instanceCount");
        instanceCount.setAccessible(true);
        while ((Integer) instanceCount.get(null) > 0) {
            OpenHelperManager.releaseHelper();
        }
        Field helperCount = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        helperCount.setAccessible(true);
        ((AtomicInteger) helperCount.get(null)).set(0);
        DaoManager.clearCache();
        Field publication = MainApplication.class.getDeclaredField("_publication");
        publication.setAccessible(true);
        publication.set(null, null);
        Module module = ApplicationModule.class.getAnnotation(Module.class);
        List<Class<?>> classes = new ArrayList<Class<?>>(Arrays.asList(module.injects()));
        classes.addAll(Arrays.asList(module.staticInjections()));
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && Dao.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Starts CollectionActivity as the launcher does. */
    protected ActivityController<CollectionActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(MainApplication.getAppContext(), CollectionActivity.class.getName());
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    /** Starts the app and waits for the first browse page's first card, shown once its splash screen has gone. */
    protected CollectionActivity openMainScreen() {
        final CollectionActivity activity = launch().get();
        waitWhileSplashOver(waitForText(activity, "Welcome to the Portfolio"));
        return activity;
    }

    /** Starts the app and opens Settings from the drawer's Settings row. */
    protected SettingsActivity openSettingsFromTheDrawer() {
        CollectionActivity activity = openMainScreen();
        ((DrawerLayout) activity.findViewById(R.id.drawer).getParent()).openDrawer(GravityCompat.START, false);
        tap(activity, waitForText(activity, activity.getString(R.string.menu_settings)));
        return startNext(activity, SettingsActivity.class);
    }

    /** Starts the activity that the given one asked for, as the system does. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle(200);
        return next;
    }

    /** "collection/element" of the element in focus, or null. */
    protected static String focusName(CollectionActivity activity) {
        final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        final CollectionElement focus = (context != null) ? context.getCollectionElementInFocus() : null;
        return (focus != null) ? context.getCollection().getName() + "/" + focus.getContentElement().getName() : null;
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after the timeout. */
    protected <T> T waitFor(String what, Callable<T> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            idle(50);
            try {
                T result = condition.call();
                if (result != null && !Boolean.FALSE.equals(result)) {
                    return result;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    /**
     * Runs the work on a thread of its own, as the app runs model and operation calls that block, and waits for its
     * result while the main looper keeps up.
     */
    protected <T> T callInBackground(Callable<T> work) throws Exception {
        final FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task, "test-background").start();
        waitFor("background work", task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        }
    }

    /** Keeps a test's signal handler for the test's length: signals hold their handlers weakly. */
    protected <T> T keep(T handler) {
        _handlers.add(handler);
        return handler;
    }

    /** Serves a copy of the sample data, which the test may change, in place of the sample data; returns the copy. */
    protected File serveDataCopy() throws IOException {
        final Path source = new File(ServicesServer.DEFAULT_DATA_FOLDER).toPath();
        final Path copy = Files.createTempDirectory("services-data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, copy.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        _server.stop();
        _server = new ServicesServer(copy.toFile());
        _server.start(SERVICES_PORT);
        return copy.toFile();
    }

    /** Lets background work run for the given wall-clock time while the main looper keeps up. */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The shown view whose text is the given text, or null. */
    protected TextView findText(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    protected TextView waitForText(final Activity activity, final String text) {
        return waitFor("text '" + text + "'", new Callable<TextView>() {
            @Override
            public TextView call() {
                return findText(activity, text);
            }
        });
    }

    /** The texts of the shown text views, in layout order. */
    protected List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static List<TextView> textViews(View root) {
        List<TextView> result = new ArrayList<TextView>();
        if (root instanceof TextView) {
            result.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(textViews(group.getChildAt(i)));
            }
        }
        return result;
    }

    /** Taps the middle of the view with a down and an up through the activity, as a finger does. */
    protected void tap(Activity activity, View view) {
        waitWhileSplashOver(view);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        final long upTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
        // A single tap is confirmed once the double-tap timeout has passed on the main looper's clock, which idle
        // advances less under load.
        final long unconfirmed = upTime + ViewConfiguration.getDoubleTapTimeout() - SystemClock.uptimeMillis();
        if (unconfirmed > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(unconfirmed));
        }
    }

    /**
     * Waits while a shown splash screen on the view's page, other than one holding the view, covers the view's centre: a
     * loading splash takes the touch, and a user sees the splash, not what is under it.
     */
    private void waitWhileSplashOver(View view) {
        if (splashOver(view)) {
            waitFor("the splash screen gone", () -> !splashOver(view));
        }
    }

    /** Whether a shown splash screen beside one of the view's ancestors (its page's, over the page) covers its centre. */
    private static boolean splashOver(View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f;
        final float y = at[1] + view.getHeight() / 2f;
        View below = view;
        for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; below = (View) parent, parent = parent.getParent()) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                final View splash = ((ViewGroup) parent).getChildAt(i);
                if (splash != below && splash instanceof SplashScreenView && splash.isShown()) {
                    splash.getLocationInWindow(at);
                    if (x >= at[0] && x < at[0] + splash.getWidth() && y >= at[1] && y < at[1] + splash.getHeight()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Drags a finger between two window points through the activity in eight quick moves (a fling), then idles. */
    protected void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
        stroke(activity, fromX, fromY, toX, toY, false);
    }

    /** As swipe, but the finger rests before it lifts, so no fling follows (the lift alone does not tell the velocity tracker). */
    protected void drag(Activity activity, float fromX, float fromY, float toX, float toY) {
        stroke(activity, fromX, fromY, toX, toY, true);
    }

    private void stroke(Activity activity, float fromX, float fromY, float toX, float toY, boolean rest) {
        long downTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 8; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 8, fromY + (toY - fromY) * i / 8, 0));
        }
        final long liftTime = downTime + (rest ? 400 : 90);
        if (rest) {
            activity.dispatchTouchEvent(MotionEvent.obtain(downTime, liftTime, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, liftTime, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(500);
    }

    protected void doubleTap(Activity activity, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, new float[] { x, y });
        touch(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t + 150, t + 200, MotionEvent.ACTION_UP, new float[] { x, y });
        idle(500);
    }

    /** Two fingers on either side of the point, each halfGap pixels from it, spread 120 pixels further apart. */
    protected void pinchOut(Activity activity, float x, float y, float halfGap) {
        final long t = SystemClock.uptimeMillis();
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x - halfGap, y });
        touch(activity, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, new float[] { x - halfGap, y }, new float[] { x + halfGap, y });
        for (int i = 1; i <= 6; i++) {
            touch(activity, t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
                    new float[] { x - halfGap - i * 10, y }, new float[] { x + halfGap + i * 10, y });
        }
        touch(activity, t, t + 150, MotionEvent.ACTION_POINTER_UP | second, new float[] { x - halfGap - 60, y }, new float[] { x + halfGap + 60, y });
        touch(activity, t, t + 160, MotionEvent.ACTION_UP, new float[] { x - halfGap - 60, y });
        idle(500);
    }

    /** Sends one touch event through the activity, with a finger at each of the points. */
    protected static void touch(Activity activity, long downTime, long time, int action, float[]... points) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, points.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /** Draws the activity's window into target/<name>.png. */
    protected void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
