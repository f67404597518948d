package fr.welvanix.noxely

import android.os.Looper
import fr.welvanix.noxely.stubs.MediaStoreStub
import fr.welvanix.noxely.stubs.StubServer
import java.util.concurrent.CountDownLatch
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Brings the stand-ins of stubs/ up before the activity starts: their server and the MediaStore provider. */
class StandIns : ExternalResource() {
    override fun before() {
        StubServer.start()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }

    /**
     * Holds the answer to requests whose URL holds [text] while [meanwhile] runs, then lets it go and runs the main
     * looper for a second, time for the late answer to reach the screen.
     */
    fun answerLate(text: String, meanwhile: () -> Unit) {
        val answer = CountDownLatch(1)
        StubServer.late = text to answer
        try {
            meanwhile()
        } finally {
            StubServer.late = null
            answer.countDown()
        }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    }
}
