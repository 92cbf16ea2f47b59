package com.dallavel.likevr;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoadWithTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.dallavel.likevr", context.getPackageName());
        int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        assertEquals(R.string.app_name, id);
        assertEquals("LikeVR", context.getString(id));
    }
}
