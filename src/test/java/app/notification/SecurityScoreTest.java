package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.error.ShpException;
import cloud.CloudStandIn;
import cloud.TestCloud;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityScoreTest {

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
    public void scoreAndCardsReadAndACardDoneRaisesTheScore() throws Exception {
        String routerId = TestCloud.signIn(RuntimeEnvironment.getApplication(), cloud);
        Router router = RouterManager.getInstance().findRouter(routerId);
        TestCloud.Outcome scored = new TestCloud.Outcome();
        router.getRouterTasks().load(scored);
        assertNull(scored.await().error);
        assertEquals(62, router.getRouterTasks().getCurrentScore());
        assertEquals(100, router.getRouterTasks().getMaxScore());
        TestCloud.Outcome carded = new TestCloud.Outcome();
        router.getRouterSession().load(carded);
        assertNull(carded.await().error);
        // the parental-control card is left out without that feature
        assertEquals(2, router.getRouterSession().getCards().size());
        Card tour = router.getRouterSession().getCards().get(0);
        assertEquals(Card.CardType.WALKTHROUGH, tour.getType());

        final AtomicReference<Object> done = new AtomicReference<>();
        tour.getSecondaryAction().execute(new NotificationAction.ActionListener() {
            @Override
            public void onResult(boolean success, NotificationAction.ActionType actionType,
                                 NotificationAction.ActionContext actionContext, ArrayList<String> filteredResult) {
                done.set(actionType);
            }

            @Override
            public void onError(ShpException ex) {
                done.set(ex);
            }
        });
        TestCloud.waitFor(() -> done.get() != null);
        assertEquals(NotificationAction.ActionType.NONE, done.get());

        TestCloud.Outcome rescored = new TestCloud.Outcome();
        router.getRouterTasks().load(rescored);
        rescored.await();
        assertEquals(67, router.getRouterTasks().getCurrentScore());
        TestCloud.Outcome recarded = new TestCloud.Outcome();
        router.getRouterSession().load(recarded);
        recarded.await();
        assertEquals(1, router.getRouterSession().getCards().size());
    }
}
