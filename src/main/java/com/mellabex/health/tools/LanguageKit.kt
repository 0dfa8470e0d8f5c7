/*
 * Applies the stored language choice to the process default locale and to the context's resources.
 * It also derives the same 0/1/2 code from the device's current locale.
 */
package com.mellabex.health.tools

import android.content.Context
import android.os.Build
import android.os.LocaleList

import com.zenlenix.jkit.LogKit
import com.mellabex.health.mmkv.AppConfigMMKV

import java.util.Locale

object LanguageKit {


    // 0: 简体中文, 1: 繁体中文, 2: 英文, 其它: 跟随系统
    fun updateLanguageSetting(context: Context) {
        val languageSetting = AppConfigMMKV.languageSetting
        val locale = if (languageSetting == 0) {
            Locale.SIMPLIFIED_CHINESE
        } else if (languageSetting == 1) {
            Locale.TRADITIONAL_CHINESE
        } else if (languageSetting == 2) {
            Locale.ENGLISH
        } else {
            // Locale.getDefault() returns the process default, which an earlier call here may
            // already have replaced.
            Locale.getDefault()
        }
        Locale.setDefault(locale) // 设置默认语言

        val resources = context.resources
        val configuration = resources.configuration
        LogKit.d(javaClass.simpleName, "设置的语言配置是：${AppConfigMMKV.languageSetting}")
        // Setting the JVM default alone does not change resource lookup, so the configuration must
        // carry the locale and be pushed back for strings to resolve in it.
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }


    fun getLanguageSetting(): Int {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0)
        } else {
            Locale.getDefault()
        }
        LogKit.d(javaClass.simpleName, "language: $locale")
        // tw and hk are tested before zh, so zh_TW gives 1 and zh_CN gives 0. en_US gives 2, and a
        // locale matching none of these, such as fr_FR, also gives 2.
        return if (locale.toString().contains("tw", true) || locale.toString().contains("hk", true)) {
            1
        } else if (locale.toString().contains("en", true)) {
            2
        } else if (locale.toString().contains("zh", true)) {
            0
        } else {
            2
        }
    }
}
