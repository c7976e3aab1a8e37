/*
 * Shows a foreground notification that follows the download progress published by UpdateRunner,
 * and sends the notification's cancel button back to it. onCreate creates the channel and goes
 * foreground with an indeterminate placeholder. It then collects UpdateRunner.state on the main
 * thread: any phase other than Downloading stops the service, and a changed whole percent reposts
 * the same notification id. Cancel taps come back through onStartCommand, and onDestroy cancels
 * the collector.
 */
package io.github.quademex.yichuan.view.settings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.github.quademex.yichuan.MainActivity
import io.github.quademex.yichuan.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 更新下载的前台服务：随着下载进度刷新一条系统通知，并提供「取消」按钮。
 *
 * 下载本身由 [UpdateRunner] 持有——这里只负责跟随它的状态做通知，
 * 取消请求转交给 [UpdateRunner]。
 */
class UpdateService : Service() {

    /**
     * Main.immediate keeps collection and notify calls on the main thread, and onDestroy cancels
     * this scope so the collector does not outlive the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts at -1 so the first Downloading state, even at 0%, is posted.
     */
    private var lastPercent = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Runs before any state arrives, because a service started through startForegroundService
        // must call startForeground soon after starting.
        startForeground(NOTIFICATION_ID, buildNotification(0, "正在准备…", indeterminate = true))
        scope.launch {
            UpdateRunner.state.collectLatest { state ->
                if (state.phase != UpdateRunner.Phase.Downloading) {
                    // 不在下载中：停止服务。
                    stopSelf()
                } else {
                    // For example, fraction 0.456 gives 45, and values outside 0..1 are clamped to
                    // 0 or 100.
                    val pct = (state.fraction * 100f).toInt().coerceIn(0, 100)
                    // Reposting only when the whole percent changes keeps small byte updates from
                    // flooding the notification manager.
                    if (pct != lastPercent) {
                        lastPercent = pct
                        val text = buildString {
                            append("$pct%")
                            // The size part appears only when the total is known, that is above
                            // zero.
                            if (state.totalBytes > 0) append(" · ${humanSize(state.readBytes.coerceAtLeast(0))}/${humanSize(state.totalBytes)}")
                            // Speed is hidden at or below 0.05 MB/s; 2.36 shows as 2.4 MB/s.
                            if (state.speedMbPerSec > 0.05) append(" · " + "%.1f MB/s".format(Locale.US, state.speedMbPerSec))
                        }
                        notificationManager()?.notify(NOTIFICATION_ID, buildNotification(pct, text, indeterminate = false))
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知「取消」动作 → 交给 UpdateRunner 取消下载。
        if (intent?.action == ACTION_CANCEL) UpdateRunner.cancel()
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // ---- 通知 ----

    private fun ensureChannel() {
        val nm = notificationManager() ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "应用更新",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "下载应用更新包的进度与取消"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(percent: Int, text: String, indeterminate: Boolean): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this intent apart from the open-app intent; it sends ACTION_CANCEL
        // to this service.
        val cancel = PendingIntent.getService(
            this, 1, Intent(this, UpdateService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_convert)
            .setContentTitle("正在下载更新")
            .setContentText(text)
            .setProgress(100, percent, indeterminate)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp)
            .addAction(0, "取消", cancel)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun notificationManager() =
        getSystemService(NOTIFICATION_SERVICE) as? NotificationManager

    private fun humanSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        var v = bytes.toDouble()
        var i = 0
        // Divides by 1024 until under 1024 or at GB; 1572864 bytes gives 1.5 MB, and 0 or less
        // returns 0 B earlier.
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024
            i++
        }
        // Plain bytes print as an exact integer, and larger units print with one decimal.
        return if (i == 0) "${bytes} ${units[0]}" else "%.1f %s".format(Locale.US, v, units[i])
    }

    companion object {
        private const val CHANNEL_ID = "app_update"
        private const val NOTIFICATION_ID = 11266
        private const val ACTION_CANCEL = "io.github.quademex.yichuan.action.CANCEL_UPDATE"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, UpdateService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, UpdateService::class.java))
        }
    }
}
