/*
 * Keeps one push connection alive. connect() hands open() to the executor, which asks the dispatch
 * URL from the app's meta-data for a host and port, opens a PushClient there and sends the first
 * command; replies come back through dispatch() to the abstract callbacks a subclass implements. A
 * failure calls onUnavailable and scheduleReconnect, which posts a fresh connect() 5 s later on
 * the main looper, where the 60 s heartbeat also runs. The connecting, closed and client fields,
 * changed under this object's lock, allow at most one attempt or connection at a time and none
 * after close().
 */
package com.hm.push.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.hm.push.connect.PushClient;
import com.hm.push.data.UserInfo;
import com.hm.push.http.HttpClient;
import com.hm.push.http.HttpResponse;
import com.hm.push.protocol.Packet;
import com.hm.push.receiver.ReconnectReceiver;
import com.hm.push.util.Logger;
import com.hm.push.util.RequestParams;
import com.hm.push.util.executor.ExecutorManager;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persistent connection to the push server: dispatch over HTTP, then a socket with device
 * login, heartbeats, user login and logout, and pushed messages. Failed attempts are tried again
 * after 5 s until close. Network work runs on the executor; timers run on the main looper.
 */
public abstract class PersistentConnect {
    private static final String TAG = "PersistentConnect";

    protected String userId;
    protected UserInfo userInfo;
    protected boolean loggedIn;

