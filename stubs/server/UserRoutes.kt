// Stands in for the app's backend server (not available here): sign-in and sign-out.
package server

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import kotlin.random.Random

val userRoutes: Map<String, Route> = mapOf(
    "POST /user/login/sendSmsCode" to Route(false) { call ->
        val code = Random.nextInt(100000, 1000000).toString()
        call.state.smsCodes[call.need("phone")] = code
        null
    },
    // loginType 1: phone + password; 2: phone + the SMS code sent last to that phone.
    "POST /user/login/login" to Route(false) { call ->
        val phone = call.need("phone")
        val user = call.state.users.firstOrNull { it.str("phone") == phone && it.has("password") }
        val passed = when (call.str("loginType")) {
            "1" -> user != null && user.str("password") == call.str("password")
            "2" -> call.state.smsCodes.remove(phone) == call.need("smsVerifyCode")
            else -> throw Refused(400, "unknown loginType")
        }
        if (!passed || user == null) throw Refused(500, "wrong phone number, password or code")
        val token = UUID.randomUUID().toString()
        user.addProperty("token", token)
        call.state.sessions[token] = user.str("uid")!!
        userView(user)
    },
    "POST /user/login/logout" to Route(true) { call ->
        call.state.sessions.remove(call.token)
        null
    },
)

/** The user as the app receives it: no password, age counted from the birthday. */
fun userView(user: JsonObject): JsonObject = user.deepCopy().apply {
    remove("password")
    str("birthday")?.takeIf { it.isNotEmpty() }?.let {
        addProperty("age", Period.between(LocalDate.parse(it), LocalDate.now()).years)
    }
}
