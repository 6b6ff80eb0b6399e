package com.jalrirel.music.player.vault

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import standin.AlchemyStandIn
import standin.AlchemyStandIn.MediaResponse

@RunWith(RobolectricTestRunner::class)
class DiamondVaultStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = ByteArray(5_000) { (it * 7 % 251).toByte() }
    private lateinit var store: DiamondVaultStore

    @Before
    fun openInNewProcess() {
        restartProcess()
        store = DiamondVaultStore.open(app)
        AlchemyStandIn.start()
    }

    /** The store is one per process: a restart forgets it, as a new process would. */
    private fun restartProcess() = ReflectionHelpers.setStaticField(DiamondVaultStore::class.java, "instance", null)

    private fun import(bytes: ByteArray = media, sha256: String? = null) =
        store.import(bytes.inputStream(), DiamondVaultStore.ImportRequest("song.mp3", "audio/mpeg", expectedSha256 = sha256))

    private fun ingest(url: String, maxBytes: Long = 1_000_000L) = store.ingestHttps(
        DiamondVaultStore.HttpsImportRequest(URI(url), DiamondVaultStore.ImportRequest("song.mp3", "audio/mpeg"), maxBytes = maxBytes)
    )

    @Test
    fun openKeepsOneStoreAndItsKeyAcrossRestarts() {
        assertSame(store, DiamondVaultStore.open(app))
        val record = import()
        assertTrue(File(app.filesDir, "diamond_vault/media").listFiles()!!.isNotEmpty())
        restartProcess()
        val reopened = DiamondVaultStore.open(app)
        assertNotSame(store, reopened)
        assertEquals(listOf(record), reopened.list())
        assertArrayEquals(media, reopened.openStream(record).readBytes())
    }

    @Test
    fun importEncryptsAndChecksTheHash() {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(media).joinToString("") { "%02X".format(it) }
        val record = import(sha256 = sha256)
        assertEquals(listOf(record), store.list())
        assertEquals(record, store.find(record.id))
        assertArrayEquals(media, store.openStream(record).readBytes())
        val plain = String(media, Charsets.ISO_8859_1)
        File(app.filesDir, "diamond_vault/media").listFiles()!!.forEach { file ->
            assertFalse(file.name, String(file.readBytes(), Charsets.ISO_8859_1).contains(plain.substring(0, 64)))
        }

        assertThrows(DiamondVaultIntegrityException::class.java) { import(sha256 = "0".repeat(64)) }
        assertEquals(listOf(record), store.list())
        for (bad in listOf<() -> Any>(
            { DiamondVaultStore.ImportRequest(" ", "audio/mpeg") },
            { DiamondVaultStore.ImportRequest("song.mp3", "") },
            { DiamondVaultStore.ImportRequest("song.mp3", "audio/mpeg", durationMs = -1) },
            { DiamondVaultStore.ImportRequest("song.mp3", "audio/mpeg", expectedSha256 = "xyz") }
        )) {
            assertThrows(IllegalArgumentException::class.java) { bad() }
        }
    }

    @Test
    fun deleteRemovesTheRecordOnce() {
        val record = import()
        assertTrue(store.delete(record))
        assertFalse(store.delete(record))
        assertEquals(emptyList<DiamondVaultRecord>(), store.list())
        assertThrows(FileNotFoundException::class.java) { store.openStream(record) }
    }

    @Test
    fun ingestHttpsFollowsOnlySecureRedirectsToPublicHosts() {
        AlchemyStandIn.media["media.test/song.mp3"] = MediaResponse.Body(media)
        AlchemyStandIn.media["media.test/moved"] = MediaResponse.Redirect("/song.mp3")
        AlchemyStandIn.media["media.test/insecure"] = MediaResponse.Redirect("http://media.test/song.mp3")
        AlchemyStandIn.media["media.test/chunked"] = MediaResponse.Body(media, declareLength = false)

        assertArrayEquals(media, store.openStream(ingest("https://media.test/song.mp3")).readBytes())
        assertArrayEquals(media, store.openStream(ingest("https://media.test/moved")).readBytes())
        assertThrows(IllegalArgumentException::class.java) { ingest("https://media.test/insecure") }
        assertThrows(DiamondVaultTransportException::class.java) { ingest("https://media.test/song.mp3", 4_999) }
        assertThrows(DiamondVaultTransportException::class.java) { ingest("https://media.test/chunked", 4_999) }
        for (host in listOf("loopback.test", "private.test")) {
            val refused = assertThrows(DiamondVaultTransportException::class.java) { ingest("https://$host/song.mp3") }
            assertEquals("Private and special-use media hosts are not accepted", refused.message)
        }
        assertEquals(2, store.list().size)

        for (url in listOf("http://media.test/song.mp3", "https://user:secret@media.test/song.mp3")) {
            assertThrows(IllegalArgumentException::class.java) { ingest(url) }
        }
        assertThrows(IllegalArgumentException::class.java) { ingest("https://media.test/song.mp3", 0) }
    }

    @Test
    fun dataSourcePlaysARecordFromAPosition() {
        val record = import()
        val source = store.media3DataSourceFactory().createDataSource()
        source.open(DataSpec(Uri.parse("diamond-vault://media/${record.id}"), position = 1_000))
        val buffer = ByteArray(8_192)
        var read = 0
        while (true) {
            val count = source.read(buffer, read, buffer.size - read)
            if (count == C.RESULT_END_OF_INPUT) break
            read += count
        }
        source.close()
        assertArrayEquals(media.copyOfRange(1_000, media.size), buffer.copyOf(read))

        assertThrows(FileNotFoundException::class.java) {
            source.open(DataSpec(Uri.parse("diamond-vault://media/unknown")))
        }
    }
}
