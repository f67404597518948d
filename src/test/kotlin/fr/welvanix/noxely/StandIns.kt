package fr.welvanix.noxely

import fr.welvanix.noxely.stubs.MediaStoreStub
import fr.welvanix.noxely.stubs.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Brings the stand-ins of stubs/ up before the activity starts: their server and the MediaStore provider. */
class StandIns : ExternalResource() {
    override fun before() {
        StubServer.start()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }
}
