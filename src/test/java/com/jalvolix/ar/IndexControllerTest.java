/*
 * Runs MaxstAR.init against a local SdkServer and checks the usage log it uploads. It also checks
 * the queue kept in SharedPreferences when an upload fails, and the licence check that counts
 * expired answers. IndexController.SERVERIP is pointed at the server before each test. The "Log"
 * preference file holds both the queued logs and the expired counter. Uploads run off the test
 * thread, so each step waits with LibraryState.await before asserting.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.epson.moverio.LibraryState;

import standin.SdkServer;
import standin.ShadowMaxstARJNI;

@RunWith(RobolectricTestRunner.class)
public class IndexControllerTest {

    private SdkServer server;
    private Context context;
    private SharedPreferences prefs;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        ShadowMaxstARJNI.reset();
        server = new SdkServer();
        // Sends every request made during the test to the local server.
        IndexController.SERVERIP = server.address();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.close();
        Locale.setDefault(locale);
    }

    @Test
    public void initUploadsTheUsageLogAndKeepsAFailedOneForTheNextStart() throws Exception {
        // A device whose digits are not ASCII still stamps the log in the fixed form.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        MaxstAR.init(context);
        LibraryState.await(() -> server.logs.size() == 1 && queuedLogs() == 0);

        JSONObject log = new JSONObject(server.logs.get(0));
        assertEquals(12, log.length());
        // The timestamp keeps ASCII digits and the fixed UTC form with milliseconds, even under an
        // Arabic default locale.
        assertTrue(log.getString("AppDBRowCreateDT").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals("LikeVR", log.getString("AppName"));
        assertEquals("com.dallavel.likevr", log.getString("AppIdentifier"));
        assertEquals("Free", log.getString("LicenseType"));
        assertEquals(ShadowMaxstARJNI.VERSION, log.getString("SDKVersion"));
        assertEquals(prefs.getString("AppUserUid", null), log.getString("AppUserUid"));
        assertEquals(1, server.requestsTo("/api/DTGap").size());
        // Log uploads carry a token in the Authorization header.
        assertTrue(server.requestsTo("/api/LogSDKUNApps").get(0).authorization.startsWith("Token "));

        // The server now refuses logs, so the next start's log has to stay queued.
        server.acceptingLogs = false;
        ShadowMaxstARJNI.licenseType = 0;
        MaxstAR.init(context);
        LibraryState.await(() -> server.requestsTo("/api/LogSDKUNApps").size() == 2);
        // The pause gives the failed upload time to store its log before the queue is counted.
        Thread.sleep(200);
        assertEquals(1, queuedLogs());

        server.acceptingLogs = true;
        MaxstAR.init(context);
        LibraryState.await(() -> server.logs.size() == 2 && queuedLogs() == 0);
        // With licenseType 0 the log reports "Pro".
        assertEquals("Pro", new JSONObject(server.logs.get(1)).getString("LicenseType"));

        MaxstAR.init(context);
        // This start reaches the licence check and sends no further log.
        LibraryState.await(() -> server.requestsTo("/api/SDKUNCheck").size() == 1);
        assertEquals(2, server.logs.size());
    }

    @Test
    public void theLicenceCheckCountsExpiredAnswersAndTellsTheTrackerFromTheThird() throws Exception {
        // Seeds the expired counter at 1.
        prefs.edit().putInt("isExpiredCount", 1).commit();
        MaxstAR.init(context);
        LibraryState.await(() -> server.logs.size() == 1 && queuedLogs() == 0);
        // The first start uploads a log and makes no licence check.
        assertTrue(server.requestsTo("/api/SDKUNCheck").isEmpty());

        MaxstAR.init(context);
        LibraryState.await(() -> prefs.getInt("isExpiredCount", 0) == 2);
        MaxstAR.init(context);
        LibraryState.await(() -> prefs.getInt("isExpiredCount", 0) == 3);
        // At a count of 3 the tracker has still not been told.
        assertTrue(ShadowMaxstARJNI.trackerData.isEmpty());

        MaxstAR.init(context);
        LibraryState.await(() -> prefs.getInt("isExpiredCount", 0) == 4);
        // The check that raised the count to 4, the third one made, is the first to tell the
        // tracker.
        assertEquals(Collections.singletonList("{\"license_expired\":1}"), ShadowMaxstARJNI.trackerData);
        assertEquals(3, server.requestsTo("/api/SDKUNCheck").size());
    }

    private int queuedLogs() {
        // Queued logs are kept as a string set under "Log", so its size is the queue length.
        return prefs.getStringSet("Log", Collections.emptySet()).size();
    }
}
