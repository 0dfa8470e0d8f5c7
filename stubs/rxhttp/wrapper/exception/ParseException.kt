// Stand-in for RxHttp 2.x (rxhttp.wrapper.exception.ParseException): a response body that could
// not be turned into the requested result.
package rxhttp.wrapper.exception

import java.io.IOException

class ParseException(val errorCode: String, message: String?) : IOException(message)
