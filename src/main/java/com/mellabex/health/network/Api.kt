/*
 * Collects the app's network addresses as string constants grouped into nested objects. Url,
 * SharePage and H5Page hold complete web addresses. The other objects hold relative server paths
 * grouped by feature. Nothing here sends a request or joins the strings; callers read the values
 * by name. Every value except BASE_URL is a const val, which the compiler copies into each caller,
 * so changing one requires recompiling the callers. BASE_URL is the only var and the only value
 * that can change while the app runs.
 */
package com.mellabex.health.network

/**
 * Holds no state or functions of its own and serves only as a namespace. Values are reached
 * through the class name, for example Api.Person.LOGIN, without creating an Api instance.
 */
class Api {

    /**
     * Most entries are URL_IP followed by a hash route, so they share one host. The rest spell out
     * a full host of their own.
     */
    object Url {
        var BASE_URL: String = "https://api.health-app.example/admin"

        /**
         * Being private does not stop its use in the public constants below, since each of them is
         * folded into its own literal at compile time. Declared before them, as a constant may only
         * use one declared earlier. Entries with their own host (H5_HEALTH_STEWARD,
         * H5_ONLINE_SERVICE, JING_DONG_STORE, APP_SHARE_URL) do not follow a change here.
         */
        private const val URL_IP = "https://m.health-app.example"

        /**
         * Everything after '#' is a URL fragment, and a browser does not send it to the host. The
         * host only serves the root page, and that page's script picks the route. Query parameters
         * added to these addresses therefore end up after the route, inside the fragment.
         */
        const val HEALTH_CHAMBERLAIN: String = "$URL_IP/#/pages/doctor/index"

        /**
         * Its route lies under /pages/family/, apart from the /pages/report/ routes used by the
         * weekly, monthly and portrait pages below.
         */
        const val FAMILY_REPORT: String = "$URL_IP/#/pages/family/report"

        /***
         * 用药提醒
         */
        const val USE_MED_ALERT: String = "$URL_IP/#/pages/medicationReminder/index"

        /**
         * 问卷调查
         */
        const val H5_QUESTIONNAIRE: String = "$URL_IP/#/pages/questionnaire/detail"

        /**
         * 查看问卷调查结果
         */
        const val H5_QUESTIONNAIRE_RESULT: String =
            "$URL_IP/#/pages/questionnaireResult/questionnaireResult"

        /**
         * 健康史
         */
        const val H5_HEALTH_MAIN: String = "$URL_IP/#/pages/health/index"

        /**
         * 健康报告
         */
        const val H5_HEALTH_REPORT: String = "$URL_IP/#/pages/healthReport/index"

        /**
         * 健康管家
         */
        const val H5_HEALTH_STEWARD: String =
            "https://medical.health-app.example/#/pages/message/chat_new"

        /**
         * 健康报告（周报、月报）
         */
        const val HEALTH_WEEK_REPORT: String = "$URL_IP/#/pages/report/weekly"
        /**
         * Falls under the weekly report's doc comment above and shares the /pages/report/ prefix
         * with it and with H5_HEALTH_PORTRAIT. Only the last segment tells the three apart.
         */
        const val HEALTH_MONTH_REPORT: String = "$URL_IP/#/pages/report/monthly"

        /**
         * 连接设备
         */

        const val H5_GUIDE_FIND_IMEI: String = "$URL_IP/#/pages/device/guide"

        /**
         * 健康画像
         */
        const val H5_HEALTH_PORTRAIT: String = "$URL_IP/#/pages/report/daily"

        /**
         * 报告样刊
         */
        const val H5_REPORT_SAMPLE: String = "$URL_IP/#/pages/sampleReport/index"

        /***
         * 一键体检
         */
        const val ONE_KEY_CHECK: String = "$URL_IP/#/pages/medicalReport/index"


        /***
         * 帮助与反馈
         */
        const val H5_HELP_CENTER: String = "$URL_IP/#/pages/system/help/index"

        /**
         * Built on URL_IP like its neighbours, so it follows a change of that host. It has no doc
         * comment of its own; the help-center comment above belongs to the previous constant.
         */
        const val H5_VIP_CENTER: String = "$URL_IP/#/pages/vip/center"


