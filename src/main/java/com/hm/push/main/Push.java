/*
 * Starts and stops the host app's push service. The static fields are filled beforehand by initId,
 * initPath and initServiceAction, and start reads them into the service intent, so those calls
 * must come first. start deletes a cache-directory marker file named dexhasenable, starts the
 * service, then checks two seconds later on the main thread whether the marker exists again;
 * PushManager.connect creates it. If the marker is missing, or start throws, returnToMars
 * broadcasts message type 5 to the host package and the service is stopped.
 */
package com.hm.push.main;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hm.push.core.BroadcastActions;
import com.hm.push.util.Logger;

import java.io.File;
import java.util.List;

public class Push {
    private static final String LOGTAG = "push";

    /**
     * Both start and stop build their intent from this action, so changing it between the two
     * calls makes stop target a different service.
     */
    private static String serviceAction = "com.moretv.push.dex.service";//默认启动的service
    private static String mDexPath = null;
    private static String mDexPathDir = null;

    /**
     * Filled by position in initId; an entry missing from a shorter list keeps its earlier value,
     * and null values go into the start intent as null extras.
     */
    private static String mUid = null;
    private static String mGuid = null;
    private static String mDeviceId = null;


    /**
     * 初始化apk发送出来的广播事件,必须以包名作为前缀,避免冲突
     */
    private static void initBroadcast(Context context) {
        String packageName = context.getPackageName();
        // These are static fields that PushManager also writes with the same values, so both sides
        // use matching action names for the same package.
        BroadcastActions.outMsg = packageName + ".push.outmsg";
        BroadcastActions.inMsg = packageName + ".push.inmsg";
    }

    public static void initId(List<String> ids) {
    	if (ids != null) {
    		// Index 0 is the uid, 1 the guid and 2 the device id; a two-element list sets only uid
    		// and guid.
    		if (ids.size() > 0) {
    			mUid = ids.get(0);
    		}
    		if (ids.size() > 1) {
    			mGuid = ids.get(1);
    		}
    		if (ids.size() > 2) {
    			mDeviceId = ids.get(2);
    		}
    	}
    }
    
    /**
     * dex文件路径
     */
    public static void initPath(String dexPath, String dexPathDir) {

        mDexPath = dexPath;
        mDexPathDir = dexPathDir;
    }

    /**
     * 初始化业务自己启动的service,该值须与manifest文件中的action一致
     */
    public static void initServiceAction(String action) {
        serviceAction = action;
    }


    /**
     * 终端是否启用dex
     */
    private static boolean isDexEnable() {
        return true;
    }


    /**
     * dex不启用,则通知业务
     */
    public static void returnToMars(Context context) {

        try {
            Logger.info(LOGTAG, "dex disable , return to mars");
            // ErrorCode is put as an empty string here, while PushManager.sendMsgOut puts it as an
            // int.
            Intent returnIntent = new Intent(BroadcastActions.outMsg);
            returnIntent.putExtra("msgType", 5);
            returnIntent.putExtra("ErrorCode", "");
            returnIntent.putExtra("msg", "");
            returnIntent.putExtra("deviceLoginResponse", "");
            returnIntent.setPackage(context.getPackageName());
            context.sendBroadcast(returnIntent);

        } catch (Exception e) {
            Logger.error(LOGTAG, "returnToMars...", e);
        }
    }


	public static void start(final Context context) {
		initBroadcast(context);
		try {
			 if (isDexEnable()) {  
				// 删除原来的LOCK文件
				File dexlock = new File(context.getCacheDir(),"dexhasenable");
				// Removing an old marker makes the delayed check pass only if it is created again
				// during this run.
				if (dexlock.exists()) {
					dexlock.delete();
				}
	
				Logger.info(LOGTAG, "call start()..." + mUid + "," + mGuid + ","+ mDeviceId);   
				 
				Intent intent = new Intent(serviceAction);
				intent.putExtra("dexPath", mDexPath);
				intent.putExtra("dexPathDir", mDexPathDir);
				intent.putExtra("uid", mUid);
				intent.putExtra("guid", mGuid);
				intent.putExtra("deviceId", mDeviceId);
				// Limiting the intent to the host package keeps the service lookup inside this
				// app.
				intent.setPackage(context.getPackageName());   
		
				context.startService(intent); 
				Logger.info(LOGTAG, "end start()...");   
				 
				// 通知业务出现异常
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								File dexLock = new File(context.getCacheDir(),"dexhasenable");
								// Example: if connect has not run within 2000 ms, the marker is
								// still absent and the service is stopped.
								if(!dexLock.exists()){
									Logger.warn(LOGTAG, "dex has not enable,back to mars and stop service");
									// 退回mars
									returnToMars(context);
									// 停止服务
									stop(context);
								}else {
									Logger.warn(LOGTAG, "dex has start work");
								}
							}
						}, 2000L);   
		   }else {
		    	 returnToMars(context);
			 }
		} catch (Exception e) {
			Logger.error(LOGTAG, "start...", e);   
			// Any failure while starting falls back to the same notice; returnToMars catches its
			// own exceptions.
			returnToMars(context);
		}
	}
    
	
	/**
     * 停止服务
     */
    public static void stop(Context context) {  

    	try { 
            Logger.info(LOGTAG, "call stop()...");

			// Only the action and the package are set, which is enough to name the same service
			// that start launched.
			Intent intent = new Intent(serviceAction);
			intent.setPackage(context.getPackageName());
   
			context.stopService(intent); 
			Logger.info(LOGTAG, "end stop()..."); 
        }catch (Exception e) {
        	Logger.error(LOGTAG, "stop...", e);   
        }
    }
}
