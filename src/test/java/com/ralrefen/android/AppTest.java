package com.ralrefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.agora.rtc.RtcEngine;

/**
 * Runs the app as Android would under Robolectric, against the back-end replacement on loopback:
 * the manifest's Application and launcher, started activities opened in turn, and the realtime
 * service created and bound when a screen asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    /** The signed-in user as the server holds it. */
    protected JSONObject me;
    private ServiceController<WebCallService> service;

    @Before
    public void startApp() throws Exception {
        // Retrofit picks its platform once, by the VM's name: as on a device, its callbacks then
        // run on the main thread. (Only for this class's loading: netty must see the real name.)
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        System.setProperty("java.vm.name", vm);
        server = StubServer.start();
        // UtilSh keeps the first Application's preferences; each test has a fresh Application.
        Field sp = UtilSh.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        UtilSh.init(app());
    }

    @After
    public void stopApp() {
        if (service != null) service.destroy();
        RtcEngine.destroy();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A user the server knows (with these profile keys) whose session the app has stored: the
     * launcher restores it and opens the main screen.
     */
    protected AppUsrActivity signedIn(JSONObject profile) throws Exception {
        me = server.store.newUser(profile);
        UtilSh.putValue("username", me.getString("user_id"));
        UtilSh.putValue("login_method", "google");
        UtilSh.save();
        launch(null);
        return next(AppUsrActivity.class);
    }

    /** Opens the launcher activity that the manifest names, with the given intent data if any. */
    protected Activity launch(Intent data) throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (data != null) intent.setAction(data.getAction()).setData(data.getData());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the app to start an activity of this class and opens it with the app's intent. */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent[] started = new Intent[1];
        until("start of " + cls.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) started[0] = i;
            return started[0] != null;
        });
        boolean binds = false, first = service == null;
        for (Field f : cls.getDeclaredFields()) binds |= f.getType() == ServiceConnection.class;
        if (binds) {
            // Plays Android's part for the realtime service: the first screen that binds it has it
            // created, started and bound, and every binding screen gets its binder.
            if (first) service = Robolectric.buildService(WebCallService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), WebCallService.class), service.get().mBinder);
        }
        T activity = Robolectric.buildActivity(cls, started[0]).setup().get();
        // Started after the screen has its callbacks, as the service's start and bind are queued
        // behind the screen's own start on Android.
        if (binds && first) service.startCommand(0, 1).bind();
        return activity;
    }

    protected WebCallService service() {
        return service.get();
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    protected static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
