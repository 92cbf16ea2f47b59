/*
 * Reports app, device and license details to a remote service and tracks license expiry in the
 * private preferences file named Log. uploadLogToServer runs on a new thread. It ensures a random
 * user id exists, and builds and stores a new log entry when checkLog finds that the license type,
 * SDK version, app name, OS version or manufacturer changed. It then asks the server for its clock
 * gap through checkServerIAT. With stored entries pending it uploads them one by one through
 * uploadLog; otherwise it sends a license check that updates the isExpiredCount counter. Each
 * request carries a token from makeJwt, built from device time corrected by that gap.
 */
package com.jalvolix.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

class IndexController {

    /**
     * Base address prepended to every endpoint path below; it is public and mutable, so changing
     * it redirects all requests.
     */
    public static String SERVERIP = "https://sdk-server.example";

    /**
     * Returns at once; all work, including preference writes, happens on the spawned thread and in
     * the network callbacks.
     */
    public static void uploadLogToServer()
    {
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // Waits one second before reading the context; an interrupt during the
                            // wait is rethrown and ends this thread without doing anything.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        // Each step here returns quietly when the context or the Log preferences
                        // are unavailable.
                        Context context = MaxstAR.getApplicationContext();
                        if(context == null)
                        {
                            return;
                        }

                        SharedPreferences localLog = context.getSharedPreferences("Log",Context.MODE_PRIVATE);
                        if(localLog == null)
                        {
                            return;
                        }

                        // isExpiredCount reaches 3 only after three expired license replies in a
                        // row, since an active reply resets it to 0; from then on each run reports
                        // license_expired 1 to the tracker.
                        if( localLog.getInt("isExpiredCount", 0) > 2)
                        {
                            TrackerManager.getInstance().addTrackerData("{\"license_expired\":1}", false);
                        }

                        // A random id is created once and kept, so every later log entry from this
                        // install carries the same AppUserUid.
                        if(localLog.getString("AppUserUid", "" ) == "")
                        {
                            String uuid = UUID.randomUUID().toString();
                            SharedPreferences.Editor edit = localLog.edit();
                            edit.putString("AppUserUid", uuid);
                            edit.commit();
                        }

                        Set<String> logSet = localLog.getStringSet("Log", new HashSet<String>());

                        // A new entry is stored only when checkLog sees a change, so an unchanged
                        // setup adds nothing on later runs.
                        if(checkLog())
                        {
                            String logData = createLog();
                            if(logData == "")
                                return;

                            logSet.add(logData);
                            SharedPreferences.Editor edit = localLog.edit();
                            edit.putStringSet("Log", logSet);
                            edit.commit();

                            // Storing the current values makes checkLog return false on the next
                            // run until one of them changes again.
                            Resources appR = context.getResources();
                            CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));

                            String LicenseType = getOriginalLicenseTypeString();
                            String SDKVersion = MaxstARJNI.getVersion();
                            String appName = txt.toString();
                            String osVersion = Build.VERSION.RELEASE;
                            String manufacturer = Build.MANUFACTURER;

