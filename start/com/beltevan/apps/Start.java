package com.beltevan.apps;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The start: Robolectric is the Android host. It launches the launcher screen Audio587780 as the
 * system would, builds and binds the services the screen binds, hands every started service
 * intent to its service (an IntentService on its own worker thread, as on a device), then prints what the screen shows and writes target/screen.png.
 * Managed dialogs run Android's own code (ManagedDialogs, named in robolectric.properties).
 * Run it with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The services the host has created, one each, as Android keeps them. */
    static final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents that only bind: Robolectric records a bind with the started intents. */
    static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Audio587780 screen = launch().get();
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + adapter.getItem(i).title);
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    /** Launches the screen as the system would and serves what it starts and binds. */
    static ActivityController<Audio587780> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same with the given launch intent (its extras ask the screen for more). */
    static ActivityController<Audio587780> launch(Intent launcher) throws Exception {
        services.clear();
        bindOnly.clear();
        bindable(AudioService.class, "com.beltevan.apps.audio.action.START", "com.beltevan.apps.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        Application app = RuntimeEnvironment.getApplication();
        bindOnly.add(new Intent.FilterComparison(new Intent("com.beltevan.apps.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        launcher.setClass(app, Audio587780.class);
        ActivityController<Audio587780> controller = Robolectric.buildActivity(Audio587780.class, launcher).setup();
        serve();
        return controller;
    }

    /**
     * Gives the app the statics of a new process: Robolectric runs every test in one process, but
     * Android starts the app in a fresh one. Each test calls it first.
     */
    static void freshProcess() throws Exception {
        String[][] statics = {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.beltevan.apps.AudioService", "instance"}, {"com.beltevan.apps.AudioCacheService", "cacheMaps"}};
        for (String[] name : statics) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Audio587780_PlaylistManager.setCurrentPlaylist(null);
        Audio587777_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates a service and registers its binder for binds with these actions, as the host does. */
    static <T extends Service> T bindable(Class<T> type, String... actions) {
        T service = service(type);
        Application app = RuntimeEnvironment.getApplication();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Hands each started intent to its service until none is left, running the main thread's
     * work and background tasks in between. An IntentService handles its intent in turn.
     */
    static void serve() throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = host.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            service.onStartCommand(intent, 0, round);
            if (service instanceof IntentService) {
                shadowOf((Looper) worker.get(service)).idle();
            }
        }
    }

    /** Runs the main thread's queue and lets background tasks finish. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's managed dialogs: Activity's own showDialog, dismissDialog and removeDialog (with
     * onPrepareDialog on each show, a dismiss on remove, and their saving across a recreate), in
     * place of Robolectric's simplified map.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected void showDialog(int id) {
            reflector(Dialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
