/*
 * Drives the services under Robolectric, where startService only queues intents. Each settle pass
 * keeps one controller per service class, hands queued intents to onStartCommand, idles the worker
 * loopers where onHandleIntent runs, runs the paused AsyncTask executor, and idles the main
 * looper, where local broadcasts arrive. start installs that executor and the recording receiver,
 * so the tests and run call it first.
 */
package com.solvetra.lefa.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start. Android is the host of AudioCacheService; here Robolectric stands in for it, and this
 * class plays Android's part: it creates each service that gets started, hands it its intents,
 * and idles the loopers until nothing is left. Commands: download:URI delete:URI save:NAME
 * load:NAME switch:NAME merge:NAME. It prints every broadcast the service sends, then the items
 * that the commands named. The tests use it as their host too, as a rule that ends the services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRunner extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so a second start of the same class goes to the
     * instance already created, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Installed as the AsyncTask executor in start, so FileDeleteTask work waits until settle
     * calls runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Raised for every delivered intent, giving each onStartCommand a fresh start id.
     */
    private int startId;

    public static void main(String[] args) {
        // JUnitCore.runClasses takes only classes, so the commands travel in a system property
        // that run reads back.
        System.setProperty("audiocache.commands", String.join(" ", args));
        Result result = JUnitCore.runClasses(AudioCacheRunner.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures().get(0).getTrace());
        }
        // Robolectric's threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AudioCacheService service = start();
        Set<String> keys = new LinkedHashSet<>();
        for (String command : System.getProperty("audiocache.commands", "").trim().split("\\s+")) {
            int colon = command.indexOf(':');
            String verb = command.substring(0, colon + 1);
            String value = command.substring(colon + 1);
            if (verb.equals("download:") || verb.equals("delete:")) {
                keys.add(value);
                app.startService(new Intent(app, AudioCacheService.class)
                        .setAction(verb.equals("download:") ? AudioCacheService.ACTION_DOWNLOAD : AudioCacheService.ACTION_DELETE)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, value));
            } else if (verb.equals("save:") || verb.equals("load:")) {
                app.startService(new Intent(app, AudioCacheService.class)
                        .setAction(verb.equals("save:") ? AudioCacheService.ACTION_SAVE_CACHE : AudioCacheService.ACTION_LOAD_CACHE)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, value));
            } else if (verb.equals("switch:")) {
                service.switchCacheFile(value, false);
            } else if (verb.equals("merge:")) {
                app.startService(new Intent(app, AudioCacheLoader.class)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, value)
                        .putExtra("com.solvetra.lefa.music.extra.MERGE_AND_DELETE", true));
            } else if (command.length() > 0) {
                throw new IllegalArgumentException("unknown command " + command);
            }
            // Settling after each command lets it finish, broadcasts included, before the next
            // begins.
            settle();
        }
        for (String key : keys) {
            CacheItem item = service.getCacheItem(key);
            System.out.println("item " + key + " status=" + item.status + " flag=" + item.flag + " path=" + item.path);
        }
    }

    /** Starts AudioCacheService with ACTION_START and records every broadcast that it sends. */
    AudioCacheService start() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if the filter has each of its categories, so this also lets
        // through broadcasts carrying the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Done before the service starts so that every AsyncTask it runs lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Everything up to the last dot is cut off: an action ending in .broadcast.SAVED
                // prints as SAVED, and an extra key ending in .STATUS with value QUEUED prints as
                // STATUS=QUEUED.
                StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }, filter);
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        settle();
        // The ACTION_START intent was delivered in settle, which stored the controller under the
        // service's class name.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Ends the services, as Android does, so that their receivers hear no later test. */
    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that a later start builds new controllers and calls onCreate again.
        services.clear();
    }

    /** Runs what was started, the background work and the main looper, until nothing is left. */
    void settle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            // Each intent is taken off the queue once; create runs onCreate only when the class
            // has no controller yet.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(intent), intent).create();
                    services.put(intent.getComponent().getClassName(), controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Background AsyncTask work runs here; its results are posted to the main looper,
            // which is idled next.
            tasks.runAll();
            // A pass counts as busy only if it delivered an intent or found work on the main
            // looper.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server on this machine that answers every request with body, of the given type. */
    static HttpServer serve(String type, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress on the returned server gives.
        // The server runs until the caller stops it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The actions of the recorded broadcasts, in order. */
    List<String> actions() {
        // A new list, so clearing broadcasts afterwards leaves it unchanged.
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
