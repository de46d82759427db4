/*
 * Tests MyChkVerIntentService's version check and its APK download, each run first online and then
 * with no active network, through ServiceTest.run. The expected events, the stored last version
 * and the saved file name all assume that the server's newest APK is mdn-2.0.1.apk.
 */
package tw.garrivan.mdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChkVerIntentServiceTest extends ServiceTest {

    @Test
    public void versionCheckKeepsTheNewestVersion() {
        MyChkVerIntentService.startActionBaz(context);
        // getNextStartedService removes and returns the intent that startActionBaz queued, so the
        // service handles exactly the intent the helper built.
        run(MyChkVerIntentService.class, shadowOf((Application) context).getNextStartedService(), true);
        assertEquals(List.of("5 2.0.1"), events);
        assertEquals("2.0.1", QueryPreferences.getNotyLastVer(context));

        MyChkVerIntentService.startActionBaz(context);
        run(MyChkVerIntentService.class, shadowOf((Application) context).getNextStartedService(), false);
        // With no active network, only the failure event under code 4 is expected, and no version
        // event.
        assertEquals(List.of("4 新版檢查失敗，請稍候再試!"), events);
    }

    @Test
    public void downloadSavesTheApkUnderItsName() throws Exception {
        MyChkVerIntentService.startActionGET(context);
        run(MyChkVerIntentService.class, shadowOf((Application) context).getNextStartedService(), true);
        assertEquals(List.of("7 mdn-2.0.1.apk"), events);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mdn-2.0.1.apk");
        // Path.of resolves against the working directory, so these tests must run from the project
        // root for the expected APK to be found.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/apk/mdn-2.0.1.apk")), Files.readAllBytes(saved.toPath()));

        MyChkVerIntentService.startActionGET(context);
        run(MyChkVerIntentService.class, shadowOf((Application) context).getNextStartedService(), false);
        assertEquals(List.of("6 下載新版失敗，請稍候再試!"), events);
    }
}
