/*
 * Checks that TrackerManager's GuideInfo carries the progress, keyframe count, feature buffer and
 * bounding box that ShadowMaxstARJNI supplies. It also checks that tag anchors are parsed from the
 * engine's JSON, with a new read only when that JSON changes. ShadowMaxstARJNI.tagAnchorsReads
 * counts those reads, so the order of getGuideInfo calls decides the expected count.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowMaxstARJNI;

@RunWith(RobolectricTestRunner.class)
public class GuideInfoTest {

    @Test
    public void theTrackerHandsOutTheEnginesGuideInfoAndRereadsAnchorsOnlyWhenTheyChange() throws Exception {
        ShadowMaxstARJNI.reset();
        float[] features = {1, 2, 3, 4, 5, 6};
        // Only the last of the 27 box entries is set, which is enough to show the whole array is
        // passed through.
        float[] box = new float[27];
        box[26] = 9;
        ShadowMaxstARJNI.setGuideInfo(0.5f, 4, features, box);
        // The engine's first anchors are empty.
        assertEquals(0, TrackerManager.getInstance().getGuideInfo().getTagAnchorCount());
        ShadowMaxstARJNI.setTagAnchors("{\"Anchors\":[{\"name\":\"door\"},{\"name\":\"window\"}]}");

        GuideInfo info = TrackerManager.getInstance().getGuideInfo();
        assertEquals(0.5f, info.getInitialProgress(), 0);
        assertEquals(4, info.getKeyframeCount());
        // Six feature floats give a feature count of 2.
        assertEquals(2, info.getGuideFeatureCount());
        // The returned buffer may be longer, so only its first six values are compared.
        assertArrayEquals(features, java.util.Arrays.copyOf(info.getGuideFeatureBuffer(), 6), 0);
        assertEquals(9, info.getBoundingBox()[26], 0);
        assertEquals(2, info.getTagAnchorCount());
        assertEquals("window", info.getTagAnchors()[1].values.getString("name"));

        TrackerManager.getInstance().getGuideInfo();
        // The two reads so far are the empty anchors and the two-anchor JSON. This third call
        // found the JSON unchanged and read nothing.
        assertEquals(2, ShadowMaxstARJNI.tagAnchorsReads);

        ShadowMaxstARJNI.setTagAnchors("{\"Anchors\":[{\"name\":\"tv\"}]}");
        // The changed JSON forces a third read and replaces both anchors with one.
        info = TrackerManager.getInstance().getGuideInfo();
        assertEquals(3, ShadowMaxstARJNI.tagAnchorsReads);
        assertEquals(1, info.getTagAnchorCount());
        assertEquals("tv", info.getTagAnchors()[0].values.getString("name"));
    }
}