    private final RequestParams params;
    private final ExecutorManager executorManager = new ExecutorManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private ReconnectReceiver reconnectReceiver;
    /**
     * Volatile because sendPacket reads it on executor threads without taking the lock.
     */
    private volatile PushClient client;
    private boolean connecting;
    private boolean closed;

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    /**
     * Reposts itself every 60 s, so the heartbeat command repeats until disconnect() removes this
     * task.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            send(268435488, null);
            handler.postDelayed(this, 60 * 1000);
        }
    };

    public PersistentConnect(RequestParams params) {
        this.params = params;
    }

    public abstract void onAvailable();

    public abstract void onUnavailable(int errorCode, String errMsg);

    public abstract void onReceive(String result);

    public abstract void onLogin(String result);

    public abstract void onUserLogin(String result);

    public abstract void onUserLogout(String result);

    public ExecutorService getExecutor() {
        return executorManager.getCachedExecutor();
    }

    /**
     * Connects for the user and follows connectivity changes until close.
     */
    public void connect(Context context, String userId) {
        this.context = context;
        params.setUid(userId);
        // Registered only once, so a second call just updates the context and uid before
        // connecting; close() unregisters it.
        if (reconnectReceiver == null) {
            reconnectReceiver = new ReconnectReceiver(this);
            context.registerReceiver(reconnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        connect();
    }

    /**
     * Connects again with the stored context and user id; nothing when a connection is up or on
     * its way.
     */
    public synchronized void connect() {
        if (context == null || closed || connecting || client != null) {
            return;
        }
        connecting = true;
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    private void open() {
        int code;
        String msg;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = ai.metaData.getString("PC_DISPATCH_URL");
            HttpResponse response = HttpClient.postForm(url, params.buildRequestMap(context));
            code = response.getCode();
            msg = "dispatch failed: " + url;
            if (code == 200) {
                JSONObject json = new JSONObject(response.getBody());
                // A 200 status still fails unless the JSON code is 0. For example, a body with
                // code 3 and msg "bad" ends in onUnavailable(3, "bad") and a retry 5 s later, and
                // a body with no code counts as -1.
                code = json.optInt("code", -1);
                msg = json.optString("msg");
                if (code == 0) {
                    PushClient newClient = new PushClient(this, json.getString("host"), json.getInt("port"));
                    newClient.connect();
                    // close() may have run while the socket was opening; checking under the same
                    // lock means the fresh client is closed instead of being kept by a closed
                    // connection.
                    synchronized (this) {
                        connecting = false;
                        if (closed) {
                            newClient.close();
                            return;
                        }
                        client = newClient;
                    }
                    // The first command on the new socket carries the request parameters string;
                    // the heartbeat starts 60 s later.
                    send(268435968, params.getParamsString(context));
                    handler.postDelayed(heartbeatTask, 60 * 1000);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "connect failed", e);
            // Any exception in the lookup, the request, the JSON or the socket connect reports
            // code -1 with the exception's text.
            code = -1;
            msg = e.toString();
        }
        synchronized (this) {
            connecting = false;
        }
        onUnavailable(code, msg);
        scheduleReconnect(5 * 1000);
    }

    /**
     * Drops the socket and keeps the state, so connect() can go on from here.
     */
    public synchronized void disconnect() {
        // Also cancels a pending reconnect, so a disconnect() between attempts stops the retry
        // loop until connect() is called again.
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(heartbeatTask);
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Ends it all: the socket, the timers, the connectivity receiver and the executor.
     */
    public synchronized void close() {
        // Set first, so that an open() finishing later closes its client and connect() refuses new
        // attempts.
        closed = true;
        disconnect();
        if (reconnectReceiver != null) {
            context.unregisterReceiver(reconnectReceiver);
            reconnectReceiver = null;
        }
        executorManager.release();
    }

    /**
     * Drops the socket now and connects again after delay ms.
     */
    public void scheduleReconnect(long delay) {
        // Runs before posting, so the failed or stale client is closed and its heartbeat stopped;
        // when the task fires, connect() still does nothing if close() ran in the meantime.
        disconnect();
        handler.postDelayed(reconnectTask, delay);
    }

    public void login(UserInfo user) {
        userInfo = user;
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so any null field is left out of the JSON, user_id
            // included while the userId field is unset.
            json.putOpt("user_id", userId);
            json.putOpt("account_id", user.getAccountId());
            json.putOpt("nickname", user.getNickName());
            json.putOpt("phone", user.getPhone());
            json.putOpt("account_type", user.getType());
        } catch (JSONException e) {
            Logger.error(TAG, "login", e);
        }
        send(268435970, json.toString());
    }

    /**
     * @param user the user to log out, or null for the logged-in one
     */
    public void logout(UserInfo user) {
        if (user == null) {
            user = userInfo;
        }
        if (user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.putOpt("user_id", userId);
            json.putOpt("account_id", user.getAccountId());
        } catch (JSONException e) {
            Logger.error(TAG, "logout", e);
        }
        send(268435972, json.toString());
    }

    /**
     * Unknown commands are ignored; a body that isn't JSON makes the device login case throw
     * JSONException to the caller.
     */
    public void dispatch(int cmd, String body) throws JSONException {
        switch (cmd) {
            // device login
            case 268435969: {
                JSONObject json = new JSONObject(body);
                int code = json.optInt("code", -1);
                if (code == 0) {
                    onAvailable();
                    onLogin(json.optString("user_id"));
                } else {
                    onUnavailable(code, json.optString("msg"));
                    // A refused device login is handled like a failed connect: the socket is
                    // dropped and tried again in 5 s.
                    scheduleReconnect(5 * 1000);
                }
            }
            break;
            case 268435971:
                onUserLogin(body);
                break;
            case 268435973:
                onUserLogout(body);
                break;
            case 268435985:
                onReceive(body);
                break;
            case 268435489:
                Logger.debug(TAG, "heartbeat reply");
                break;
        }
    }

    public boolean sendPacket(Packet packet) {
        // Read once into a local, so a concurrent disconnect() that sets the field to null can't
        // strike between the check and the call; false when there is no client or the write fails.
        PushClient current = client;
        return current != null && current.send(packet);
    }

    private void send(final int cmd, String body) {
        final Packet packet = new Packet();
        packet.setCmd(cmd);
        packet.setBody(body);
        packet.setSeq(System.currentTimeMillis() / 1000);
        packet.setFlags(130);
        // The write runs on the executor, off the caller's thread, and its true or false result is
        // only logged.
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "send " + cmd + " : " + sendPacket(packet));
            }
        });
    }
}