        /**
         * 在线客服
         */
        const val H5_ONLINE_SERVICE: String = "https://dl.health-app.example/#/intelligent/index_new"

        /**
         * 用户协议
         */
        const val H5_USER_AGREEMENT: String =
            "$URL_IP/#/pages/privacyAgreement/privacyAgreement"

        /**
         * 健康百科
         */
        const val HEALTH_WIKI: String = "$URL_IP/#/pages/health/wiki/index"

        /**
         * Shares the /pages/health/wiki/ prefix with HEALTH_WIKI and differs only in the final
         * segment, detail versus index.
         */
        const val HEALTH_ARTICLE_DETAIL: String = "$URL_IP/#/pages/health/wiki/detail"

        /**
         * 京东旗舰店
         */
        const val JING_DONG_STORE: String = "https://shop.m.jd.com/shop/home?shopId=00000000"

        /**
         * 下载心电图 --- 在生理参数模块
         */
        const val H5_DOWNLOAD_ECG: String =
            "$URL_IP/#/pages/heartHealth/ECG/downloadEcg"


        /**
         * 概览分享链接地址
         */
        const val APP_SHARE_URL: String = "https://dl.health-app.example"

    }

    //生理指标分享
    object SharePage {
        const val TEMP = "${Url.APP_SHARE_URL}/#/health/temperature"

        // 血压
        const val BP = "${Url.APP_SHARE_URL}/#/health/bloodPressure"

        // 血糖
        const val BS = "${Url.APP_SHARE_URL}/#/health/bloodSugar"

        // 心率、血氧
        const val HEART = "${Url.APP_SHARE_URL}/#/health/heart"

        //睡眠
        const val SLEEP = "${Url.APP_SHARE_URL}/#/health/sleep"

        //血脂
        const val BF = "${Url.APP_SHARE_URL}/#/health/bloodFat"

        //运动
        const val SPORT = "${Url.APP_SHARE_URL}/#/health/sport"

        //体重
        const val WEIGHT = "${Url.APP_SHARE_URL}/#/health/weight"

        //血氧、呼吸率
        const val SPO2H = "${Url.APP_SHARE_URL}/#/health/bloodOxygen"
    }

    //指标达标百科
    object H5Page {
        /**
         * 心率、血氧指标预警百科
         */
        const val RAGING_DESC_SPO2H: String =
            "https://info.health-app.example/news/index.html?articleDuid=a693d55b04c54153b2cdd8db3266e694"

        /**
         * 血糖指标预警百科
         */
        const val RAGING_DESC_BS: String =
            "https://info.health-app.example/news/index.html?articleDuid=8f8d87686db1429884be0b4623020ae7"

        /**
         * 血压指标预警百科
         */
        const val RAGING_DESC_BP: String =
            "https://info.health-app.example/news/index.html?articleDuid=da9e297af9564ce8bec918626da2c906"

        /**
         * 体温指标预警百科
         */
        const val RAGING_DESC_TEMP: String =
            "https://info.health-app.example/news/index.html?articleDuid=61540b455d804213b4b4f132e040f4ec"

        /**
         * 血脂达标页面
         */
        const val TARGET_DESC_BF: String =
            "https://info.health-app.example/news/index.html?articleDuid=280c42a02fc448618833eda1cf7622a2"

        /**
         * 血压达标页面
         */
        const val TARGET_DESC_BP: String =
            "https://info.health-app.example/news/index.html?articleDuid=97eab07c21ce42bb8daee208aef05aca"

        /**
         * 血糖达标页面
         */
        const val TARGET_DESC_BS: String =
            "https://info.health-app.example/news/index.html?articleDuid=a0ce59d6fe82479f87b33b1102e42ff9"

        /***
         * 睡眠描述  疲惫指数
         */
        const val DESC_SLEEP_APNEA: String =
            "https://info.health-app.example/news/index.html?articleDuid=590285dbc8b54850bc016d8eceb330c6"

        /***
         * BMI描述
         */
        const val DESC_BMI: String =
            "https://info.health-app.example/news/index.html?articleDuid=bf39adbc57f94680b43d5b0444d2e54b"

        /***
         * 心律不齐
         */
        const val DESC_ARRHYTHMIA: String =
            "https://info.health-app.example/news/index.html?articleDuid=cbebef1ce9e140d5bf3c8d430f671fa3"

