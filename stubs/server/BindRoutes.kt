// Stands in for the app's backend server (not available here): binding watches, the wearer's profile and SOS numbers.
package server

import com.google.gson.JsonObject

/** Model fields of a watch in stock, as the app reads them (entity DeviceModelInfo). */
private val modelFields = listOf("deviceAlias", "deviceName", "deviceModel", "product", "factoryName", "number",
    "deviceVersion", "picturePath", "type")

val bindRoutes: Map<String, Route> = mapOf(
    // state 1: a watch with this IMEI is bound to someone.
    "GET /user/device/by/imei" to Route(true) { call ->
        val imei = call.need("imei")
        JsonObject().apply { addProperty("state", if (call.state.devices.any { it.str("imei") == imei }) 1 else 0) }
    },
    // The model of the watch with this IMEI, from the maker's stock list, with its binding state.
    "GET /device/getInfoByUuid" to Route(true) { call ->
        val imei = call.need("uuid")
        val stock = watchOf(call.state, imei)
        val bound = call.state.devices.firstOrNull { it.str("imei") == imei }
        JsonObject().apply {
            for (name in modelFields) stock[name]?.let { add(name, it) }
            addProperty("uuid", imei)
            addProperty("state", if (bound != null) 1 else 0)
            bound?.let { add("online", it["online"]); addProperty("uid", it.str("familyUserId")) }
        }
    },
    // The platform's record of a supported model.
    "GET /client/device/by/alias" to Route(true) { call ->
        val alias = call.need("deviceAlias")
        call.state.list("platformDevices").firstOrNull { it.str("deviceAlias") == alias }
            ?: throw Refused(500, "this device model is not supported")
    },
    // Binds a watch to the user; other devices (4G monitors) go to their own route.
    "POST /user/device/match" to Route(true) { call ->
        val imei = call.need("imei")
        if (call.state.list("watchStock").none { it.str("imei") == imei }) {
            return@Route bloodPressureRoutes.getValue("POST /user/device/match").handle(call)
        }
        addWatch(call, call.need("uid"), imei)
        null
    },
    "POST /family/sendSmsCode/bind" to Route(true) { call ->
        relationOf(call.state, call.user!!.str("uid")!!, call.need("userId"))
        call.state.smsCodes[call.need("phone")] = kotlin.random.Random.nextInt(100000, 1000000).toString()
        true
    },
    // Binds a watch to a family member: the SMS code sent to the wearer's phone, then the profile and SOS numbers.
    "POST /family/bindDeviceForFamily" to Route(true) { call ->
        val familyUserId = call.need("familyUserId")
        relationOf(call.state, call.need("mainUserId"), familyUserId)
        val phone = call.need("phone")
        if (call.state.smsCodes[phone] != call.need("phoneCode")) throw Refused(500, "wrong verification code")
        addWatch(call, familyUserId, call.need("imei"))
        call.state.smsCodes.remove(phone)
        val member = call.state.user(familyUserId)!!
        for (name in listOf("userName", "sex", "birthday", "height", "weight", "m62", "phone")) {
            call.params[name]?.takeUnless { it.isJsonNull }?.let { member.add(name, it) }
        }
        configOf(call.state, familyUserId).addProperty("sos", call.params["sosLists"]?.asJsonArray?.joinToString(", ") { it.asString } ?: "")
        null
    },
    // The member's profile as the main user sees it: the relation's names and switches, the member's watch.
    "GET /family/getFmBasic" to Route(true) { call ->
        val familyUserId = call.need("familyUserId")
        val relation = relationOf(call.state, call.need("mainUserId"), familyUserId)
        userView(call.state.user(familyUserId) ?: throw Refused(500, "no such user")).apply {
            for ((name, value) in relation.entrySet()) if (name != "mainUserId") add(name, value)
            add("fmNickName", relation["nickName"])
            call.state.devices.firstOrNull { it.str("familyUserId") == familyUserId }?.let { addProperty("imei", it.str("imei")) }
        }
    },
    // The user's settings (SOS numbers, alert switches...) and their watch's last report.
    "GET /user/config/query" to Route(true) { call ->
        val uid = call.need("uid")
        configOf(call.state, uid).deepCopy().apply {
            call.state.devices.firstOrNull { it.str("familyUserId") == uid }?.let {
                addProperty("imei", it.str("imei"))
                add("online", it["online"])
                add("electric", it["batteryPower"])
            }
        }
    },
    "POST /user/config/update" to Route(true) { call ->
        val config = configOf(call.state, call.need("uid"))
        for ((name, value) in call.params.entrySet()) if (name != "uid") config.add(name, value)
        true
    },
)

/** The stock entry of the watch with [imei]; an IMEI the maker never made is refused. */
private fun watchOf(state: State, imei: String): JsonObject =
    state.list("watchStock").firstOrNull { it.str("imei") == imei } ?: throw Refused(500, "no watch with this IMEI")

/** Records the watch as [uid]'s; a watch bound to anyone is refused. */
fun addWatch(call: Call, uid: String, imei: String) {
    val stock = watchOf(call.state, imei)
    if (call.state.devices.any { it.str("imei") == imei }) throw Refused(500, "this watch is already bound")
    call.state.devices.add(JsonObject().apply {
        addProperty("duid", call.state.newId())
        addProperty("imei", imei)
        addProperty("familyUserId", uid)
        addProperty("product", stock.str("product"))
        addProperty("name", stock.str("deviceName"))
        addProperty("type", "watch")
        addProperty("online", 0)
        addProperty("batteryPower", "100")
    })
}

/** The settings of [uid], made empty on first use. */
private fun configOf(state: State, uid: String): JsonObject =
    state.list("userConfigs").firstOrNull { it.str("uid") == uid }
        ?: JsonObject().apply { addProperty("uid", uid); addProperty("sos", "") }.also { state.list("userConfigs").add(it) }
