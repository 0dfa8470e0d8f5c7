// Stand-in for RxHttp 2.x (rxhttp.wrapper.exception.HttpStatusCodeException): the server answered
// with an HTTP status outside 200-299.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

class HttpStatusCodeException(response: Response) :
    IOException("${response.code} ${response.message}") {
    val statusCode: String = response.code.toString()
    val requestUrl: String = response.request.url.toString()
}
