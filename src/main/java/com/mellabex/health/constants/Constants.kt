/*
 * Holds app-wide constant values grouped into nested objects by topic. The groups cover device
 * commands, argument keys, folder names, network status codes, codes for gender, membership, login
 * type and language, measurement type strings and alert thresholds. Questionnaire is the only
 * object with logic: a membership test over fixed ids. Every value except the relation list is a
 * compile-time constant, so callers must match these exact codes and strings.
 */
package com.mellabex.health.constants

object Constants {
    /**
     * Relations offered when a family member's relation is edited.
     */
    val allRelations = arrayOf("Father", "Mother", "Husband", "Wife", "Son", "Daughter", "Grandfather", "Grandmother", "Brother", "Sister", "Friend", "Other")

    /**
     * MF2 watch command that makes the watch ring so it can be found.
     */
    const val CONTROL_DEVICE_FIND_DEVICE = "BP53"

    /**
     * 服务号码
     */
    object Service {
        const val PHONE = "13800000000"
    }

    /**
     * 每页数量
     */
    object Project{
        const val PAGE_SIZE = 30
        const val DATA_TIME_INTERVAL = 10 // 数据组装时间间隔 单位：分钟
        /**
         * DOUBLE_DASH and NAH_STR hold the same text, so either shows a missing value. Changing
         * one does not change the other.
         */
        const val DOUBLE_DASH = "--"
        const val NAH_STR = "--"
        const val TIME_PLACE_HOLDER = "--:--"
        const val EMPTY_STR = ""
    }

    object Params{
        /**
         * Key strings for an action and six numbered arguments. Whatever writes a value and
         * whatever reads it must use the same key.
         */
        const val ACTION = "operateAction"
        const val ARG1 = "arg1"
        const val ARG2 = "arg2"
        const val ARG3 = "arg3"
        const val ARG4 = "arg4"
        const val ARG5 = "arg5"
        const val ARG6 = "arg6"
    }

    object Folder{
        const val FILE_CACHE = "Cache"
        const val IMAGE = "Image"
        const val VIDEO = "Video"
        const val DOWNLOAD = "Download"
        const val AUDIO = "Audio"
        const val RECEIVE_FILE = "Received"
    }

    object Network{
        /**
         * HTTP-style codes: 200 for success and 401 when the token has expired.
         */
        const val SUCCESS = 200
        const val TOKEN_EXPIRED = 401
    }

    /**
     * Gender: 1-Male，0-Female ，2-Undisclosed
     */
    object Gender{
        /**
         * Zero means female, not unspecified; the undisclosed code is 2.
         */
        const val MALE = 1
        const val FEMALE = 0
        const val UNSPECIFIED = 2
    }

    /**
     * Settings for Aliyun Object Storage: the regional endpoint, the bucket name and a base
     * address for object links.
     */
    object Oss {
        const val ENDPOINT = "https://oss-cn-hangzhou.aliyuncs.com"
        const val BUCKET = "app-bucket"
        const val URL_PREFIX = "https://app-bucket.oss.example/"
    }

    object Questionnaire{
        const val QUESTIONNAIRE02 = 2L // 蛋白尿
        const val QUESTIONNAIRE03 = 3L // 尿蛋白肌酐比（PCR）
        const val QUESTIONNAIRE04 = 4L // 尿蛋白尿液分析
        const val QUESTIONNAIRE05 = 5L // 尿肌酐尿液分析
        const val QUESTIONNAIRE06 = 6L // 10项尿常规分析
        /**
         * Returns true only for ids 2, 3, 4, 6, 7, 9, 10, 11, 16, 18, 20, 23, 25 and 35. Any other
         * id gives false. For example, pid 5 (QUESTIONNAIRE05) matches no clause and returns
         * false.
         */
        fun isThisQuestionnaireHasResult(pid :Long) :Boolean{
            return pid == QUESTIONNAIRE02 || pid == QUESTIONNAIRE03 || pid == QUESTIONNAIRE04 || pid == QUESTIONNAIRE06
                    || pid == 7L
                    || pid == 9L
                    || pid == 10L
                    || pid == 11L
                    || pid == 16L
                    || pid == 18L
                    || pid == 20L
                    || pid == 23L
                    || pid == 25L
                    || pid == 35L
        }
    }

    /**
     * 会员类型
     */
    object VipType{
        const val FAMILY = 1 // 家庭会员
        const val HOUSEKEEPER = 2 // 健康管家
        const val EXPERT = 3 // 专家团队
    }

