package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core2.SdkManager;
import app.security.EncryptedPrefs;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

/**
 * What the screens' tests don't reach of the router's data: a profile deleted, an alert's status
 * kept, blocking refused without the feature, a subscription stored in plain text, and stored
 * routers whose sessions have ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterDataTest {

    /**
     * Shared by setUp, each test and tearDown; its requests list is the log that the tests count
     * or search.
     */
    CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void childProfileDeleted() throws Exception {
        AppCloud.of(cloud).subscribe("R1000001", "parentalControl");
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        ParentalControlManager manager = RouterManager.getInstance().findRouter(routerId).getParentalControl();
        TestCloud.Outcome loaded = new TestCloud.Outcome();
        // The load comes first because findProfileById below looks the profile up in the manager's
        // loaded list.
        manager.loadProfiles(loaded);
        assertNull(loaded.await().error);

        TestCloud.Outcome deleted = new TestCloud.Outcome();
        manager.deleteProfile(manager.findProfileById("M2"), deleted);
        assertNull(deleted.await().error);
        // Both sides are checked: the cloud's member array keeps one entry, and the manager's
        // local list is left empty.
        JSONArray members = AppCloud.of(cloud).router(routerId).getJSONArray("members");
        assertEquals(1, members.length());
        assertEquals(0, manager.getProfiles().size());
    }

    @Test
    public void notificationMarkedReadStaysRead() throws Exception {
        TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        NotificationManager2 manager = NotificationManager2.getInstance();
        TestCloud.Outcome fetched = new TestCloud.Outcome();
        manager.fetchLatestMessages(fetched);
        assertNull(fetched.await().error);

        TestCloud.Outcome read = new TestCloud.Outcome();
        List<Notification2> seen = new ArrayList<>();
        // updateNotificationStatus takes a list, so the first fetched notification is wrapped in
        // one.
        seen.add(manager.getNotifications().get(0));
        manager.updateNotificationStatus(seen, Notification2.Status.READ, read);
        assertNull(read.await().error);
        manager.reset();
        TestCloud.Outcome again = new TestCloud.Outcome();
        manager.fetchLatestMessages(again);
        // The error of this fetch is not asserted; only the status afterwards matters.
        again.await();
        assertEquals(Notification2.Status.READ, manager.getNotifications().get(0).getStatus());
    }

    @Test
    public void blockingWithoutTheFeatureSendsNothing() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        TrustedDeviceList list = RouterManager.getInstance().findRouter(routerId).getDeviceList();
        TestCloud.Outcome fetched = new TestCloud.Outcome();
        list.refreshDevices(fetched);
        fetched.await();
        // This count is taken after the refresh. Any request that setBlocked sent would raise it.
        int sent = cloud.requests.size();

        TestCloud.Outcome outcome = new TestCloud.Outcome();
        list.setBlocked(list.findDevice("D4"), true, outcome);

        // Error 10004, together with the unchanged count on the next line, means the call was
        // refused without contacting the cloud.
        assertEquals(10004, outcome.await().error.errorCode);
        assertEquals(sent, cloud.requests.size());
    }

    @Test
    public void subscriptionStoredInPlainTextIsReadBack() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        String key = "cached_subscription:" + routerId;
        // as the app stores it when the key store fails to encrypt
        EncryptedPrefs.prefs.edit().putString(key, EncryptedPrefs.getInstance().getStringOrDefault(key, null)).commit();
        // If the refresh can read the plain-text entry, it needs no request, so the count must
        // stay the same.
        int sent = cloud.requests.size();

        TestCloud.Outcome refreshed = new TestCloud.Outcome();
        new Subscription(routerId).refresh(refreshed);
        assertNull(refreshed.await().error);
        assertEquals(sent, cloud.requests.size());
    }

    @Test
    public void failedRefreshesOfStoredRoutersLeadToOneNewLogin() throws Exception {
        TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        TestCloud.Outcome added = new TestCloud.Outcome();
        RouterManager.getInstance().addNewRouter("R2000002", "Cabin", added);
        assertNull(added.await().error);
        // Copied before newProcess, so the second initialize gets the same parameters as the first
        // start.
        Map<String, String> initParams = new java.util.HashMap<>(SdkManager.initParams);

        // the next start finds both routers stored, but their sessions have ended
        TestCloud.newProcess();
        // Ends the sessions of both stored routers, so refreshing either of them fails.
        AppCloud.of(cloud).revokeTokens();
        final TestCloud.Outcome connected = new TestCloud.Outcome();
        SdkManager.initialize(RuntimeEnvironment.getApplication(), "1408", null, initParams, new SdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                connected.onSuccess();
            }

            @Override
            public void onFailure(app.error.ShpException e) {
                connected.onError(e);
            }
        });

        assertNull(connected.await().error);
        // Both routers stay listed even though their sessions failed.
        assertEquals(2, RouterManager.getInstance().routers.size());
        List<String> logins = new ArrayList<>();
        for (String request : cloud.requests) {
            // The trailing space matches only the login path: "POST
            // /SHG_MGMT/account/v3/admin/logout 200" has "/" after "admin" and is left out.
            if (request.startsWith("POST /SHG_MGMT/account/v3/admin ")) {
                logins.add(request);
            }
        }
        // Two logins are expected: the sign-in at the start of the test plus a single new one,
        // even though two stored routers failed to refresh.
        assertEquals(2, logins.size());
    }
}
