/*
 * Turns broadcasts carrying an int msgType and a string msg into actions on a shared PushManager.
 * onReceive reads the two extras and hands them to dispatchMessage, which logs a user in from
 * JSON, logs out, or stops push. Any failure is logged rather than rethrown.
 */
package com.hm.push.receiver2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hm.push.data.UserInfo;
import com.hm.push.main.Push;
import com.hm.push.service.PushManager;
import com.hm.push.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    private PushManager pushManager;

    public MessageReceiver(PushManager pm) {
        this.pushManager = pm;
    }

    /**
     * Type 0 expects msg to be a JSON object, and optString turns each missing key into an empty
     * string, so a partial object still triggers login; types other than 0, 1 and 2 do nothing.
     */
    private void dispatchMessage(Context ctx, int msgType, String msg) throws JSONException {
        Logger.debug("DexMsgReceiver", "msgType:" + msgType + ", msg:" + msg);
        switch (msgType) {
            case 0: {
                JSONObject json = new JSONObject(msg);
                UserInfo user = new UserInfo();
                user.setAccountId(json.optString("account_id"));
                user.setNickName(json.optString("nickname"));
                user.setPhone(json.optString("phone"));
                user.setType(json.optString("account_type"));
                pushManager.getConnection().login(user);
            }
            break;
            case 1:
                pushManager.getConnection().logout(null);
                break;
            case 2:
                Push.stop(ctx);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing msgType extra yields -1, which matches no case, so such a broadcast is only
        // logged.
        int msgType = intent.getIntExtra("msgType", -1);
        String msg = intent.getStringExtra("msg");
        try {
            dispatchMessage(context, msgType, msg);
        } catch (Exception e) {
            Logger.error("DexMsgReceiver", "receive msg error", e);
        }
    }
}
