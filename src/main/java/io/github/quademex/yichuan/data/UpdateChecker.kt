/*
 * Checks the latest published release against the installed version and reports whether an update
 * is available. fetchLatest moves onto the IO dispatcher, calls request for the raw JSON and hands
 * it to parseRelease. HTTP and network problems come back as Failed results instead of thrown
 * exceptions. parseRelease picks the largest usable .apk asset, parses the remote tag and compares
 * it with the installed versionName from localVersionName. The API base can be redirected through
 * a system property that is read on each use.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 查公开仓库的最新 Release，判断本机是否落后。
 *
 * Release 必须把 APK 作为 asset 挂着——找不到 .apk 就不给"有更新"。
 *
 * 线程：[fetchLatest] 自己切到 IO，调用方只管 await。
 */
object UpdateChecker {
    /** 接口根地址；系统属性 [API_BASE_PROPERTY] 可改指别处（如本机的替身服务）。 */
    val apiBase: String get() = System.getProperty(API_BASE_PROPERTY)?.trimEnd('/') ?: "https://api.github.com"
    /**
     * Read on every access of apiBase, so setting it at runtime affects the next request; a
     * trailing slash is trimmed.
     */
    const val API_BASE_PROPERTY = "yichuan.update.api"
    /** 发布库 owner/repo，检查、下载、下载测试与发布历史共用。 */
    const val REPO = "sample-owner/sample-app"
    /**
     * A getter rather than a stored value, so the URL follows later changes to apiBase.
     */
    private val LATEST_URL: String get() = "$apiBase/repos/$REPO/releases/latest"
    private const val TAG = "Update"
    const val USER_AGENT = "Example-Android-Updater"

    /**
     * Carries a typed failure out of request, so fetchLatest can tell expected HTTP errors apart
     * from other exceptions.
     */
    private class UpdateFailureException(val failure: UpdateFailure) : Exception(failure.humanMessage())

    suspend fun fetchLatest(context: Context): UpdateCheck = withContext(Dispatchers.IO) {
        Log.i(TAG, "check: GET $LATEST_URL")
        /**
         * Expected status failures arrive as UpdateFailureException; anything else, such as a
         * timeout or an unresolvable host, is reported as a NETWORK failure.
         */
        val body = try {
            request(LATEST_URL)
        } catch (e: UpdateFailureException) {
            Log.w(TAG, "check: failed kind=${e.failure.kind} detail=${e.failure.detail}")
            return@withContext UpdateCheck.Failed(e.failure)
        } catch (t: Throwable) {
            Log.w(TAG, "check: network error", t)
            return@withContext UpdateCheck.Failed(
                UpdateFailure(UpdateFailureKind.NETWORK, "连不上更新服务器，检查网络后重试"),
            )
        }
        /**
         * Each branch only logs and returns the outcome unchanged.
         */
        when (val outcome = parseRelease(context, body)) {
            is UpdateCheck.Newer -> {
                Log.i(TAG, "check: newer tag=${outcome.info.tag} size=${outcome.info.asset.size}")
                outcome
            }
            is UpdateCheck.UpToDate -> {
                Log.i(TAG, "check: up to date remote=${outcome.remoteTag}")
                outcome
            }
            is UpdateCheck.Failed -> {
                Log.w(TAG, "check: failed kind=${outcome.failure.kind} detail=${outcome.failure.detail}")
                outcome
            }
        }
    }

    /**
     * Performs a blocking GET and returns the body for any 2xx status. Other statuses are mapped
     * to failure kinds and thrown, and the connection is disconnected in every case.
     */
    private fun request(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        return try {
            val code = conn.responseCode
            // Error bodies come from errorStream, which can be null, so the text falls back to an
            // empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Log.i(TAG, "check: HTTP $code bytes=${text.length}")
            when {
                code in 200..299 -> text
                code == 404 -> throw UpdateFailureException(UpdateFailure(UpdateFailureKind.NO_RELEASE, "HTTP 404"))
                // Both 403 and 429 count as rate limiting; for example, HTTP 429 yields a
                // RATE_LIMIT failure with detail "HTTP 429".
                code == 403 || code == 429 ->
                    throw UpdateFailureException(UpdateFailure(UpdateFailureKind.RATE_LIMIT, "HTTP $code"))
                else -> throw UpdateFailureException(UpdateFailure(UpdateFailureKind.API, "HTTP $code"))
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Turns the release JSON into an outcome. Malformed JSON or an unparseable tag_name gives an
     * API failure with empty detail.
     */
    private fun parseRelease(context: Context, body: String): UpdateCheck {
        val json = try {
            JSONObject(body)
        } catch (t: Throwable) {
            return UpdateCheck.Failed(UpdateFailure(UpdateFailureKind.API, ""))
        }
        val tag = json.optString("tag_name", "").trim()
        val remote = AppVersion.parse(tag)
            ?: return UpdateCheck.Failed(UpdateFailure(UpdateFailureKind.API, ""))
        val notes = json.optString("body", "").trim()
        val assets = json.optJSONArray("assets")
        var apk: ReleaseAsset? = null
        // Keeps the largest .apk asset that has a download URL. With sizes 10 and 20, the 20 wins.
        // A missing size reads as -1 and loses to any sized asset, and on equal sizes the first
        // one seen is kept.
        for (i in 0 until (assets?.length() ?: 0)) {
            val obj = assets?.optJSONObject(i) ?: continue
            val name = obj.optString("name", "")
            if (!name.endsWith(".apk", ignoreCase = true)) continue
            val url = obj.optString("browser_download_url", "")
            if (url.isBlank()) continue
            val size = obj.optLong("size", -1L)
            if (apk == null || size > apk.size) {
                apk = ReleaseAsset(
                    name,
                    url,
                    size,
                    obj.optLong("id", 0L),
                )
            }
        }
        // Without a usable .apk asset the check fails, even when the remote version is higher.
        val asset = apk ?: return UpdateCheck.Failed(UpdateFailure(UpdateFailureKind.NO_APK))
        val info = ReleaseInfo(tag, remote, notes, asset)
        // Only a strictly higher remote version counts as newer; an equal version reports UpToDate
        // with the remote tag.
        return when (val local = AppVersion.parse(localVersionName(context))) {
            null -> UpdateCheck.Failed(
                UpdateFailure(UpdateFailureKind.UNKNOWN, "本机版本号读不出来"),
            )
            else -> if (remote > local) UpdateCheck.Newer(info) else UpdateCheck.UpToDate(tag)
        }
    }

    /**
     * Returns the installed versionName, or "0.0.0" when it is absent or the package lookup
     * throws.
     */
    fun localVersionName(context: Context): String = try {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        info.versionName.orEmpty()
    } catch (_: Throwable) {
        ""
    }.ifEmpty { "0.0.0" }

    /**
     * Returns the installed version code, or -1 if the package lookup throws.
     */
    fun localVersionCode(context: Context): Long = try {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        info.longVersionCode
    } catch (_: Throwable) {
        -1L
    }
}
