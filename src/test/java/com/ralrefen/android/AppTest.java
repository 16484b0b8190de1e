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

import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.stubserver.StubServer;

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
    private ServiceController<WebCallService> service;

    @Before
    public void startApp() throws Exception {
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
        for (Field f : cls.getDeclaredFields()) {
            if (f.getType() == ServiceConnection.class) serviceReady();
        }
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /**
     * Plays Android's part for the realtime service: it is created and started once, just before
     * the first screen that binds it, and each binding screen gets its binder.
     */
    protected WebCallService serviceReady() {
        if (service == null) {
            service = Robolectric.buildService(WebCallService.class).create().startCommand(0, 1);
        }
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), WebCallService.class), service.get().onBind(new Intent()));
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
