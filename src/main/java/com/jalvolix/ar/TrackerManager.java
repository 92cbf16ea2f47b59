package com.jalvolix.ar;

/**
 * The tracker: takes tracker data and hands out its guide info.
 */
public class TrackerManager {

    private static TrackerManager instance;

    private final GuideInfo guideInfo = new GuideInfo();

    public static synchronized TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    public void addTrackerData(String data, boolean isSynchronous) {
        MaxstARJNI.TrackerManager_addTrackerData(data, isSynchronous);
    }

    /**
     * The guide info, updated from the engine.
     */
    public GuideInfo getGuideInfo() {
        guideInfo.updateGuideInfo();
        return guideInfo;
    }
}
