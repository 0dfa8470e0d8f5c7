// Stand-in for RxHttp 2.x's disk cache (what RxHttpPlugins.getCache() returns): one file per cache
// key in a directory, the oldest files dropped once the directory outgrows its maximum size.
package rxhttp.wrapper.cahce

import java.io.File
import java.security.MessageDigest

class CacheManager(private val directory: File, private val maxSize: Long) {

    @Synchronized
    fun get(key: String): ByteArray? = fileOf(key).takeIf { it.isFile }?.readBytes()

    @Synchronized
    fun put(key: String, body: ByteArray) {
        directory.mkdirs()
        fileOf(key).writeBytes(body)
        trim()
    }

    @Synchronized
    fun remove(key: String) {
        fileOf(key).delete()
    }

    @Synchronized
    fun removeAll() {
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun trim() {
        // Files are dropped oldest-written first, and get leaves lastModified unchanged. RxHttp's
        // cache, built on OkHttp's DiskLruCache, drops the least recently used entry.
        val files = directory.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= maxSize) break
            size -= file.length()
            file.delete()
        }
    }

    private fun fileOf(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return File(directory, digest.joinToString("") { "%02x".format(it) })
    }
}
