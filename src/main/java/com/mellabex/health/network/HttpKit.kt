/*
 * Sets up RxHttp once for the app. It gives a 10 MiB disk cache in the app cache dir that defaults
 * to network-only, a param-assembly hook adding app, locale, version and token headers, and a
 * result decoder that runs every response body through decrypt before the parsers read it. encrypt
 * and decrypt read the same AES key from a system property on each call, so request bodies built
 * by JsonEncryptParam and the responses share one key. initialize must run before any request or
 * appVersionName read, since app is lateinit.
 */
package com.mellabex.health.network

import android.app.Application
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import java.io.File
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cahce.CacheMode

/**
 * Wires RxHttp to the server: common headers on every request that keeps assembly enabled,
 * response bodies decrypted unless the request turns its decoder off, and the disk cache.
 * Request paths are relative; they are completed with Api.Url.BASE_URL when sent.
 */
object HttpKit {

    /** System property holding the cipher key: exactly 16 characters (AES-128). */
    const val CIPHER_KEY_PROPERTY = "health.cipher.key"
    /**
     * Used whenever the system property is unset.
     */
    private const val DEFAULT_CIPHER_KEY = "mellabex.health!"
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"
    private const val CACHE_MAX_SIZE = 10L * 1024 * 1024

    private lateinit var app: Application

    fun initialize(app: Application) {
        this.app = app
        RxHttpPlugins.setCache(File(app.cacheDir, "http_cache"), CACHE_MAX_SIZE, CacheMode.ONLY_NETWORK)
            .setOnParamAssembly { param ->
                param.addHeader("appId", "YOUR_APP_ID")
                param.addHeader("appSecret", "YOUR_APP_SECRET")
                // Country, language and version are read anew for each request, so a language
                // change applies to the next call.
                param.addHeader("country", currentCountry)
                param.addHeader("deviceFlag", "e")
                param.addHeader("lang", currentLanguage)
                param.addHeader("version", appVersionName)
                // Signed-in calls carry the session token.
                UserConfigMMKV.user?.token?.let { param.addHeader("token", it) }
            }
            .setResultDecoder { decrypt(it) }
    }

    /** URL-safe Base64 (no padding) of the AES cipher text of [plain]'s UTF-8 bytes. */
    fun encrypt(plain: String): String {
        val bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Undoes [encrypt]. */
    fun decrypt(text: String): String {
        // trim drops surrounding whitespace such as a trailing newline. Text that isn't valid
        // Base64, or that has bad padding after decryption, throws and fails the request.
        val bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(text.trim()))
        return String(bytes, Charsets.UTF_8)
    }

    private fun cipher(mode: Int): Cipher {
        // Re-read on every call, so the property can be set after initialize. AES needs a 16, 24
        // or 32 byte key or init throws. Sixteen ASCII characters give 16 bytes, but non-ASCII
        // characters take more than one byte each in UTF-8.
        val key = System.getProperty(CIPHER_KEY_PROPERTY, DEFAULT_CIPHER_KEY).toByteArray(Charsets.UTF_8)
        return Cipher.getInstance(TRANSFORMATION).apply { init(mode, SecretKeySpec(key, "AES")) }
    }

    /** Region of the phone's own locale (not the app's language choice), e.g. "CN", "US". */
    @get:JvmName("currentCountry")
    val currentCountry: String
        get() = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]?.country ?: ""

    /**
     * The JvmName on the getter frees the JVM name getCurrentCountry for this function, so Java
     * sees both currentCountry() and getCurrentCountry().
     */
    fun getCurrentCountry(): String = currentCountry

    /** "CN" for the Chinese settings (0, 1), "EN" for English (2); otherwise from the locale. */
    @get:JvmName("currentLanguage")
    val currentLanguage: String
        get() = when (AppConfigMMKV.languageSetting) {
            0, 1 -> "CN"
            2 -> "EN"
            else -> if (Locale.getDefault().language == "zh") "CN" else "EN"
        }

    /**
     * Same JvmName arrangement as getCurrentCountry, for the language header.
     */
    fun getCurrentLanguage(): String = currentLanguage

    /**
     * Read from PackageManager on every call, so it needs initialize to have set app.
     */
    val appVersionName: String
        get() = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
}
