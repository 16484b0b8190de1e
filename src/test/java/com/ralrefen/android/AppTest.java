package com.ralrefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ralrefen.android.Activity.AppUsrActivity;
import com.bumptech.glide.Glide;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.stubserver.StubServer;

import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import io.agora.rtc.RtcEngine;
import io.socket.client.IO;
import okhttp3.OkHttpClient;

/**
 * Runs the app as Android would under Robolectric, against the back-end replacement on loopback:
 * the manifest's Application and launcher, started activities opened in turn, and the realtime
 * service created and bound when a screen asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.DeviceContext.class, AppTest.DeviceGeocoder.class})
public abstract class AppTest {
    /** GlobalAppFunc's plain values as a fresh process has them. */
    private static Map<Field, Object> freshGlobals;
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
        // The device's media: sounds such as the ring tone can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = StubServer.start();
        // Each test is a fresh process: the app's shared statics start from their first values.
        if (freshGlobals == null) {
            freshGlobals = new HashMap<>();
            for (Field f : GlobalAppFunc.class.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (!Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers()) && (t.isPrimitive() || t == String.class)) {
                    f.setAccessible(true);
                    freshGlobals.put(f, f.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> e : freshGlobals.entrySet()) e.getKey().set(null, e.getValue());
        // A fresh process has a fresh socket.io connection pool and no cached connection managers:
        // connections left by earlier tests neither hold nor close the app's.
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        OkHttpClient pool = new OkHttpClient();
        IO.setDefaultOkHttpCallFactory(pool);
        IO.setDefaultOkHttpWebSocketFactory(pool);
        // UtilSh keeps the first Application's preferences; each test has a fresh Application.
        Field sp = UtilSh.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        UtilSh.init(app());
        // The device's own id, as Android gives each app (16 hex digits).
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong() | Long.MIN_VALUE));
    }

    @After
    public void stopApp() {
        if (service != null) {
            // The process ends: nothing of its socket may reach the next test's main looper.
            service.get().socket.off();
            service.destroy();
        }
        RtcEngine.destroy();
        Glide.tearDown();
    }

    /**
     * The device's side of a Context, where Robolectric differs from Android (API 35): a
     * ServiceConnection is connected once per connection, not once per bindService call; and
     * ACTION_CLOSE_SYSTEM_DIALOGS sent by an app is dropped, as Android 12 and later do.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {
        static final Set<ServiceConnection> bound = Collections.newSetFromMap(new WeakHashMap<>());

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            return !bound.add(conn) || super.bindService(intent, conn, flags);
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            bound.remove(conn);
            super.unbindService(conn);
        }

        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) super.sendBroadcast(intent);
        }
    }

    /** The device's geocoder (a Google service on phones): the country of each place a fix was made at. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final Map<String, String> countries = new ConcurrentHashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            String code = countries.get(latitude + "," + longitude);
            if (code == null) return Collections.emptyList();
            Address a = new Address(Locale.getDefault());
            a.setCountryCode(code);
            return Collections.singletonList(a);
        }
    }

    /** A GPS fix here and now, at a place that the device's geocoder puts in this country. */
    protected static Location fix(double lat, double lng, String country) {
        DeviceGeocoder.countries.put(lat + "," + lng, country);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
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
        Activity launcher = launch(null);
        AppUsrActivity main = next(AppUsrActivity.class);
        closed(launcher); // it finished as it opened the main screen
        // The realtime service has connected: what the screens send through it reaches the server.
        until("app connected", () -> server.realtime.isOnline(me.optString("user_id")));
        return main;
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

    /** Plays Android's part when a screen finishes or is left: pause, stop and destroy it. */
    protected static void closed(Activity a) {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(a);
        android.callActivityOnStop(a);
        android.callActivityOnDestroy(a);
        // As Android does for a destroyed activity, its window goes away and is laid out no more.
        View decor = a.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) a.getWindowManager().removeViewImmediate(decor);
    }

    protected WebCallService service() {
        return service.get();
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds. A step is
     * at most 100 ms, so the app's clock never runs ahead of the servers' replies.
     */
    protected static void until(String what, BooleanSupplier condition) {
        long last = System.currentTimeMillis(), end = last + 20000;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, Math.max(1, now - last))));
            last = now;
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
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