    /**
     * 尿蛋白UP/尿肌酐UC 的高低分析结果
     */
    object UaUcLabel{
        /**
         * The low, normal and high codes run in that order from 50001 to 50003.
         */
        const val LOW = 50001
        const val NORMAL = 50002
        const val HIGH = 50003
    }

    object BloodSugarMeasure{
        // BloodSugarRecord-> measureMethod: 测量方式
        const val ACTIVE_MEASURE_BY_APP = 11 // 手动测量-APP录入
        const val ACTIVE_MEASURE_BY_DEVICE = 12 // 手动测量-设备录入
        const val AUTO_MEASURE_BY_DEVICE = 0 // 自动测量-设备录入

        // BloodSugarRecord-> bloodSugarType: 血糖 低-正常-偏高（LOW,NORMAL,HIGH）

        // BloodSugarRecord-> inputType: 数据录入方式(0-自动，1-手动 设备，2-手动录入)
        const val INPUT_DATA_MANUAL = 2
        // BloodSugarRecord-> measureState: 测量状态(0-全部，1-空腹，2-餐后，3-餐前，4-随机)
        // 以下参数，从APP中主动测量才需要，被动测量的数据，无效。被动测量都为“0” ALL_PERIOD
        const val ALL_PERIOD = 0 // 全部
        /**
         * The periods follow the measureState numbering above. Passive data always carries
         * ALL_PERIOD, 0.
         */
        const val FASTING_PERIOD = 1 // 空腹
        const val POSTPRANDIAL_PERIOD = 2 // 餐后
        const val BEFORE_MEAL_PERIOD = 3 // 餐前
        const val RANDOM_PERIOD = 4 // 随机
        const val ACTIVE_MEASURE = 1 // 手动测量
        /**
         * Text forms of the blood sugar level, compared as exact strings.
         */
        const val BS_NORMAL ="BS_NORMAL"
        const val BS_LOW ="BS_LOW"
        const val BS_HIGH ="BS_HIGH"

    }

    /**
     * 糖化血红蛋白
     */
    object GHbMeasure{
        /**
         * The codes rise with the level: 0 is low, 1 is normal and 2 is high, per the percentage
         * bands.
         */
        const val NORMAL = 1 // 1%--6%为正常值
        const val TOO_LOW = 0 // 0%--1%为相对偏低值
        const val TOO_HIGH = 2 // 6%--10%为相对偏高值
    }

    object HealthDataBox{
        const val LOW = "LOW" // 偏低
        /**
         * NONE marks a value that does not match any band.
         */
        const val NONE = "NONE" // 不符合
        const val NORMAL = "NORMAL" // 正常
        const val MIDDLE = "MIDDLE" // 中度异常
        const val HIGH = "HIGH" // 高度异常
    }

    object HRVMeasure{
        const val DAY = "DAY"
        const val WEEK = "WEEK"
        const val MONTH = "MONTH"
        const val YEAR = "YEAR"
    }

    object RequestMeasureDataType{
        /**
         * Type names used in measurement requests. Several share text with SubModuleType, for
         * example heart_hrv and heart_ecg, so an equal string can come from either object.
         */
        const val BP = "bp"
        const val SPO2H = "spo2"
        const val TW = "tw"
        const val BMI = "bmi"
        const val WEIGHT = "weight"
        const val FOOT_PRINT = "footprint"
        const val BF = "bf"
        const val BS = "bs"
        const val HEART_RATE = "heart_rate"
        const val HEART_HRV = "heart_hrv"
        const val HEART_PPG = "heart_ppg"
        const val HEART_ECG = "heart_ecg"

        const val SPORT = "sport"
        const val VO2 = "vo2"
        const val SPORT_4G = "sport_4g"
        const val SPORT_SINGLE = "sport_single"
        const val SLEEP = "sleep" // 睡眠综合
        const val RESPIRATORY = "respiratory" // 呼吸相关 呼吸指数,静息心率,睡眠质量
        const val SLEEP_HYPOXIA = "sleep_hypoxia" // 血氧相关
        /**
         * Same text as SubModuleType.SLEEP_CARDIAC_LOAD.
         */
        const val CARDIAC_LOAD = "cardiac_load"
        const val SLEEP_APNEA = "sleep_apnea"
        const val SLEEP_GESTURE = "sleep_gesture" // 手势开关
        const val SLEEP_STANDARD = "sleep_standard"  // 睡眠分期
    }
    object SubModuleType{
        const val SPORT_STEP = "sport_step" // 今日步数
        const val SPORT_DISTANCE = "sport_distance" // 今日距离
        const val SPORT_DURATION = "sport_duration" // 今日时长
        const val SPORT_WEEK_DAYS = "sport_week" // 运动天数

