/*
 * Owns the persistent connection, a receiver for the package's incoming action, and the device
 * values in mDeviceInfo. connect creates the dexhasenable marker that Push.start checks, then
 * connects with the stored uid or a saved fallback. disconnect acts once per connect: it closes
 * the connection, sends type 5, unregisters the receiver and stops the service. After that,
 * sendMsgOut sends nothing until connect runs again.
 */
package com.hm.push.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hm.push.core.BroadcastActions;
import com.hm.push.core.PersistentConnect;
import com.hm.push.receiver2.MessageReceiver;
import com.hm.push.main.Push;
import com.hm.push.util.Logger;
import com.hm.push.util.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PushManager {

	public PushManager(Context context) {
		Logger.debug(LOGTAG, " --> dexversion :dex_1.1.5");
		initBroadcast(context);
		mContext = context;
		// Field initializers run before this constructor body, so mDeviceInfo is already set here
		// even though it is declared below.
		connection = new PersistentConnectImpl(this, mDeviceInfo);
		initReceiver(context);
	}

	private static final String LOGTAG = "pushManager";
	private Context mContext;
	private PersistentConnect connection;
	private boolean mHasDisconnect = true;
	private MessageReceiver msgReceiver ;
	private RequestParams mDeviceInfo = new RequestParams();

	/**
	 * 初始化apk发送出来的广播事件,必须以包名作为前缀,避免冲突
	 * */

	private void initBroadcast(Context context) {
		String packageName = context.getPackageName();
		BroadcastActions.outMsg = packageName + ".push.outmsg";
		BroadcastActions.inMsg = packageName + ".push.inmsg";
	}
	// 初始化
	
	private void initReceiver(Context context) {
		msgReceiver = new MessageReceiver(this);
		IntentFilter msgFilter = new IntentFilter(BroadcastActions.inMsg);
		context.registerReceiver(msgReceiver,msgFilter);
	}
    //销毁
	private void unInitReceiver(Context context) {
		if(msgReceiver != null ){
			// This is sent while mHasDisconnect is still true, because disconnect clears the flag
			// only afterward, so the type 5 broadcast does go out.
			sendMsgOut(5,0, null,null);
			context.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
	}


	/**
	 * 建立连接
	 */
	public void connect() {
		Logger.info(LOGTAG,"connect()...");
		// Setting the flag lets sendMsgOut broadcast again after an earlier disconnect, and the
		// receiver is registered again if disconnect removed it.
		mHasDisconnect = true;
		if (msgReceiver == null) {
			initReceiver(mContext);
		}
		String userId = mDeviceInfo.getUid();
		
		File dexlock = new File(mContext.getCacheDir(),"dexhasenable");
        // Creating the marker signals Push.start's delayed check that the service is running; if
        // creation fails, that check will stop the service.
        if(!dexlock.exists()){
        	try {
				dexlock.createNewFile();
			} catch (IOException e) {
				Logger.error( LOGTAG,"create lock file faild", e);
			}
        }
		if(TextUtils.isEmpty(userId)) {   //取不到userId
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("sharePreferenceInfo", Context.MODE_PRIVATE);
			// If no uid was set and nothing is saved under userId, the literal default is used.
			userId = sharedPreferences.getString("userId", "1111111");
		}
		connection.connect(mContext, userId);
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		Logger.info(LOGTAG,"disconnect()...");
		// Calling it twice in a row does nothing the second time, because only connect sets the
		// flag back to true.
		if (mHasDisconnect) {
			connection.close();
			unInitReceiver(mContext);
			mHasDisconnect = false;
			Push.stop(mContext);
		}
	}
	public PersistentConnect getConnection() {
		return connection;
	}

	public Context getContext() {
		return mContext;
	}

	// -----------------保存需要的设备信息----------------
	/**
	 * 初始化值
	 * */
	public void initValue(List<String> deviceValues) {
		// The order is uid, sn, guid, serviceId, groupIds, deviceId, so the guid is at index 2
		// here, not index 1 as in Push.initId.
		if (deviceValues != null) {
			if (deviceValues.size() > 0) {
				mDeviceInfo.setUid(deviceValues.get(0));
			}
			if (deviceValues.size() > 1) {
				mDeviceInfo.setSn(deviceValues.get(1));
			}
			if (deviceValues.size() > 2) {
				mDeviceInfo.setGuid(deviceValues.get(2));
			}
			if (deviceValues.size() > 3) {
				mDeviceInfo.setServiceId(deviceValues.get(3));
			}
			if (deviceValues.size() > 4) {
				mDeviceInfo.setGroupIds(deviceValues.get(4));
			}
			if (deviceValues.size() > 5) {
				mDeviceInfo.setDeviceId(deviceValues.get(5));
			}
		}
	}

	//发送广播
	
	public void sendMsgOut(int msgType, int errorCode, String msg,String loginResponse) {
		// Messages are dropped while the flag is false, that is, after disconnect and before the
		// next connect.
		if (mHasDisconnect) {
			Intent intent = new Intent(BroadcastActions.outMsg);
			intent.putExtra("msgType", msgType);
			intent.putExtra("ErrorCode", errorCode);
			intent.putExtra("msg", msg);
			intent.putExtra("deviceLoginResponse", loginResponse);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}
}