                            edit.putString("LicenseType", LicenseType);
                            edit.putString("SDKVersion", SDKVersion);
                            edit.putString("appName", appName);
                            edit.putString("osVersion", osVersion);
                            edit.putString("Manufacturer", manufacturer);
                            edit.commit();
                        }


                        // The license check runs only in the else branch, so a run that has
                        // pending entries uploads them without checking the license.
                        if(logSet.size() > 0)
                        {
                            // Copied into a list so that uploadLog can drop each entry after its
                            // upload succeeds.
                            final ArrayList<String> uploadLogList = new ArrayList<String>(logSet);
                            checkServerIAT(new IndexIatControllerListener() {
                                @Override
                                public void complete(long dtGap) {
                                    uploadLog(dtGap, uploadLogList);
                                }
                                @Override
                                public void fail() {

                                }
                            });
                        }
                        else
                        {
                            //업로드할 로그가 없으면
                            checkServerIAT(new IndexIatControllerListener() {
                                @Override
                                public void complete(long dtGap) {

                                    String logData = createLog();
                                    if(logData == "")
                                        return;
                                    // With nothing pending, a freshly built entry is sent only as
                                    // the license check payload and is not stored.
                                    checkSDKLicense(dtGap, logData, null);
                                }
                                @Override
                                public void fail() {
                                }
                            });

                        }
                    }
                }).start();

    }

    /**
     * Uploads entries head first, one request at a time: each success removes the uploaded entry,
     * writes the remaining list back to preferences and recurses, ending when the list is empty. A
     * failure stops the chain, so the unsent entries stay stored for a later run.
     */
    public static void uploadLog(final long dtGap, final ArrayList<String> logList)
    {
        if(logList.size() == 0)
            return;
        final String eachLog = logList.get(0);

        uploadLog(dtGap, eachLog, new IndexControllerListener() {
            @Override
            public void complete() {
                //업로드한 로그가 로컬에 추가되어 있는지 확인 후 삭제
                if(logList.contains(eachLog))
                    logList.remove(eachLog);
                // The remaining entries replace the stored set, so three pending entries leave two
                // stored after the first success.
                Set<String> logSet = new HashSet<String>(logList);

                //로컬에 저장
                Context context = MaxstAR.getApplicationContext();
                if(context == null)
                    return;

                SharedPreferences localLog = context.getSharedPreferences("Log",Context.MODE_PRIVATE);
                if(localLog == null)
                    return;

                SharedPreferences.Editor edit = localLog.edit();
                edit.putStringSet("Log", logSet);
                edit.commit();

                // The recursion runs from the success callback, so entries are sent strictly one
                // after another, never in parallel.
                uploadLog(dtGap, logList);
            }

            @Override
            public void fail() {
            }
        });

    }

    /**
     * Sends the device time in Unix seconds and hands back the server's DTGap value; a reply that
     * is not JSON or lacks a numeric DTGap ends in listener.fail.
     */
    public static void checkServerIAT(final IndexIatControllerListener listener){
        long  iat = System.currentTimeMillis() / 1000L;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        HttpAPIController.Get(SERVERIP + "/api/DTGap?iat="+String.valueOf(iat), headers, null,
                0, new HttpAPIControllerListener() {
            @Override
            public void success(String data) {
                try {
                    JSONObject reader = new JSONObject(data);
                    long dtGap = reader.getLong("DTGap");
                    listener.complete(dtGap);
                } catch(Exception e) {
                    listener.fail();
                }
            }

            @Override
            public void fail() {
                listener.fail();
            }
        });
    }

    /**
     * Returns true when any of the five stored values is missing or differs from the current one,
     * for example after an OS update changes Build.VERSION.RELEASE. Returns false when the context
     * or preferences are unavailable or when everything matches.
     */
    static boolean checkLog()
    {
        Context context = MaxstAR.getApplicationContext();
        if(context == null)
            return false;

        SharedPreferences localLog = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
        if(localLog == null)
            return false;

        Resources appR = context.getResources();
        CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));

        String LicenseType = getOriginalLicenseTypeString();
        String SDKVersion = MaxstARJNI.getVersion();
        String appName = txt.toString();
        String osVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;


        String prevLicenseType = localLog.getString("LicenseType", "");
        if(prevLicenseType == "" || !prevLicenseType.equals(LicenseType))
            return true;

        String prevSDKVersion = localLog.getString("SDKVersion", "");
        if(prevSDKVersion == "" || !prevSDKVersion.equals(SDKVersion))
            return true;

        String prevApp = localLog.getString("appName", "");
        if(prevApp == "" || !prevApp.equals(appName))
            return true;

        String prevOsVersion = localLog.getString("osVersion", "");
        if(prevOsVersion == "" || !prevOsVersion.equals(osVersion))
            return true;

        String prevmanufacturer = localLog.getString("Manufacturer", "");
        if(prevmanufacturer == "" || !prevmanufacturer.equals(manufacturer))
            return true;
        return false;
    }

    /**
     * Builds one log entry as a JSON string of twelve fields. AppDBRowUuid is random per call, so
     * two entries built on the same device still differ. Returns an empty string when no context
     * is available.
     */
    public static String createLog()
    {
        Context context = MaxstAR.getApplicationContext();
        if(context == null)
            return "";

        SharedPreferences localLog = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
        if(localLog == null)
            return "";

        Resources appR = context.getResources();
        CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));

        String AppName = txt.toString();
        String AppIdentifier = context.getPackageName();
        String LicenseType = getOriginalLicenseTypeString();
        String SDKVersion = MaxstARJNI.getVersion();
        String AppDBRowUuid = UUID.randomUUID().toString();
        String AppUserUid = localLog.getString("AppUserUid", "");
        String OSVersion = Build.VERSION.RELEASE;
        String Manufacturer = Build.MANUFACTURER;

        Date dt = Calendar.getInstance().getTime();
        // UTC time with milliseconds and a literal Z suffix; Locale.US keeps the digits ASCII
        // whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String AppDBRowCreateDT = formatter.format(dt);

        String DeviceModelName = SystemUtil.getDeviceName();

        HashMap<String, Object> data = new HashMap<>();
        data.put("AppDBRowUuid", AppDBRowUuid);
        data.put("AppDBRowCreateDT" , AppDBRowCreateDT);
        data.put("AppUserUid", AppUserUid);
        data.put("AppIdentifier", AppIdentifier);
        data.put("AppName", AppName);
        data.put("SDKVersion", SDKVersion);
        data.put("LicenseType", LicenseType);
        data.put("SDKPlatform", "android");
        data.put("OSPlatform", "android");
        data.put("OSVersion", OSVersion);
        data.put("DeviceModelName", DeviceModelName);
        data.put("Manufacturer", Manufacturer);

        JSONObject postJson;
        postJson = new JSONObject(data);
        return  postJson.toString();
    }

    /**
     * Posts one stored entry. The listener is called without a null check, so it must not be null.
     * Success needs the reply body to parse as JSON; a parse failure or an HTTP failure calls
     * listener.fail.
     */
    public static void uploadLog(final long dtGap, String logData, final IndexControllerListener listener)
    {
        String jwt = makeJwt(dtGap);

        if(jwt == "")
        {
            listener.fail();
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Token " + jwt);
        headers.put("Content-Type", "application/json");

        LogData postData;
        try {
            JSONObject reader = new JSONObject(logData);
            postData = new LogData(reader);
        } catch(Exception e) {
            listener.fail();
            return;
        }

        // The entry is reparsed and copied field by field, so only these twelve keys are sent; a
        // key missing from the entry is sent as an empty string, the LogData default.
        HashMap<String, Object> data = new HashMap<>();
        data.put("AppDBRowUuid", postData.AppDBRowUuid);
        data.put("AppDBRowCreateDT" , postData.AppDBRowCreateDT);
        data.put("AppUserUid", postData.AppUserUid);
        data.put("AppIdentifier", postData.AppIdentifier);
        data.put("AppName", postData.AppName);
        data.put("SDKVersion", postData.SDKVersion);
        data.put("LicenseType", postData.LicenseType);
        data.put("SDKPlatform", postData.SDKPlatform);
        data.put("OSPlatform", postData.OSPlatform);
        data.put("OSVersion", postData.OSVersion);
        data.put("DeviceModelName", postData.DeviceModelName);
        data.put("Manufacturer", postData.Manufacturer);

        HttpAPIController.Post(SERVERIP + "/api/LogSDKUNApps", headers, data,
                0, new HttpAPIControllerListener() {
                    @Override
                    public void success(String data) {
                        Log.i("MaxstAR", "Success Upload Log");
                        try {
                            JSONObject reader = new JSONObject(data);
                            // Only checks that the reply parses as a JSON object. LogData logs its
                            // own field errors instead of throwing, so the catch below is reached
                            // only through new JSONObject.
                            new LogData(reader);
                            listener.complete();
                        } catch(Exception e) {
                            listener.fail();
                        }
                    }

                    @Override
                    public void fail() {
                        Log.i("MaxstAR", "Fail");
                        listener.fail();
                    }
                });
    }

    /**
     * Posts the same twelve fields to the license check endpoint. Here the listener may be null,
     * and every callback is guarded. The reply's isExpired flag drives the stored counter.
     */
    public static void checkSDKLicense(final long dtGap, String logData, final IndexControllerListener listener)
    {
        String jwt = makeJwt(dtGap);

        if(jwt == "")
        {
            if(listener != null)
                listener.fail();
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Token " + jwt);
        headers.put("Content-Type", "application/json");

        LogData postData;
        try {
            JSONObject reader = new JSONObject(logData);
            postData = new LogData(reader);
        } catch(Exception e) {
            if(listener != null)
                listener.fail();
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("AppDBRowUuid", postData.AppDBRowUuid);
        data.put("AppDBRowCreateDT" , postData.AppDBRowCreateDT);
        data.put("AppUserUid", postData.AppUserUid);
        data.put("AppIdentifier", postData.AppIdentifier);
        data.put("AppName", postData.AppName);
        data.put("SDKVersion", postData.SDKVersion);
        data.put("LicenseType", postData.LicenseType);
        data.put("SDKPlatform", postData.SDKPlatform);
        data.put("OSPlatform", postData.OSPlatform);
        data.put("OSVersion", postData.OSVersion);
        data.put("DeviceModelName", postData.DeviceModelName);
        data.put("Manufacturer", postData.Manufacturer);

        HttpAPIController.Post(SERVERIP + "/api/SDKUNCheck", headers, data,
                0, new HttpAPIControllerListener() {
                    @Override
                    public void success(String data) {

                        try {
                            JSONObject reader = new JSONObject(data);
                            LogData result = new LogData(reader);

                            // Expired: the counter is incremented, so 2 becomes 3, and the next
                            // uploadLogToServer run reports license_expired 1.
                            if(result.isExpired) {
                                Log.i("MaxstAR", "Server License Expired!\n");

                                Context context = MaxstAR.getApplicationContext();
                                if(context == null)
                                {
                                    if(listener != null)
                                        listener.fail();
                                    return;
                                }

                                SharedPreferences localLog = context.getSharedPreferences("Log",Context.MODE_PRIVATE);
                                if(localLog == null)
                                {
                                    if(listener != null)
                                        listener.fail();
                                    return;
                                }


                                int expiredCount = localLog.getInt("isExpiredCount", 0) + 1;
                                SharedPreferences.Editor edit = localLog.edit();
                                edit.putInt("isExpiredCount", expiredCount);
                                // apply writes in the background, unlike the commit calls
                                // elsewhere in this class.
                                edit.apply();
                            }
                            else
                            {
                                Log.i("MaxstAR", "Server License Activate!\n");

                                Context context = MaxstAR.getApplicationContext();
                                if(context == null)
                                {
                                    if(listener != null)
                                        listener.fail();
                                    return;
                                }

                                SharedPreferences localLog = context.getSharedPreferences("Log",Context.MODE_PRIVATE);
                                if(localLog == null)
                                {
                                    if(listener != null)
                                        listener.fail();
                                    return;
                                }


                                // Active: the counter goes back to 0, and the tracker is told
                                // straight away that the license is not expired.
                                int expiredCount = 0;
                                SharedPreferences.Editor edit = localLog.edit();
                                edit.putInt("isExpiredCount", expiredCount);
                                edit.apply();

                                TrackerManager.getInstance().addTrackerData("{\"license_expired\":0}", false);
                            }

                            if(listener != null)
                                listener.complete();
                        } catch(Exception e) {
                            if(listener != null)
                                listener.fail();
                        }
                    }

                    @Override
                    public void fail() {
                        Log.i("MaxstAR", "Fail");
                        if(listener != null)
                            listener.fail();
                    }
                });
    }



    /**
     * Builds the token payload with iat as device seconds plus dtGap, so 1000 with a gap of -5
     * gives 995. iat is written as a quoted string next to the package name, and the payload is
     * encoded natively. Returns an empty string when no context exists.
     */
    public static String makeJwt(long dtGap)
    {
        long  iat = System.currentTimeMillis() / 1000L;
        iat += dtGap;

        Context context = MaxstAR.getApplicationContext();
        if(context == null)
            return "";
        String payload = "{ \"iat\":\"" + iat + "\"" + "," + "\"appId\":\"" + context.getPackageName() + "\"" + " }";
        return MaxstARJNI.JWT_encode_Index(payload);
    }

    /**
     * Maps the native original license type code 0 to 3 onto Pro, Free, Enterprise or Education;
     * any other code yields an empty string.
     */
    private static String getOriginalLicenseTypeString() {
        int licenseType = MaxstARJNI.getOriginalLicenseType();

        switch (licenseType) {
            case 0:
                return "Pro";
            case 1:
                return "Free";
            case 2:
                return "Enterprise";
            case 3:
                return "Education";
            default:
                return "";
        }
    }

    /**
     * Applies the same mapping to the current license type code rather than the original one.
     */
    private static String getLicenseTypeString() {
        int licenseType = MaxstARJNI.getLicenseType();

        switch (licenseType) {
            case 0:
                return "Pro";
            case 1:
                return "Free";
            case 2:
                return "Enterprise";
            case 3:
                return "Education";
            default:
                return "";
        }
    }
}
