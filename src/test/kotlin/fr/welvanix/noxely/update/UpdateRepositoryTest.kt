package fr.welvanix.noxely.update

import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.stubs.StubServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class UpdateRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()

    @Test
    fun findsTheForgesNewerRelease() = runBlocking {
        StubServer.start()
        val updates = app.container.updates
        // The cast throws when check() reports anything but an available update, which fails the
        // test.
        val found = updates.check() as UpdateState.Available
        assertEquals(found, updates.state.value)
        assertEquals("1.8.0", found.version)
        assertEquals("https://forge.example/owner/Noxely/releases/tag/v1.8.0", found.pageUrl)
        assertEquals(204, URL(found.apkUrl).readBytes().size)
    }

    @Test
    fun isUpToDateWhenTheVersionsMatchComparedNumerically() = runBlocking {
        StubServer.start()
        assertEquals(UpdateState.UpToDate("1.8.0"), UpdateRepository(app, "1.8.0").check())
        // "1.10.0" sorts before "1.8.0" as text but is above it as numbers, so this passes only
        // when each version part is compared as a number.
        assertEquals(UpdateState.UpToDate("1.10.0"), UpdateRepository(app, "1.10.0").check())
    }
}
