/*
 * Carries one log record, twelve text fields and an isExpired flag, filled from a JSON object. It
 * is used both to rebuild outgoing request bodies and to read server replies.
 */
package com.jalvolix.ar;

import android.util.Log;

import org.json.JSONObject;

class LogData {

    /**
     * Every field defaults to empty or false, so a key that is absent or JSON null leaves its
     * default in place.
     */
    public String AppDBRowUuid = "";
    public String AppDBRowCreateDT = "";
    public String AppUserUid = "";
    public String AppIdentifier = "";
    public String AppName = "";
    public String SDKVersion = "";
    public String LicenseType = "";
    public String SDKPlatform = "";
    public String OSPlatform = "";
    public String OSVersion = "";
    public String DeviceModelName = "";
    public String Manufacturer = "";
    public boolean isExpired = false;

    /**
     * Reads each key only when it is present and not null, in declaration order. If a value cannot
     * be read as the requested type, such as isExpired holding something that is not a boolean,
     * the exception is caught and logged. The keys after it keep their defaults, and the
     * constructor still returns normally.
     */
    public LogData(JSONObject jsonObject)
    {
        try{
            if(!jsonObject.isNull("AppDBRowUuid"))
                this.AppDBRowUuid = jsonObject.getString("AppDBRowUuid");

            if(!jsonObject.isNull("AppDBRowCreateDT"))
                this.AppDBRowCreateDT = jsonObject.getString("AppDBRowCreateDT");

            if(!jsonObject.isNull("AppUserUid"))
                this.AppUserUid = jsonObject.getString("AppUserUid");

            if(!jsonObject.isNull("AppIdentifier"))
                this.AppIdentifier = jsonObject.getString("AppIdentifier");

            if(!jsonObject.isNull("AppName"))
                this.AppName = jsonObject.getString("AppName");

            if(!jsonObject.isNull("SDKVersion"))
                this.SDKVersion = jsonObject.getString("SDKVersion");

            if(!jsonObject.isNull("LicenseType"))
                this.LicenseType = jsonObject.getString("LicenseType");

            if(!jsonObject.isNull("SDKPlatform"))
                this.SDKPlatform = jsonObject.getString("SDKPlatform");

            if(!jsonObject.isNull("OSPlatform"))
                this.OSPlatform = jsonObject.getString("OSPlatform");

            if(!jsonObject.isNull("OSVersion"))
                this.OSVersion = jsonObject.getString("OSVersion");

            if(!jsonObject.isNull("DeviceModelName"))
                this.DeviceModelName = jsonObject.getString("DeviceModelName");

            if(!jsonObject.isNull("Manufacturer"))
                this.Manufacturer = jsonObject.getString("Manufacturer");

            // The license check reply handling reads this flag to choose between its expired and
            // active branches.
            if(!jsonObject.isNull("isExpired"))
                this.isExpired = jsonObject.getBoolean("isExpired");
        } catch(Exception e) {
            Log.d("MaxstAR", "Json Parsing Error");
        }

    }
}
