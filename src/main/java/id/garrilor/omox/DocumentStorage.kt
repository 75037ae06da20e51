/*
 * Stores one JSON document in an AtomicFile, with reads and writes serialized on a lock shared by
 * every instance for the same absolute path. Writes are size-checked, parsed, synced to disk and
 * verified by reading back. compareAndWrite and ifCurrent act only when the current content equals
 * the expected string, where null means the file does not exist yet.
 */
package id.garrilor.omox

import android.util.AtomicFile
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/** Instances for the same path share one lock. */
class DocumentStorage(directory: File, filename: String) {
    private val file = AtomicFile(File(directory, filename))
    private val lock = locks.getOrPut(File(directory, filename).absolutePath) { Any() }

    @JavascriptInterface fun read(): String? = synchronized(lock) {
        try { file.openRead().bufferedReader().use { it.readText() } } catch (_: FileNotFoundException) { null }
    }

    @JavascriptInterface fun write(value: String): Boolean = synchronized(lock) {
        // The limit counts UTF-16 chars, 16,777,216 of them, not encoded bytes.
        if (value.length > 16 * 1024 * 1024) return false
        var stream: FileOutputStream? = null
        try {
            JSONObject(value)
            stream = file.startWrite()
            stream.write(value.toByteArray(Charsets.UTF_8))
            stream.fd.sync()
            file.finishWrite(stream)
            // Success means the file reads back identical to value.
            read() == value
        } catch (_: IOException) { file.failWrite(stream); false } catch (_: JSONException) { false }
    }

    @JavascriptInterface fun compareAndWrite(expected: String?, value: String): Boolean = synchronized(lock) {
        // JVM monitors are reentrant, so read and write can take the same lock again here.
        if (read() != expected) false else write(value)
    }

    /** Coalesce a caller's read-modify-write into this document's lock. */
    fun ifCurrent(expected: String?, action: () -> Unit): Boolean = synchronized(lock) {
        if (read() != expected) false else { action(); true }
    }

    companion object { private val locks = ConcurrentHashMap<String, Any>() }
}
