// Stands in for the app's backend server (not available here): start-up checks, sign-in by every
// login type, e-mail registration, WeChat accounts, the spoken daily report and membership orders.
package server

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random

private val phoneOrPasswordLogin = userRoutes.getValue("POST /user/login/login")

val launchRoutes: Map<String, Route> = mapOf(
    // Configuration values (upgrade info, preview version) go back in the envelope's msg.
    "GET /system/config/configKey/*" to Route(false) { call ->
        val entry = call.state.list("appConfigs").firstOrNull { it.str("configKey") == call.str("*") }
            ?: throw Refused(500, "no such config key")
        Msg(entry.str("value") ?: "")
    },
    "GET /client/agreement/getAgreement" to Route(false) { call ->
        call.state.list("agreements").firstOrNull { it.str("type") == call.need("type") }
            ?: throw Refused(500, "no agreement of this type")
    },
    // loginType 1/2 phone (user routes); 3 WeChat (with phone + SMS code: binds the WeChat account);
    // 5 carrier one-key token; 6 e-mail + password.
    "POST /user/login/login" to Route(false) { call ->
        when (call.str("loginType")) {
            "1", "2" -> phoneOrPasswordLogin.handle(call)
            "3" -> weChatLogin(call)
            "5" -> throw Refused(500, "one-key login is not available")
            "6" -> {
                val user = call.state.users.firstOrNull { it.str("email") == call.need("email") && it.has("password") }
                if (user == null || user.str("password") != call.need("password")) throw Refused(500, "wrong e-mail or password")
                signIn(call.state, user)
            }
            else -> throw Refused(400, "unknown loginType")
        }
    },
    "GET /user/login/mailCodeVerify" to Route(false) { call ->
        if (mailCode(call.state, call.need("email")) != call.need("verifyCode")) throw Refused(500, "wrong code")
        true
    },
    "POST /user/login/register" to Route(false) { call ->
        val email = call.need("email")
        if (mailCode(call.state, email) != call.need("verifyCode")) throw Refused(500, "wrong code")
        if (call.state.users.any { it.str("email") == email }) throw Refused(500, "this e-mail is registered")
        call.state.smsCodes.remove(email)
        signIn(call.state, newAccount(call.state, "", email, call.need("password")))
    },
    // WeChat's exchange of a login code: the stand-in derives the account ids from the code.
    "GET /user/login/getWxInfo" to Route(false) { call ->
        val code = call.need("code")
        // The same code always yields the same openId and unionid here, whereas WeChat's code
        // exchange accepts a login code only once.
        val openId = "openid-" + hash(code)
        JsonObject().apply {
            addProperty("openId", openId)
            addProperty("unionid", "unionid-" + hash(code))
            addProperty("register", call.state.users.any { it.str("wxOpenId") == openId })
        }
    },
    "GET /user/login/getNameRandom" to Route(false) { _ ->
        "User" + Random.nextInt(1000, 10000)
    },
    // The daily report read aloud: the member's measurements of that day.
    "GET /share/speech/dailyReport" to Route(true) { call ->
        val uid = call.need("uid")
        val date = call.need("date")
        val self = call.user!!.str("uid")
        if (uid != self) relationOf(call.state, self!!, uid)
        val name = call.state.user(uid)?.str("nickName") ?: ""
        val items = call.state.measurements
            .filter { it.str("familyUserId") == uid && it.str("recordTime")?.startsWith(date) == true }
            .sortedBy { it.str("recordTime") }
            .map { "${it.str("type")} ${it.str("value")} at ${it.str("recordTime")!!.substringAfter(' ')}" }
        if (items.isEmpty()) "$name has no measurements on $date."
        else "Health report of $name for $date: ${items.joinToString(", ")}."
    },
    "POST /wxpay/appPay" to Route(true) { call ->
        val order = newOrder(call, 1)
        val orderId = order.str("orderId")!!
        JsonObject().apply {
            addProperty("partnerId", "stand-in-partner")
            // The prepay id is built from the order id, whereas in WeChat Pay it is issued by
            // WeChat's own order API and must come from there.
            addProperty("prepayId", "prepay-$orderId")
            addProperty("packageValue", "Sign=WXPay")
            addProperty("nonceStr", UUID.randomUUID().toString().replace("-", ""))
            addProperty("timestamp", System.currentTimeMillis() / 1000)
            // The sign is the first 8 bytes of a SHA-256 of order id and amount, in hex. WeChat
            // Pay instead expects a signature over the payment fields made with the merchant's
            // key.
            addProperty("sign", hash("$orderId:${order["amount"]}"))
            addProperty("appid", "YOUR_WECHAT_APP_ID")
            addProperty("orderId", orderId)
        }
    },
    "POST /alipay/appPay" to Route(true) { call ->
        val order = newOrder(call, 3)
        val orderId = order.str("orderId")!!
        JsonObject().apply {
            // The sign is a short SHA-256 of the order id alone, and the string has no
            // biz_content. A real Alipay order string carries biz_content and is signed with the
            // merchant's RSA key.
            addProperty("orderString", "app_id=YOUR_ALIPAY_APP_ID&out_trade_no=$orderId&total_amount=${order["amount"].asInt / 100.0}&sign=${hash(orderId)}")
            addProperty("orderId", orderId)
        }
    },
    // An order of the signed-in payer; state 0 = not paid, only a test's own call marks one paid.
    "GET /rechargeOrder/getOrderById" to Route(true) { call ->
        call.state.list("orders").firstOrNull { it.str("orderId") == call.need("orderId") && it.str("paymentUid") == call.user!!.str("uid") }
            ?: throw Refused(500, "no such order")
    },
)

