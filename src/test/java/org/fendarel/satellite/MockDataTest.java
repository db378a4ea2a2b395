/*
 * Calls the MockData helpers against the broker and checks what they log under ShadowLog, or what
 * they write into the app's files. setUp starts the broker and clears the log first, so that only
 * this test's messages can satisfy logged. Answers come back asynchronously, so the checks that
 * depend on them poll through TestSupport.waitFor.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.fendarel.satellite.debug.MockData;
import org.fendarel.satellite.network.LocationManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MockDataTest {

    /**
     * This is the application Robolectric created for this test, and MockData takes it as its
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBroker();
        // Logs from earlier tests in the same JVM are cleared so that they cannot match here.
        ShadowLog.clear();
    }

    private static boolean logged(String tag, String message) {
        // The message must equal the text exactly; containing it is not enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void balanceAndRegistrationHelpersLogTheAnswers() {
        MockData.sendBalanceRequest(app);
        MockData.registerClient(app);
        // These two lines are asserted at once without waiting, so they are logged before the
        // helpers return.
        assertTrue(logged("MockData", "headers: {Authorization=Basic bG9naW4yOnBhc3My}"));
        assertTrue(logged("MockData", "content type: application/json; charset=utf-8"));
        String unknown = "{\"E\":\"Unknown account\"}";
        // The expected answer is a JSON array of five identical error objects. It is logged under
        // the tag of MockData's first anonymous class.
        String balances = "response: [" + String.join(",", unknown, unknown, unknown, unknown, unknown) + "]";
        // the fixed hashes are not the stand-in's; the registration answers with the new client's id
        TestSupport.waitFor("both answers", () -> logged(MockData.class.getName() + "$1", balances)
                && ShadowLog.getLogsForTag("MockData").stream()
                        .anyMatch(item -> item.msg.matches("response: .*\"clientId\":\\d+.*")));
    }

    @Test
    public void locationHelpersLogTheFileDateAndStoreTheFile() throws Exception {
        // The path is relative to the working directory, which is the project root when Maven runs
        // the tests.
        File asset = new File("src/main/assets/countriesRegionsCities.txt");
        File stored = new File(app.getFilesDir(), LocationManager.FILE_NAME);
        // delete returns false when the file is absent, so the test requires a stored copy at the
        // start. Afterwards it can only pass if the download wrote the file again.
        assertTrue(stored.delete());
        MockData.getUrlHeader(app);
        MockData.downloadCountriesRegionsCitiesFile(app);
        // Dividing by 1000 and multiplying back drops the milliseconds. For example, 1700000000123
        // becomes 1700000000000, and Timestamp prints that with a trailing .0.
        String date = "last modified: " + new Timestamp(asset.lastModified() / 1000 * 1000);
        // The length is compared as a cheap sign that the write has finished, and the bytes are
        // compared in full afterwards.
        TestSupport.waitFor("the date and the file", () -> logged("MockData", date) && stored.length() == asset.length());
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(stored.toPath()));
    }
}
