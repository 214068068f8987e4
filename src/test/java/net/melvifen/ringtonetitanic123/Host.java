package net.melvifen.ringtonetitanic123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/** The host glue that Robolectric leaves to its caller: starting the app, its activities and services. */
final class Host {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesOwner;
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as Android does. */
    static Activity launch() throws ClassNotFoundException {
        decoder(3000);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app(), info.activityInfo.name));
    }

    /** Creates, starts and shows the activity that an intent names, as Android does for startActivity. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        bindable(AudioService.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runServices();
        return activity;
    }

    /** Taps the launcher's entries in turn and returns the intent of the first that opens the named screen. */
    static Intent tap(Activity home, String screen) {
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            if (intent.getComponent().getClassName().endsWith("." + screen)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs every service that the app has started since, as Android would: a service that is
     * alive gets the intent on the same instance; an IntentService ends once its queue is empty.
     */
    static void runServices() throws ClassNotFoundException {
        idle(0);
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            runWorkers();
            idle(0);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (controller.get() instanceof IntentService) {
                controller.destroy();
                it.remove();
            }
        }
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) throws ClassNotFoundException {
        return (T) service(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(String className) throws ClassNotFoundException {
        if (servicesOwner != app()) {
            services.clear();
            servicesOwner = app();
        }
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return controller;
    }

    /** Lets bindService reach the running instance of a service, as Android does. */
    static void bindable(Class<? extends Service> type) throws ClassNotFoundException {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                service(type).onBind(new Intent(app(), type)));
    }

    /** Holds the work queued on background loopers, such as an IntentService's, until runWorkers. */
    static void pauseWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).pause();
            }
        }
    }

    /** Lets every background looper, such as an IntentService's, run until it is idle. */
    static void runWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).unPause();
                shadowOf(looper).idle();
            }
        }
    }

    /** The broadcasts sent with the given action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Waits up to ten seconds for work on another thread, such as an AsyncTask's, then runs the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        idle(0);
    }

    /** Stands in for the device's decoder: every sound opens, and lasts the given time. */
    static void decoder(int durationMs) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk-offset:" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    static void contextMenu(View row, String title) {
        row.performLongClick();
        idle(0);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    /** Lets the main looper run for the given time. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The texts that the activity's window shows, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
