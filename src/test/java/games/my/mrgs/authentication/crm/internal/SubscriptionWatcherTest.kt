/*
 * Tests SubscriptionWatcher against the test CrmServerApi Server under runTest, whose virtual
 * clock lets hours of back-off pass at once. Server records each poll's virtual time in seconds
 * and reports a TELEGRAM subscription from a chosen poll onward. setUp gives MRGServiceImpl the
 * Robolectric application, which the watcher's stored watches need to be readable through MRGS
 * user defaults.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.MRGS
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLink
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import games.my.mrgs.internal.MRGServiceImpl
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The watcher's polling of pending subscriptions: its back-off, its end, expired watches. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubscriptionWatcherTest {

    @Before
    fun setUp() {
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication())
    }

    /** Answers "not subscribed" until the given poll, then TELEGRAM subscribed; notes each poll's time. */
    private class Server(val scope: TestScope, val subscribedFrom: Int) : CrmServerApi {
        val polls = mutableListOf<Long>()

        override suspend fun getSubscriptions(userId: String, lang: String?, knownUserId: String?): List<MRGSCRMSubscription> {
            // currentTime is in virtual milliseconds, so dividing by 1000 gives whole seconds.
            polls.add(scope.currentTime / 1000)
            // Poll number subscribedFrom and every later poll see the subscription; the earlier
            // ones get an empty list.
            return if (polls.size >= subscribedFrom) listOf(Subscription(MRGSCRMNetwork.TELEGRAM, 100L)) else emptyList()
        }

        override suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink = error("unused")
    }

    @Test
    fun backsOffFrom5sDoublingUpTo3600sUntilSubscribed() = runTest {
        // The subscription appears from the 14th poll, so there are 13 waits between 14 polls.
        val server = Server(this, 14)
        val heard = mutableListOf<List<MRGSCRMSubscription>>()
        val watcher = SubscriptionWatcher(server, { "en" }, { null }, { heard.add(it) })
        watcher.addWatch(MRGSCRMNetwork.TELEGRAM, "user-1")
        watcher.run()
        val waits = server.polls.zipWithNext { a, b -> b - a }
        assertEquals(5L, server.polls.first())
        // Worked example: the first poll comes at 5 s, then the waits double from 10 to 2560. The
        // next wait would be 5120, but it is capped at 3600 and stays there until the 14th poll.
        assertEquals(listOf(10L, 20, 40, 80, 160, 320, 640, 1280, 2560, 3600, 3600, 3600, 3600), waits)
        assertEquals(1, heard.size)
        assertEquals(MRGSCRMNetwork.TELEGRAM, heard[0][0].network)
        // Once the subscription has been heard, no stored watch is left in user defaults.
        assertEquals(null, MRGS.getUserDefaults("games.my.mrgs.auth.crm.subscription_watches", null))
    }

    @Test
    fun anExpiredWatchIsDroppedUnpolled() = runTest {
        val server = Server(this, 1)
        val watcher = SubscriptionWatcher(server, { "en" }, { null }, { })
        // The expiry is one second in the past, so run drops the watch without a single poll.
        watcher.addWatch(MRGSCRMNetwork.MY_GAMES_EMAIL, "user-1", MRGS.timeUnix() - 1L)
        watcher.run()
        assertEquals(emptyList<Long>(), server.polls)
    }
}
