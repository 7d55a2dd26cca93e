package com.hm.push.core;

/**
 * Actions of the broadcasts between the library and the app, prefixed with the app's package name
 * by Push and PushManager.
 */
public class BroadcastActions {

    /** library to app */
    public static String outMsg;

    /** app to library */
    public static String inMsg;
}
