/*
 * Maps StreamHandle.UnitType ordinals to switch keys: InputTerminal to 1, FeatureUnit to 2, and
 * any other constant to 0. A missing constant is skipped through the caught NoSuchFieldError.
 */
package com.epson.moverio.library.usb;

public class UnitTypeMap {
    public static final int[] unitTypeIndex = new int[StreamHandle.UnitType.values().length];

    static {
        try {
            unitTypeIndex[StreamHandle.UnitType.InputTerminal.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            unitTypeIndex[StreamHandle.UnitType.FeatureUnit.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