        /***
         * ecg检测指南
         */
        const val ECG_GUIDE: String =
            "https://info.health-app.example/news/index.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f"

        /***
         * ppg检测指南
         */
        const val PPG_GUIDE: String =
            "https://info.health-app.example/news/index.html?articleDuid=253fa4bd7cb94fd5a1c6d7b70cc3eaf5"

        /***
         * hrv检测指南
         */
        const val HRV_GUIDE: String =
            "https://info.health-app.example/news/index.html?articleDuid=ebad6bc8fa24452a9d9221ddd23b7f35"
    }

    /***
     * 用户登录注册模块
     */
    object Person {

        // 注册
        const val REGISTER: String = "/user/login/register"

        // 登录
        const val LOGIN: String = "/user/login/login"

        // 发送验证码给注册用户
        const val SEND_AUTH_CODE: String = "/user/login/sendSmsCode"

        /**
         * Sits under /user/login/ beside SEND_AUTH_CODE but is a different path. Using one in
         * place of the other sends the request to a different server route.
         */
        const val SEND_RESET_AUTH_CODE: String = "/user/login/sendResetSMS"

        // 创建随机用户名
        const val RANDOM_NICKNAME: String = "/user/login/getNameRandom"

        // 重置密码
        const val RESET_PASSWORD: String = "/user/login/resetPwd"

        // 修改基础信息
        const val UPDATE_PERSONAL_INFO: String = "/user/info/updateBasic"

        // 修改预警阈值、预警告警开关, 绑定设备、解绑设备
        const val UPDATE_ALERT_CONFIG: String = "/user/config/update"

        // 修改密码
        const val MOD_PWD_BY_OLD: String = "/user/login/restPwdWithOldPwd"

        // 登出
        const val SIGN_OUT: String = "/user/login/logout"

        // 查询基础配置（基础信息、设备绑定、警源开关、预警阈值）
        const val GET_ALERT_AND_DEVICE_CONFIG: String = "/user/config/query"

        // 查询基础信息
        const val GET_BASIC_BODY_INFO: String = "/user/info/getBasic"

        // 发送邮箱验证码给注册用户
        const val SEND_EMAIL_AUTH_CODE: String = "/user/login/sendMailCode"

        // 修改邮箱或者手机号
        const val CHANGE_EMAIL_OR_PHONE: String = "/user/login/resetPhoneorEmail"

        // 校验用户提交的邮箱验证码
        const val CHECK_EMAIL_AUTH_CODE: String = "/user/login/mailCodeVerify"

        // 查询账户安全状态
        const val GET_ACCOUNT_STATUS: String = "/user/login/accountSecurityStatus"

        // 删除账户
        const val CLOSE_ACCOUNT: String = "/user/login/closeAccount"

        // 绑定微信
        const val BIND_WECHAT: String = "/admin/user/update/user/account"

        // 获取微信用户信息
        const val GET_WX_INFO: String = "/user/login/getWxInfo"
        //上传位置给围栏校验
        const val UPLOAD_USER_LOCATION="/geography/fence/upload/location"
    }


    /***
     * 家属亲属模块
     */
    object Relative {
        // 获取关联关系的list
        const val GET_RELATE_TYPE_LIST: String = "/family/getRelativeDict"

        // 增加亲属
        const val ADD_FAMILY: String = "/family/addFamily"

        // 绑定亲属
        const val BIND_RELATIVE: String = "/family/bind"

        // 根据手机号码查询亲属的name、sex、age
        const val GET_RELATIVE_BASIC_INFO: String = "/family/getFmBasic"

        // 修改家人基础信息
        const val UPDATE_RELATIVE_INFO: String = "/family/updateFmBasic"

        // 为亲属绑定设备
        const val BIND_FOR_FAMILY: String = "/family/bindDeviceForFamily"

        // 获取亲属列表
        const val GET_RELATIVE_LIST: String = "/family/getFms"

        // 解绑亲属
        const val UNBIND_RELATIVE: String = "/family/unbind"

        // 发送短信给亲属相关的用户
        const val SEND_PHONE_AUTH_CODE: String = "/family/sendSmsCode"

