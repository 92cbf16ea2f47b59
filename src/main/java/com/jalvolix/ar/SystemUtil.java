package com.jalvolix.ar;

import android.os.Build;

class SystemUtil {

    /**
     * The phone's model, led by its manufacturer unless the model already names it.
     */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
