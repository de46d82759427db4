/*
 * Runs RegistrationIntentService's registration intent (newIntent, with a mobile number, IMEI and
 * token) and its IMEI lookup intent (newIntent2). It checks the events posted and the driver
 * fields and flags left in QueryPreferences. The expected values assume the server's driver list
 * pairs MOB_NO with IMEI for driver D001, has a second row for D002, and matches none of the other
 * numbers used here.
 */
package tw.garrivan.mdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest extends ServiceTest {
    private static final String MOB_NO = "0912345678";
    private static final String IMEI = "358240051111110";

    @Test
    public void registrationKeepsTheDriverAndSubscribes() {
        run(RegistrationIntentService.class, RegistrationIntentService.newIntent(context, MOB_NO, IMEI, "token-1"), true);

        // A successful registration is expected to post the site and driver name under code 2,
        // then the OK message under code 0.
        assertEquals(List.of("2 S01 王大明", "0 OK!"), events);
        assertTrue(QueryPreferences.getAppServerOk(context));
        assertEquals("D001", QueryPreferences.getDrvNo(context));
        assertEquals("王大明", QueryPreferences.getDrvNa(context));
        assertEquals("S01", QueryPreferences.getSitNo(context));
        assertEquals(MOB_NO, QueryPreferences.getMobNo(context));
        // ShadowLog captures android.util.Log calls, so the topic subscription is checked by a
        // logged message that ends in the topic name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(l -> l.msg.endsWith("mytopic")));
    }

    @Test
    public void registrationFailuresSayWhy() {
        // Presets a registered state, so the test can show that a failed registration clears both
        // the driver number and the server flag.
        QueryPreferences.setDrvNo(context, "D001");
        QueryPreferences.setAppServerOk(context, true);
        run(RegistrationIntentService.class, RegistrationIntentService.newIntent(context, "0900000000", IMEI, "t"), true);
        assertEquals(List.of("2 未註冊", "1 手機號碼尚未登錄!"), events);
        assertEquals("", QueryPreferences.getDrvNo(context));
        assertFalse(QueryPreferences.getAppServerOk(context));

        // Each case holds an IMEI, a token and the expected failure event: first an IMEI that does
        // not match a known number, then an empty token, which the server answers with ERR3.
        String[][] cases = {
                {"358240059999990", "t", "1 IMEI_ID不符!"},
                {IMEI, "", "1 註冊APP SERVER失敗!(3)"},
        };
        for (String[] c : cases) {
            // Sets the flag again before each case; otherwise a case could pass only because the
            // one before it had already cleared the flag.
            QueryPreferences.setAppServerOk(context, true);
            run(RegistrationIntentService.class, RegistrationIntentService.newIntent(context, MOB_NO, c[0], c[1]), true);
            assertEquals(List.of("2 未註冊", c[2]), events);
            assertFalse(QueryPreferences.getAppServerOk(context));
        }

        QueryPreferences.setAppServerOk(context, true);
        // Offline, no reply from the server arrives, so only the failure event is expected,
        // without the code 2 event.
        run(RegistrationIntentService.class, RegistrationIntentService.newIntent(context, MOB_NO, IMEI, "t"), false);
        assertEquals(List.of("1 註冊APP SERVER失敗!"), events);
        assertFalse(QueryPreferences.getAppServerOk(context));
    }

    @Test
    public void driverLookupByImei() {
        run(RegistrationIntentService.class, RegistrationIntentService.newIntent2(context, "358240052222220"), true);
        assertEquals(List.of("2 S02 李小華"), events);
        assertTrue(QueryPreferences.getSitRegOk(context));
        assertEquals("D002", QueryPreferences.getDrvNo(context));
        assertEquals("李小華", QueryPreferences.getDrvNa(context));
        assertEquals("S02", QueryPreferences.getSitNo(context));

        // An IMEI that matches no row must clear the site registration flag that the previous
        // lookup set.
        run(RegistrationIntentService.class, RegistrationIntentService.newIntent2(context, "358240059999990"), true);
        assertFalse(QueryPreferences.getSitRegOk(context));
    }
}