        // 更新亲属权限开关
        const val UPDATE_RELATIVE_ALERT_SWITCH: String = "/family/updateFmRelation"

        // 输入授权码进行授权(包括绑定和授权)
        const val AUTH_CODE_CHECK: String = "/family/checkSMSCode"

        // 更新亲属基础信息
        const val UPDATE_FAMILY_INFO: String = "/family/updateFamily"

        // 发送关怀通知
        const val SEND_SWITCH_USER_MESSAGE: String = "/family/careNotify"

        // 获取我对他人的绑定列表
        const val GET_BINDED_LIST: String = "/family/selectMainUserList"
    }

    /***
     * 设备相关模块
     */
    object Device {
        // 通过设备UUID获取设备型号信息
        const val GET_DEVICE_MODEL_INFO: String = "/device/getInfoByUuid"

        // 获取设备表对象的基础信息
        const val GET_DEVICE_INFO: String = "/device/getByUuid"

        // 通过设备id获取已经绑定的用户id
        const val GET_DEVICE_MATCH: String = "/user/device/getMatch"

        // 上传已经配对的Device的基础配置(包括绑定和解绑)
        const val ADD_OR_UPDATE_DEVICE: String = "/user/device/match"

        // 解绑我的设备
        const val UNBIND_DEVICE: String = "/user/device/removeMatch"

        // 发送设备授权验证码
        const val SEND_DEVICE_AUTH_CODE: String = "/family/sendSmsCode/"

        // 切换我的设备
        const val CHANGE_SELF_DEVICE: String = "/user/device/changeMatch"

        // 切换亲属的设备
        const val CHANGE_FAMILY_DEVICE: String = "/user/device/removeMatchForFamily"

        // 删除我的设备
        const val DELETE_DEVICE: String = "/user/device/delMatch"

        /**
         * The fence paths share the /geography/fence/ prefix with Person.UPLOAD_USER_LOCATION.
         * They have no explicit type, but the literal still makes them const Strings like their
         * neighbours.
         */
        const val F_FENCE_LIST = "/geography/fence/list/by/user"
        /**
         * Ends in a slash, so a value appended directly becomes a further path segment, for
         * example "/geography/fence/" + "12" gives "/geography/fence/12".
         */
        const val F_SET_FENCE = "/geography/fence/" //地址 设置围栏

        /**
         * Unlike F_SET_FENCE and F_UPDATE_FENCE it has no trailing slash. A value appended
         * directly would join the "del" segment instead of starting a new one.
         */
        const val F_DELETE_FENCE = "/geography/fence/del" //删除围栏
        /**
         * Has the same trailing-slash form as F_SET_FENCE, so an appended value becomes its own
         * segment after "update".
         */
        const val F_UPDATE_FENCE = "/geography/fence/update/"   //修改围栏

        // 解绑亲属设备
        const val UNBIND_DEVICE_FOR_FAMILY: String = "/user/device/removeMatchForFamily"

        // 获取当前所有已经配对/绑定的设备id, 带出设备详细信息和绑定的用户信息
        const val GET_PAIRED_DEVICE: String = "/user/device/getUserMatch"

        // 通过IMEI查询设备绑定状态
        const val GET_DEVICE_BIND_STATUS: String = "/user/device/by/imei"

        // 获取设备类型
        const val GET_DEVICE_TYPE: String = "/client/device/categorylist"

        //根据别名获取设备类型
        const val GET_BY_DEVICE_ALIAS: String = "/client/device/by/alias"

        //设备指令
        const val SEND_COMMAND: String = "/device/send/command"
    }

    /***
     * 平台通用模块
     */
    object Platform {

        // 获取app用户协议
        const val AGREEMENT: String = "/client/agreement/getAgreement"

        // 获取消息中的预警电话列表
        const val GET_SOS_LIST_IN_MSG: String = "/sys/message/warnPhoneList"

        //获取系统参数
        const val GET_SYS_CONFIG_BY_KEY: String = "/system/config/configKey/"

        //获取消息列表
        const val GET_MSG_LIST: String = "/sys/message/msgList"

        //按组获取消息列表
        const val GET_MSG_LIST_BY_GROUP: String = "/sys/message/user/list/message"

        //按组已读消息
        const val READ_MSG_BY_GROUP: String = "/sys/message/app/clearMessage"

