package com.galtalix.libserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import com.galtalix.stubs.GameServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the server stand-in on the port of the shipped settings, a fresh library, and
 * waiting for the library's answers. As a base class it runs the server and the library around
 * each test.
 */
public abstract class TestSupport {
    protected GameServer mServer;
    protected Application mContext;

    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        mContext = initLibrary();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    public static GameServer startServer() throws IOException {
        GameServer server = new GameServer(8089, new File("stubs/data"));
        server.start();
        return server;
    }

    /** Forgets the library that an earlier test in this sandbox started. */
    public static void forgetLibrary() {
        AFServerLib.sInstance = null;
    }

    public static Application initLibrary() {
        forgetLibrary();
        Application context = RuntimeEnvironment.getApplication();
        AFServerLib.init(context);
        return context;
    }

    /** Collects the broadcasts of these actions. */
    public static List<Intent> listen(String... actions) {
        final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Sends a request broadcast and returns its answer. */
    public static Intent request(String action, String responseAction, Intent extras) throws InterruptedException {
        List<Intent> answers = listen(responseAction);
        RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction(action));
        return await(answers, 1);
    }

    /** Runs the main looper until the list holds count items (10 s at most); returns the last. */
    public static <T> T await(List<T> got, int count) throws InterruptedException {
        long deadline = System.nanoTime() + 10000000000L;
        while (got.size() < count && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + count + ", got " + got, got.size() >= count);
        return got.get(count - 1);
    }

    /** Runs the main looper for a while, for checking that nothing more comes. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
