// Stand-in for RxHttp 2.x (rxhttp.wrapper.parse.Parser, TypeParser, SimpleParser): turns a response
// into the request's result.
package rxhttp.wrapper.parse

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.exception.ParseException

/**
 * The response handed over has a status in 200-299 and a body already passed through the result
 * decoder (when the request allows it).
 */
interface Parser<out T> {
    fun onParse(response: Response): T
}

/**
 * A parser whose result type is the type argument of a subclass, e.g. `object : X<List<Y>>() {}`
 * or `class Z : X<Y>()`; the nearest parameterized superclass gives it.
 */
abstract class TypeParser<T> : Parser<T> {
    protected val types: Array<Type>

    protected constructor() {
        types = typeArgumentsOf(javaClass)
    }

    protected constructor(type: Type) {
        types = arrayOf(type)
    }

    private fun typeArgumentsOf(subclass: Class<*>): Array<Type> {
        var type: Class<*> = subclass
        while (type != Any::class.java) {
            val superType = type.genericSuperclass
            if (superType is ParameterizedType) return superType.actualTypeArguments
            type = type.superclass
        }
        throw IllegalStateException("${subclass.name} names no type argument")
    }
}

/**
 * Reads the whole body as [types]`[0]`: text as it is for String, JSON for everything else.
 */
open class SimpleParser<T> : TypeParser<T> {
    constructor() : super()
    constructor(type: Type) : super(type)

    @Suppress("UNCHECKED_CAST")
    override fun onParse(response: Response): T {
        val text = response.body?.string() ?: ""
        if (types[0] == String::class.java) return text as T
        // Here the body is always decoded with a new default Gson, while RxHttp's SimpleParser
        // decodes it through the converter set for the request, which is Gson unless another is
        // chosen.
        return Gson().fromJson<T>(text, types[0])
            ?: throw ParseException(response.code.toString(), "Empty body from ${response.request.url}")
    }
}
