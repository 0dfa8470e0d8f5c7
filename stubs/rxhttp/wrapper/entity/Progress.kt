// Stand-in for RxHttp 2.x (rxhttp.wrapper.entity.Progress): download progress handed to toDownload's callback.
package rxhttp.wrapper.entity

/**
 * [progress] is the percentage done (0-100); [totalSize] is -1 when the server sends no length.
 */
class Progress(val progress: Int, val currentSize: Long, val totalSize: Long)
