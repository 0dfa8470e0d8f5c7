// Stand-in for RxHttp 2.x (rxhttp.wrapper.param.Method): the HTTP methods a Param is sent with.
package rxhttp.wrapper.param

enum class Method {
    /**
     * RxHttp's Method also has HEAD and PATCH.
     */
    GET, POST, PUT, DELETE
}