        const val HEART_HEART_HRV = "heart_hrv" // 心率变异性
        const val HEART_HEART_ECG = "heart_ecg" // 心电图
        /**
         * One key that stands for both HRV and ECG, next to the separate heart_hrv and heart_ecg
         * keys.
         */
        const val HEART_PPG = "heart_ppg" // HRV + ECG
        const val HEART_RATE = "heart_rate" // 心率
        const val SPORT_OXYGEN_UPTAKE = "oxygen_uptake" // 心肺耐力

        const val SLEEP = "sleep" // 睡眠数值
        const val SLEEP_APNEA = "sleep_apnea" // 呼吸暂停
        const val SLEEP_GESTURE = "sleep_gesture" // 手势开关

        const val SLEEP_SPO2 = "sleep_spo2"
        const val SLEEP_RESPIRATORY = "sleep_respiratory" // 呼吸指数(aHi)
        const val SLEEP_HYPOXIA = "sleep_hypoxia" // 低氧(aLo)
        /**
         * The constant name has a SLEEP_ prefix, but the value does not.
         */
        const val SLEEP_CARDIAC_LOAD = "cardiac_load" // 心负荷(WORK)

        const val BP_SBP = "bp_sbp"
        const val BP_DBP = "bp_dbp"

        const val TOTAL_CHOLESTEROL = "blood_fat_t"
        const val HDL_CHOLESTEROL = "blood_fat_h"
        /**
         * LDL uses the plain blood_fat key, while total and HDL add the suffixes t and h.
         */
        const val LDL_CHOLESTEROL = "blood_fat"
    }
    object CardModuleType{
        const val SPORT_SUMMARY = "SportRecord"// 运动总结
        /**
         * Same text as RequestMeasureDataType.SPORT_4G. It is lower case, unlike the other card
         * names.
         */
        const val SPORT_4G = "sport_4g" // 4G运动总结

        const val HEART = "Heart"
        const val EXERCISE = "Exercise"
        const val WorkoutRecord = "WorkoutRecord" // 运动记录

        const val SPO2H = "SpO2"
        const val BLOOD_PRESSURE = "BloodPressure"
        const val TEMPERATURE = "Temperature"
        const val WEIGHT = "Weight"
        const val BLOOD_SUGAR = "BloodSugar"
        const val BLOOD_FATS = "BloodLipids"
        const val SLEEP = "Sleep"
        const val STRESS = "Stress"
        const val MENTALITY = "Mentality"
    }


    object AppLanguage{
        const val SIMPLIFIED_CHINESE = 0
        const val TRADITIONAL_CHINESE = 1
        const val ENGLISH = 2

        /**
         * -1 lies outside the 0 to 2 range of fixed languages.
         */
        const val SAME_AS_SYSTEM = -1
    }


    object JsBridge{
        const val BASIC = "basic"
    }

    /**
     * 登录类型:1-手机+密码，2-手机+验证码，5-手机一键登录，6-邮箱+密码，7-邮箱+验证码
     */
    object LoginType{
        /**
         * The codes skip 3 and 4, so they cannot serve as array indexes.
         */
        const val PHONE_WITH_PWD = 1
        const val PHONE_WITH_CODE = 2
        const val ONE_KEY_LOGIN = 5
        const val EMAIL_WITH_PWD = 6
        const val EMAIL_WITH_CODE = 7
    }

    /**
     * 会员权益
     */
    object VipEquity{
        /**
         * The equity ids are Long values and do not follow field order; for example, TEMP_STATIC
         * is 50.
         */
        const val SLEEP_STATIC = 31L
        const val HR_STATIC = 29L
        const val BP_STATIC = 33L
        const val BS_STATIC = 37L
        const val BF_STATIC = 39L
        const val TEMP_STATIC = 50L
        const val SPO2H_STATIC = 35L

        const val AUDIO_SPEAK = 27L
    }

    /**
     * 对应报警设置页面的 报警数值
     */
    object AlertValue{
        /**
         * Alert bounds are Float values. Blood pressure, heart rate and temperature have both a
         * minimum and a maximum, while SpO2 has only a minimum.
         */
        const val BP_S_MAX = 135f // 收缩压
        const val BP_S_MIN = 80f
        const val BP_D_MAX = 100f // 舒张压
        const val BP_D_MIN = 50f
        const val HR_MIN = 45f
        const val HR_MAX = 130f // 心率
        const val SPO2_MIN =95f// 血氧
        /**
         * Temperature alerts fall below 32 or above 37.2.
         */
        const val TEMP_MIN = 32f // 体温
        const val TEMP_MAX = 37.2f
    }
}
