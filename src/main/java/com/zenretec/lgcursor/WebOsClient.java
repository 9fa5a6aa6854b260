/*
 * Builds a RemoteSession for an Android app and forwards each public call to it unchanged. The
 * session gets a store over private SharedPreferences and an executor that runs tasks on the main
 * looper. Pairing data is kept per host under key_<host> and pin_<host>, so entries for different
 * TVs stay apart and forget clears both.
 */
package com.zenretec.lgcursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class WebOsClient {
    public interface Listener extends RemoteSession.Listener {}

    private final RemoteSession session;

    public WebOsClient(Context context, Listener listener) {
        // The application context avoids keeping the caller's Activity alive for as long as this
        // client exists.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("tv_pairings", Context.MODE_PRIVATE);
        RemoteSession.Store store = new RemoteSession.Store() {
            @Override public String key(String host) { return prefs.getString("key_" + host, null); }
            @Override public String pin(String host) { return prefs.getString("pin_" + host, null); }
            @Override public void paired(String host, String key, String pin) {
                SharedPreferences.Editor e = prefs.edit().putString("key_" + host, key);
                // A null pin leaves any earlier saved pin in place rather than removing it.
                if (pin != null) e.putString("pin_" + host, pin);
                e.apply();
            }
            @Override public void forget(String host) { prefs.edit().remove("key_" + host).remove("pin_" + host).apply(); }
        };
        Handler main = new Handler(Looper.getMainLooper());
        // Tasks given to this executor are queued and run later on the main thread, never inline
        // on the calling thread.
        Executor mainThread = runnable -> main.post(runnable);
        session = new RemoteSession(listener, store, mainThread);
    }

    public void connect(String host) { session.connect(host); }
    public void disconnect() { session.disconnect(); }
    public void close() { session.close(); }
    public void forget(String host) { session.forget(host); }
    public boolean isConnected() { return session.isConnected(); }
    public boolean isPointerReady() { return session.isPointerReady(); }
    public void move(double dx, double dy) { session.move(dx, dy); }
    public void click() { session.click(); }
    public void button(String name) { session.button(name); }
    public void scroll(int dx, int dy) { session.scroll(dx, dy); }
    public void volumeUp() { session.volumeUp(); }
    public void volumeDown() { session.volumeDown(); }
    public void toggleMute() { session.toggleMute(); }
    public void openSettings() { session.openSettings(); }
}
