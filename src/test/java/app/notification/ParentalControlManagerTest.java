package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParentalControlManagerTest {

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
    public void childProfileAddedPausedAndDeleted() throws Exception {
        AppCloud.of(cloud).subscribe("R1000001", "parentalControl");
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        ParentalControlManager manager = RouterManager.getInstance().findRouter(routerId).getRouterConfig();
        TestCloud.Outcome loaded = new TestCloud.Outcome();
        manager.loadProfiles(loaded);
        assertNull(loaded.await().error);
        assertEquals(1, manager.getProfiles().size());

        TestCloud.Outcome added = new TestCloud.Outcome();
        manager.addProfile("Kim", 9, added);
        assertNull(added.await().error);
        ChildProfile kim = manager.getProfiles().get(1);
        assertEquals("Kim", kim.getName());
        assertFalse(kim.isParent());

        TestCloud.Outcome paused = new TestCloud.Outcome();
        manager.setProfilePaused(kim, true, paused);
        assertNull(paused.await().error);
        assertTrue(kim.isNetworkPausedState());
        manager.reset();
        TestCloud.Outcome reloaded = new TestCloud.Outcome();
        manager.loadProfiles(reloaded);
        reloaded.await();
        assertTrue(manager.findProfileById(kim.getProfileId()).isNetworkPausedState());

        TestCloud.Outcome deleted = new TestCloud.Outcome();
        manager.deleteProfile(manager.findProfileById(kim.getProfileId()), deleted);
        assertNull(deleted.await().error);
        JSONArray members = AppCloud.of(cloud).router(routerId).getJSONArray("members");
        assertEquals(2, members.length());
        assertEquals(1, manager.getProfiles().size());
    }
}