        //批量阅读消息
        const val READ_MSG_BATCH: String = "/sys/message/app/read/batch"

        //批量删除消息
        const val DELETE_MSG_BATCH: String = "/sys/message/app/del/batch"

        //删除全部消息
        const val DELETE_ALL_MSG: String = "/sys/message/app/del/user/msg"
    }

    /**
     * Its only path lies under /share/, like Share.GET_SHARE_ID at the end of the class.
     */
    object Speaker {
        /**
         * A relative path that, like the feature-grouped paths, does not carry a host.
         */
        const val GET_SPEAK_CONTENT: String = "/share/speech/dailyReport"
    }


    /**
     * Its only path ends in a slash, so anything appended forms a new segment after "suggest".
     */
    object FeedBack {
        //上传反馈结果
        const val UPLOAD_FEEDBACK_INFO: String = "/client/suggest/"
    }


    /**
     * Holds one relative path. Despite the object's name, the path is read like the other server
     * paths rather than carrying a host of its own.
     */
    object Oss {

        /**
         * Lies under /tool/aliyun/, a prefix used by no other shown path.
         */
        const val GET_WRITE_TOKEN: String = "/tool/aliyun/getSTSToken"
    }


    /**
     * ECG paths sit under /measure/ecg/. PPG paths are split between the /heart/ppg/ and /ppg/ppg/
     * prefixes, and both HRV paths lie under /ppg/ppg/hrv/. Callers must use the exact constant,
     * since the prefixes are not uniform across one feature.
     */
    object Measure {
        // 日历上有数据的日期
        const val HAS_MEASURED_DATE: String = "/measure/hasMeasuredDate"

        // 获取某个测量类别下每日的详细数据
        const val DAILY_DATA: String = "/measure/getDaily"

        // 健康分析
        const val HEALTH_HIS_ANALYZE: String = "/health/report/dailyReportDate"

        // 健康数据卡片数据
        const val GET_HEALTH_BOX_DATA: String = "/user/module/getHealthDataBox"

        // 手动数据卡片数据
        const val GET_MEASURE_DATA_BOX: String = "/user/module/getMeasureDataBox"

        // 提交数据
        const val COMMIT_DATA: String = "/measure/upload"

        // 获取ECG最新一组数据的结果
        const val ECG_LATEST_RESULT: String = "/measure/ecg/getLatestOne"

        // 获取心电图统计（异常统计，导出心电图）
        const val ECG_STATISTIC: String = "/measure/ecg/getStatistic"

        // 获取某一个ECG的信息
        const val ECG_DETAIL: String = "/measure/ecg/getOne"

        // 获取表格形式ECG
        const val ECG_RECORD_LIST: String = "/measure/ecg/list"

        // ppg检测结果的统计
        const val PPG_STATISTIC_RANGE: String = "/heart/ppg/result/countV2"

        //  ppg检测记录列表
        const val PPG_LIST: String = "/heart/ppg/result/list"

        // ppg检测详情
        const val PPG_DETAIL: String = "/ppg/ppg/datail"

        // hrv检测记录列表
        const val HRV_RECORD_LIST: String = "/ppg/ppg/hrv/count"

        // hrv检测细节
        const val HRV_RRI_LIST: String = "/ppg/ppg/hrv/list"
    }

    /**
     * BIND_DOCTOR has no trailing slash but UNBIND_DOCTOR has one. Only the unbind path forms a
     * new segment when a value is appended.
     */
    object Doctor {


        //绑定医生
        const val BIND_DOCTOR: String = "/doctor/bind"

        //解绑医生
        const val UNBIND_DOCTOR: String = "/doctor/cancel/bind/"

    }

    /**
     * Most entries sit under /user/home/. HOME_SUB_CARD_INFO, HOME_USER_HEAD_INFO and
     * HOME_PRE_WARN_MSG_LIST use other prefixes.
     */
    object Home {

        /**
         * Holds the same string as Platform.GET_MSG_LIST_BY_GROUP, so both constants reach one
         * server path. Editing one does not change the other.
         */
        const val HOME_PRE_WARN_MSG_LIST: String = "/sys/message/user/list/message"


