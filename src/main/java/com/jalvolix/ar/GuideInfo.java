/*
 * Pulls the current guide state from native memory on each updateGuideInfo call and caches it for
 * the getters: initialization progress, feature and keyframe counts, a feature point buffer, a
 * bounding box, and tag anchors decoded from a JSON payload. The feature and bounding box arrays
 * are static, so every instance shares them and each update overwrites them. Tag anchor JSON is
 * copied and parsed only when its native id or byte length changes. clear resets that change
 * tracking so the next update parses again.
 */
package com.jalvolix.ar;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideInfo
{

    GuideInfo()
    {
        progress = -1;
        featureCount = 0;
        keyframeCount = 0;
        tagAnchors = null;
        tagAnchorsLength = 0;
        tagAnchorsId = -1;
        tagAnchorCount = 0;
        tagAnchorBuffer = null;
    }

    /**
     * Resets only the change-tracking values, so on the next update id -1 differs and the anchors
     * are reparsed; the last parsed tagAnchors array stays until then.
     */
    void clear()
    {
        tagAnchorsLength = 0;
        tagAnchorsId = -1;
        tagAnchorCount = 0;
    }

    void updateGuideInfo() {
        this.cMemPtr = MaxstARJNI.TrackerManager_getGuideInfo();
        // A zero handle means there is no guide data, and every cached value keeps what the
        // previous update stored.
        if (this.cMemPtr == 0L) {
            return;
        }

        if (featureBuffer == null) {
            // Sized for 1000 features of three floats each, 3000 floats in all, allocated once and
            // shared by all instances.
            featureBuffer = new float[MAX_FEATURES * 3];
        }

        if (boundingBox == null) {
            boundingBox = new float[MAX_FACES];
        }

        progress = MaxstARJNI.GuideInfo_getInitializingProgress(this.cMemPtr);
        featureCount = MaxstARJNI.GuideInfo_getGuideFeatureCount(this.cMemPtr);
        keyframeCount = MaxstARJNI.GuideInfo_getKeyframeCount(this.cMemPtr);

        int tagAnchorsLength = MaxstARJNI.GuideInfo_getTagAnchorsLength(this.cMemPtr);
        int tagAnchorsId = MaxstARJNI.GuideInfo_getTagAnchorsId(this.cMemPtr);

        if (tagAnchorsId != this.tagAnchorsId || tagAnchorsLength != this.tagAnchorsLength) {
            // The byte buffer only grows: a 512-byte payload after a 1024-byte one reuses the
            // larger array, and decoding below reads just the first tagAnchorsLength bytes.
            if (tagAnchorBuffer == null || tagAnchorsLength > tagAnchorBuffer.length) {
                this.tagAnchorBuffer = new byte[tagAnchorsLength];
            }

            // Recorded before parsing, so a payload that fails to parse is not retried until its
            // id or length changes again.
            this.tagAnchorsLength = tagAnchorsLength;
            this.tagAnchorsId = tagAnchorsId;

            MaxstARJNI.GuideInfo_getTagAnchors(this.cMemPtr, tagAnchorBuffer, tagAnchorsLength);
            String json = new String(tagAnchorBuffer, 0, tagAnchorsLength, StandardCharsets.UTF_8);

            try {
                JSONObject reader = new JSONObject(json);
                JSONArray jsonArray = reader.getJSONArray("Anchors");

                List<TagAnchor> anchors = new ArrayList<TagAnchor>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonAnchor = jsonArray.getJSONObject(i);
                    TagAnchor tagAnchor = new TagAnchor(jsonAnchor);
                    anchors.add(tagAnchor);
                }

                this.tagAnchors = anchors.toArray(new TagAnchor[0]);
                this.tagAnchorCount = tagAnchors.length;
            } catch(Exception e) {
                // On a parse error tagAnchors and tagAnchorCount keep their earlier values.
                Log.e("MaxstAR", "fail to parsing json.");
            }
        }

        MaxstARJNI.GuideInfo_getGuideFeatureBuffer(this.cMemPtr, featureBuffer, featureCount);
        MaxstARJNI.GuideInfo_getBoundingBox(this.cMemPtr, boundingBox);
    }

    public float getInitialProgress() {
        return progress;
    }

    public int getKeyframeCount() {
        return keyframeCount;
    }

    public int getGuideFeatureCount() {
        return featureCount;
    }

    /**
     * Returns the shared static array itself, whose contents the next update on any instance
     * overwrites.
     */
    public float[] getGuideFeatureBuffer() {
        return featureBuffer;
    }

    public float[] getBoundingBox() {
        return boundingBox;
    }

    public TagAnchor[] getTagAnchors() {
        return tagAnchors;
    }

    public int getTagAnchorCount() {
        return tagAnchorCount;
    }

    private float progress;
    private int featureCount;
    private int keyframeCount;

    private TagAnchor[] tagAnchors;
    private int tagAnchorsLength;
    private int tagAnchorsId;
    private int tagAnchorCount;
    private byte[] tagAnchorBuffer;

    private long cMemPtr;

    private static float[] featureBuffer;
    private static final int MAX_FEATURES = 1000;
    private static float[] boundingBox;
    private static final int MAX_FACES = 27;
}
