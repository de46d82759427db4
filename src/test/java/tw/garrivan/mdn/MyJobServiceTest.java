/*
 * Checks that MyJobService is the app package's one service answering the job dispatcher's execute
 * action. It then creates the service under Robolectric and calls both job callbacks directly with
 * an empty JobParameters.
 */
package tw.garrivan.mdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.firebase.jobdispatcher.JobParameters;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    @Test
    public void dispatcherFindsTheJobAndItRunsOnce() {
        Context context = MyApplication.getAppContext();
        Intent execute = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage("tw.garrivan.mdn");
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(execute, 0);
        // Exactly one service in the package may match the execute intent.
        assertEquals(1, found.size());
        assertEquals(MyJobService.class.getName(), found.get(0).serviceInfo.name);

        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        JobParameters job = new JobParameters() { };
        // Under the dispatcher's contract, false means no work is still running, so the log line
        // must already be there when onStartJob returns.
        assertFalse(service.onStartJob(job));
        assertTrue(ShadowLog.getLogsForTag("MyJobService").stream()
                .anyMatch(l -> l.msg.equals("Performing long running task in scheduled job")));
        assertFalse(service.onStopJob(job));
    }
}