/** The code that the mine routes' sendMailCode keeps for [email]. */
private fun mailCode(state: State, email: String): String? = state.smsCodes[email]

private fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

/** A new session for [user]: the user as the app receives it, with its token. */
private fun signIn(state: State, user: JsonObject): JsonObject {
    val token = UUID.randomUUID().toString()
    user.addProperty("token", token)
    state.sessions[token] = user.str("uid")!!
    return userView(user)
}

/** A new account with an empty profile, and its own entry as the first member of its family. */
private fun newAccount(state: State, phone: String, email: String, password: String): JsonObject {
    val uid = ((state.users.mapNotNull { it.str("uid")?.toLongOrNull() }.maxOrNull() ?: 10000L) + 1).toString()
    val user = JsonObject().apply {
        addProperty("uid", uid); addProperty("imId", 700000 + uid.toLong()); addProperty("phone", phone)
        addProperty("password", password); addProperty("email", email); addProperty("nickName", "")
        addProperty("userName", ""); addProperty("avatar", ""); addProperty("height", 0.0)
        addProperty("weight", 0.0); addProperty("m62", 0.0); addProperty("memberState", 0)
    }
    state.users.add(user)
    state.relations.add(JsonObject().apply {
        addProperty("mainUserId", uid); addProperty("familyUserId", uid); addProperty("nickName", "")
        addProperty("relation", "Me"); addProperty("orders", 0); addProperty("isFollow", 1)
    })
    return user
}

private fun weChatLogin(call: Call): JsonObject {
    val openId = call.need("wxOpenId")
    val phone = call.str("phone")
    if (phone.isNullOrEmpty()) {
        val user = call.state.users.firstOrNull { it.str("wxOpenId") == openId } ?: throw Refused(500, "this WeChat account is not registered")
        return signIn(call.state, user)
    }
    if (call.state.smsCodes.remove(phone) != call.need("smsVerifyCode")) throw Refused(500, "wrong phone number or code")
    val user = call.state.users.firstOrNull { it.str("phone") == phone && it.has("password") } ?: newAccount(call.state, phone, "", "")
    user.addProperty("wxOpenId", openId)
    call.str("unionid")?.let { user.addProperty("unionid", it) }
    return signIn(call.state, user)
}

/** A membership order of the package memberDuid for member uid, paid by paymentUid; not paid yet. */
private fun newOrder(call: Call, paymentMethod: Int): JsonObject {
    val payer = call.user!!.str("uid")!!
    if (call.need("paymentUid") != payer) throw Refused(500, "the payer must be the signed-in user")
    val uid = call.need("uid")
    if (uid != payer) relationOf(call.state, payer, uid)
    val pack = call.state.list("memberPackages").firstOrNull { it.str("duid") == call.need("memberDuid") }
        ?: throw Refused(500, "no such membership package")
    val order = JsonObject().apply {
        addProperty("orderId", "O" + call.state.newId()); addProperty("duid", call.state.newId())
        addProperty("memberDuid", pack.str("duid")); addProperty("membershipDuid", pack.str("duid"))
        addProperty("amount", pack["amount"].asInt); addProperty("uid", uid); addProperty("paymentUid", payer)
        addProperty("createUserUid", payer); addProperty("paymentMethod", paymentMethod)
        addProperty("createTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        addProperty("state", 0); addProperty("processStatus", 0); addProperty("activationMethod", 0)
        addProperty("pid", call.state.list("orders").size + 1); addProperty("version", 0)
    }
    call.state.list("orders").add(order)
    return order
}
