/*
 * Handles the connection callbacks from PersistentConnect and passes most of them on through
 * PushManager.sendMsgOut: type 1 on login, type 2 on user login, type 3 with code 5 when the
 * connection is unavailable, and type 4 for each received message. User-login JSON fills the
 * inherited userInfo and sets loggedIn, while user logout clears userInfo and only logs.
 */
package com.hm.push.service;

import android.util.Log;

import com.hm.push.core.PersistentConnect;
import com.hm.push.data.UserInfo;
import com.hm.push.util.Logger;
import com.hm.push.util.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentConnectImpl extends PersistentConnect {

	public PersistentConnectImpl(PushManager pm,RequestParams params) {
		super(params);
		// This is assigned after super(params) returns, so pushManager is still null while the
		// base constructor runs.
		this.pushManager = pm;
	}

	private PushManager pushManager;

	@Override
	public void onAvailable() {
		Log.d("PersistentConnectImpl", "available : ");
	}

	@Override
	public void onUnavailable(int errorCode, String errMsg) {
		Logger.info("PersistentConnectImpl", "unAvaliable-errorCode : " + errorCode
				+ " errorMsg : " + errMsg);
		pushManager.sendMsgOut(3,5, errMsg,null);
	}

	@Override
	public void onReceive(String result) {
		Logger.info("PersistentConnectImpl", "onReceive : " + result);
		pushManager.sendMsgOut(4, 0, result, null);
	}
	
	@Override
	public void onLogin(String result) {
		userId = result;
		// A user cached by an earlier onUserLogin is logged in again with the new device login.
		if (userInfo != null) {
			login(userInfo);
		}
		pushManager.sendMsgOut(1, 0, null, result);
	}

	@Override
	public void onUserLogin(String result){
		try {
			// Malformed JSON throws before userInfo is replaced, so the old userInfo and loggedIn
			// stay as they were, but the type 2 broadcast below still carries the raw text.
			JSONObject json = new JSONObject(result);
			userInfo = new UserInfo();
			userInfo.setAccountId(json.optString("account_id"));
			userInfo.setNickName(json.optString("nickname"));
			userInfo.setPhone(json.optString("phone"));
			userInfo.setType(json.optString("account_type"));
			loggedIn = true;
			Logger.info("PersistentConnectImpl", "onUserLogin : " + userInfo.toString());
		} catch (JSONException e) {
		}
		pushManager.sendMsgOut(2, 0, result, null);  // 通知类型2：用户登录
	}

	@Override
	public void onUserLogout(String result){
		// userInfo is cleared before parsing, so even unreadable JSON drops the cached user;
		// loggedIn turns false only when parsing succeeds, and nothing is broadcast.
		userInfo = null;
		UserInfo out = null;
		try {
			out = new UserInfo();
			JSONObject js = new JSONObject(result);
			out.setAccountId(js.optString("account_id"));
			out.setNickName(js.optString("nickname"));
			out.setPhone(js.optString("phone"));
			out.setType(js.optString("account_type"));
			loggedIn = false;
			Logger.info("PersistentConnectImpl", "onUserLogout : " + out.toString());
		} catch (JSONException e) {
		}
	}
}
