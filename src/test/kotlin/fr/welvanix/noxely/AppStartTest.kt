/*
 * Starts the app that the manifest declares under AppTestRunner and checks that its container
 * exists and that both unique periodic works are enqueued with a period.
 */
package fr.welvanix.noxely

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun theAppFromTheManifestBuildsItsContainerAndSchedulesItsPeriodicWorks() {
        val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
        assertNotNull(app.container)
        val works = WorkManager.getInstance(app)
        for (name in listOf("noxely-update-check", "noxely-watch-scan")) {
            // single() fails on zero or several works, so each name must be enqueued exactly once.
            val info = works.getWorkInfosForUniqueWork(name).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            assertNotNull(info.periodicityInfo)
        }
    }
}
