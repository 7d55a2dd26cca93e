/*
 * Gathers device, network and app identity into request parameters in two forms. buildRequestMap
 * produces a signed map for a dispatch action, while buildJsonParams builds a JSON object carrying
 * the app secret and service id instead of the signing fields. Both read the instance fields
 * filled by the setters, plus manifest meta-data, NetworkUtil and DeviceInfo. The setters must
 * therefore run before building for uid, device id, group ids, guid and sn to appear.
 */
package com.hm.push.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    protected String sn;
    private String guid;
    private String uid;
    private String serviceId;
    private String deviceId;
    private String groupIds;

    // Reads the app key from the manifest meta-data
    public static String getAppKey(Context context) {
        // Stays an empty string when the package lookup fails or there is no meta-data; if
        // meta-data exists but lacks PC_APP_KEY, Bundle.getString returns null instead.
        String key = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                Logger.warn("PersistentConnect", "Get AppKey failed!");
            } else {
                key = ai.metaData.getString("PC_APP_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }

    public static String getAppSecret(Context context) {
        // Same lookup as getAppKey but for PC_APP_SECRET, with the same empty-string and null
        // outcomes; the value feeds both sign and the JSON body.
        String secret = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                Logger.warn("PersistentConnect", "Get AppSecret failed!");
            } else {
                secret = ai.metaData.getString("PC_APP_SECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return secret;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSn() {
        // A null or empty sn falls back to the device serial number, while both builders pass the
        // raw sn field to getAppVersion, so that call can still see null.
        return TextUtils.isEmpty(sn) ? DeviceInfo.getSerialNumber() : sn;
    }

    public String getParamsString(Context ctx) {
        // A failure while building yields an empty string rather than null.
        String info = "";
        try {
            info = buildJsonParams(ctx).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public HashMap<String, String> buildRequestMap(Context ctx) {
        HashMap<String, String> params = new HashMap<>();
        try {
            // round and timestamp are made once and used both inside sign and as plain fields, so
            // the signature matches the values sent beside it. The timestamp is in whole seconds,
            // e.g. 12345 ms becomes 12.
            String round = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis() / 1000;
            params.put("sn", getSn());
            params.put("mac", NetworkUtil.getMacAddress(ctx));
            params.put("client_ip", NetworkUtil.getClientIp(ctx));
            params.put("os", "android");
            params.put("os_version", DeviceInfo.getOsVersion());
            params.put("app_version", DeviceInfo.getAppVersion(ctx, sn));
            params.put("device_type", DeviceInfo.getDeviceType());
            // HashMap keeps null values, so uid, device_id and group_ids appear as null entries
            // when never set; only guid is replaced by an empty string.
            params.put("uid", getUid());
            params.put("action", "dispatch");
            params.put("app_key", getAppKey(ctx));
            params.put("round", round);
            params.put("sign", sign(ctx, round, timestamp));
            params.put("timestamp", String.valueOf(timestamp));
            params.put("version", String.valueOf(130));
            params.put("wifi-mac", NetworkUtil.getWifiMac(ctx));
            params.put("device_id", deviceId);
            params.put("group_ids", groupIds);
            params.put("guid", getGuid() == null ? "" : getGuid());
            params.put("sdk_version", "dex_1.1.5");
            params.put("dns", NetworkUtil.getDns());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    public JSONObject buildJsonParams(Context ctx) {
        JSONObject data = new JSONObject();
        try {
            // putOpt skips null values, so unset fields such as uid, service_id or device_id are
            // absent from the JSON rather than null.
            data.putOpt("sn", getSn());
            data.putOpt("mac", NetworkUtil.getMacAddress(ctx));
            data.putOpt("client_ip", NetworkUtil.getClientIp(ctx));
            data.putOpt("os", "android");
            data.putOpt("os_version", DeviceInfo.getOsVersion());
            data.putOpt("app_version", DeviceInfo.getAppVersion(ctx, sn));
            data.putOpt("device_type", DeviceInfo.getDeviceType());
            data.putOpt("uid", getUid());
            data.putOpt("service_id", getServiceId());
            data.putOpt("app_key", getAppKey(ctx));
            data.putOpt("app_secret", getAppSecret(ctx));
            data.putOpt("wifi-mac", NetworkUtil.getWifiMac(ctx));
            data.putOpt("device_id", deviceId);
            data.putOpt("group_ids", groupIds);
            data.putOpt("dns", NetworkUtil.getDns());
            data.putOpt("guid", getGuid() == null ? "" : getGuid());
            data.putOpt("sdk_version", "dex_1.1.5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    // Signature over the app secret, the random round and the timestamp
    private static String sign(Context context, String round, long timestamp) {
        // The inputs are joined without separators: secret, then the UUID round, then the seconds
        // timestamp, so a timestamp of 12 makes the text end in 12.
        return HashUtil.signDigest(getAppSecret(context) + round + timestamp);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupIds(String id) {
        this.groupIds = id;
    }
}