        /**
         * Shares /user/home/ with EDIT_MODULE_LIST, and the two differ only in the last segment.
         */
        const val HOME_MODULE_LIST: String = "/user/home/getHealthCards"

        /**
         * The companion path to HOME_MODULE_LIST under the same prefix.
         */
        const val EDIT_MODULE_LIST: String = "/user/home/rearrangeCards"

        /**
         * Lies under /healthModule/, the only shown path with that prefix.
         */
        const val HOME_SUB_CARD_INFO: String = "/healthModule/getHealthModuleList"

        /**
         * Sits under /user/home/ like HOME_MODULE_LIST and EDIT_MODULE_LIST.
         */
        const val HOME_HIS_HEALTH_STATIC: String = "/user/home/reportDailyTotal"

        /**
         * Lies under /user/info/, the same prefix as Person.GET_BASIC_BODY_INFO and
         * Person.UPDATE_PERSONAL_INFO.
         */
        const val HOME_USER_HEAD_INFO: String = "/user/info/getUserHomeInfo"
    }

    /**
     * Its paths mix the prefixes /user/health/, /measure/, /favoriteArticles/, /heart/ and
     * /user/module/, so the grouping follows the app's screens rather than the server's layout.
     */
    object DataSummaryModule {
        // 首页控制指标的快照
        const val CONTROL_TARGET_LIST: String = "/user/health/getControlTargets"


        // ECG心电图异常率 最近一次测量 测量详情
        const val ECG_WARNING_CARD_INFO: String = "/measure/ecg/getHealthBox"


        // 历史健康数据列表
        const val GET_HEALTH_DATA_HIS: String = "/measure/getDataHistoryList"

        /**
         * Paired with UPDATE_FAVORITE_ARTICLE under /favoriteArticles/, one path to list and one
         * to change status.
         */
        const val GET_FAVORITE_ARTICLE: String = "/favoriteArticles/favoriteArticlesList"

        /**
         * Lies under /measure/ rather than /favoriteArticles/, although it sits between the two
         * favourite-article paths.
         */
        const val GET_MODULE_ARTICLE: String = "/measure/queryMaterialArticle"

        /**
         * The status-change partner of GET_FAVORITE_ARTICLE under the same prefix.
         */
        const val UPDATE_FAVORITE_ARTICLE: String = "/favoriteArticles/updateFavoriteStatus"

        // 心脏历次检测记录
        const val HEART_HIS_RECORD: String = "/heart/getHeartRateInfoList"

        //风险历史记录
        const val RISK_HISTORY_RECORD: String = "/user/module/getGradeRecords"

    }

    /**
     * All four paths start with /memoria/book/. ADD_OR_UPDATE_MEMO and MEMO_SWITCH end in a slash,
     * so appended values form new segments. GET_MEMO_LIST and DELETE_MEMO end in fixed segments.
     */
    object Memo {
        //获取备忘录列表
        const val GET_MEMO_LIST: String = "/memoria/book/user"

        //添加或更新备忘录
        const val ADD_OR_UPDATE_MEMO: String = "/memoria/book/"

        //删除备忘录
        const val DELETE_MEMO: String = "/memoria/book/list"

        //切换备忘录开关状态
        const val MEMO_SWITCH: String = "/memoria/book/switch/"
    }

    /**
     * GET_SURVEY_REPORT_DETAIL ends in "/check/report/". A value appended to it lands at the same
     * level as the "page" and "upload" segments of its two siblings.
     */
    object HealthReport {
        //获取调查表列表概览 page
        const val GET_SURVEY_REPORT_SUMMARY: String = "/check/report/page"

        //获取调查表详情
        const val GET_SURVEY_REPORT_DETAIL: String = "/check/report/"

        //上传用户个人调查报告
        const val UPLOAD_SURVEY_REPORT: String = "/check/report/upload"
    }

    /**
     * Holds one path that lies under /user/home/ like most of Home's, but is kept in its own
     * object.
     */
    object Health {
        /**
         * The only Health path, reached as Api.Health.GET_HEALTH_RISK.
         */
        const val GET_HEALTH_RISK: String = "/user/home/healthRiskGradeList"
    }

    /**
     * The query path has no trailing slash while the remove path has one, so only the remove path
     * forms a new segment when a value is appended.
     */
    object BloodFats {
        //查询血脂历史检测数据
        const val QUERY_HISTORY_DATA: String = "/bf/selectPage"

