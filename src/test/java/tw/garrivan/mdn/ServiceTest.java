/*
 * Base class for IntentService tests. Each test's instance is subscribed to the default EventBus
 * only for the length of that test. run hands one intent to a freshly created service, optionally
 * with no active network, and collects the events the service posts while handling it.
 */
package tw.garrivan.mdn;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

// Runs a service's intent as Android would, against the stand-in server (stubs/AppServer.java) and its data,
// and keeps the events that it posts as "code message"
public abstract class ServiceTest {
    protected final List<String> events = new ArrayList<>();
    protected Context context;

    /**
     * Subscribe's default POSTING mode delivers each event on the thread that posts it, so events
     * are recorded before handleIntent returns.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.code + " " + event.message);
    }

    @Before
    public void setUp() {
        context = MyApplication.getAppContext();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    protected void run(Class<? extends IntentService> service, Intent intent, boolean online) {
        // Clearing first means events only ever holds what the latest run posted.
        events.clear();
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(service, intent).create();
        // The network is removed after create but before handleIntent, so only the handling of the
        // intent sees no connection.
        if (!online) {
            shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
        }
        controller.handleIntent();
    }
}