        //删除当前血脂检测记录
        const val REMOVE_BF_RECORD: String = "/bf/removeBFByDuid/"
    }

    /**
     * Follows the same pattern as BloodFats: a fixed query path and a remove path ending in a
     * slash.
     */
    object Weight {
        //查询体重数据
        const val QUERY_ALL_WEIGHT_DATA: String = "/weight/queryWeightData"

        //删除当前体重检测记录
        const val REMOVE_WEIGHT_RECORD: String = "/weight/removeWeight/"
    }

    /**
     * All three paths share the /hemog/ prefix and end in fixed segments with no trailing slash.
     */
    object GlycatedHemoglobin {
        //提交数据
        const val UPLOAD_DATA_MANUAL: String = "/hemog/add"

        //查询历史记录
        const val GET_DATA_HISTORY: String = "/hemog/selectHistory"

        //获取统计结果
        const val GET_STATISTICS_RESULT: String = "/hemog/year/statistics"
    }

    /**
     * @Description 血糖模块Api
     */
    object BloodSugar {
        // 获取尿酸历史数据
        const val GET_UA_HISTORY_DATA = "/bloodLithicAcid/selectPage"

        // 获取血酮历史数据
        const val GET_UC_HISTORY_DATA = "/bloodKetone/selectPage"

        // 尿酸手动录入
        const val ADD_UA = "/bloodLithicAcid/add"

        // 血酮手动录入
        const val ADD_UC = "/bloodKetone/add"

        // 提交数据
        const val UPLOAD_DATA_MANUAL: String = "/bs/upload"

        // 血糖监测、血酮、尿酸歷史
        const val BLOOD_SUGAR_MONITORING: String = "/bs/monitor"
    }

    /**
     * GET_EQUITY is a fixed path, while GET_USER_VIP_INFO ends in a slash under /user/info/.
     */
    object Vip {
        //查询所有权益信息
        const val GET_EQUITY: String = "/userMembership/queryUserAllMemberBenefits"

        //查询用户vip信息
        const val GET_USER_VIP_INFO: String = "/user/info/get/vip/info/"

    }

    /**
     * WE_CHAT_PAY and ALI_PAY end in the same "appPay" segment under different prefixes. Only the
     * prefix selects the payment route.
     */
    object Pay {
        //创建微信支付预订单
        const val WE_CHAT_PAY: String = "/wxpay/appPay"

        //创建阿里支付预订单
        const val ALI_PAY: String = "/alipay/appPay"

        //查询订单
        const val GET_ORDER_INFO: String = "/rechargeOrder/getOrderById"
    }


    /**
     * Paths are split between the /device/ and /recharge/ prefixes. GET_CARD_STATUS,
     * ACTIVATE_CARD, ADD_WHITE_NUMBER and BATCH_DELETE_WHITE_NUMBER end in a slash, so appended
     * values become new segments. The others end in fixed segments.
     */
    object CardPlatform {
        //通过imei查询被绑的手机号
        const val QUERY_NUMBER_BY_IMEI: String = "/device/qeury/number"

        //获取卡状态
        const val GET_CARD_STATUS: String = "/recharge/order/sim/state/"

        //激活卡
        const val ACTIVATE_CARD: String = "/recharge/order/active/order/"

        //查询白名单
        const val GET_WHITE_LIST: String = "/device/query/address/book"

        //增加白名单
        const val ADD_WHITE_NUMBER: String = "/device/add/address/book/"

        //批量删除白名单号码
        const val BATCH_DELETE_WHITE_NUMBER: String = "/device/del/address/book/"

        //获取现在采用的套餐
        const val GET_CARD_EC_STATUS: String = "/recharge/lines/get-ecv5-real-status"

        //获取卡的续费链接
        const val GET_CARD_EC_LINK: String = "/recharge/lines/get-ecv5-real-links"
    }

    /**
     * Holds one path, which sits under /share/ like Speaker's.
     */
    object Share {
        /**
         * A relative path with no trailing slash, reached as Api.Share.GET_SHARE_ID.
         */
        const val GET_SHARE_ID: String = "/share/getUserSessionId"
    }
}
