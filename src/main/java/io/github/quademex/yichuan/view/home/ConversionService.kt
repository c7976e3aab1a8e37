/*
 * Keeps a batch conversion in the foreground with a progress notification. `start` launches the
 * service, and onCreate promotes it at once with a placeholder. It then collects
 * ConversionRunner.state on the main thread and rebuilds the notification from each state. The
 * service stops itself the first time it sees a state that is not running. The notification's 取消
 * action sends an intent back to this service, and onStartCommand forwards it to
 * ConversionRunner.cancel.
 */
package io.github.quademex.yichuan.view.home

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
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
 * 转换的前台通知服务：跟随 [ConversionRunner.state] 刷新进度通知，带「取消」按钮；
 * 本批结束（不再转换中）就自停。转换本身由 [ConversionRunner] 持有。
 */
class ConversionService : Service() {

    /**
     * Runs on the main thread and lives as long as the service; onDestroy cancels it, which ends
     * the state collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The last text posted, so identical updates skip notify. It starts null, so the first running
     * state always posts.
     */
    private var lastText: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Must follow startForegroundService promptly; a placeholder shows until the first state.
        startForeground(
            NOTIFICATION_ID,
            buildNotification("正在准备…", 0, indeterminate = true),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        scope.launch {
            // collectLatest abandons handling of an older state as soon as a newer one arrives.
            ConversionRunner.state.collectLatest { state ->
                // The batch may already be over when the service comes up.
                if (!state.isRunning) {
                    stopSelf()
                    return@collectLatest
                }
                // Example: an overallFraction of 0.437 gives 43. Values outside 0..1 are clamped
                // to 0 or 100.
                val pct = (state.overallFraction * 100f).toInt().coerceIn(0, 100)
                val text = buildString {
                    // Shows the track in progress, one past the done count, capped at batchCount:
                    // with 5 of 5 done it reads "第 5 / 5", not 6.
                    append("第 ${(state.batchDoneCount + 1).coerceAtMost(state.batchCount)} / ${state.batchCount} 首 · $pct%")
                    // Speeds of 0.05 MB/s or less are left out. Locale.US keeps the decimal
                    // separator a dot.
                    if (state.speedMbPerSec > 0.05) append(" · ").append(String.format(Locale.US, "%.1f MB/s", state.speedMbPerSec))
                }
                // 文字没变就不刷新通知。
                if (text == lastText) return@collectLatest
                lastText = text
                notificationManager()?.notify(NOTIFICATION_ID, buildNotification(text, pct, indeterminate = false))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知「取消」→ 交给 ConversionRunner 取消本批。
        if (intent?.action == ACTION_CANCEL) ConversionRunner.cancel()
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = notificationManager() ?: return
        // Returns early when the channel already exists, so it is created only once.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "音频转换", NotificationManager.IMPORTANCE_LOW).apply {
                description = "批量转换时的进度与取消"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    private fun buildNotification(text: String, percent: Int, indeterminate: Boolean): Notification {
        // Tapping the notification brings up MainActivity. SINGLE_TOP reuses the activity when it
        // is already on top instead of stacking another.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Delivers ACTION_CANCEL back to this service; onStartCommand turns it into
        // ConversionRunner.cancel.
        val cancelIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ConversionService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and silent, so the user cannot swipe it away mid-batch and updates make no
        // sound. The progress maximum of 100 matches pct.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_convert)
            .setContentTitle("正在转换")
            .setContentText(text)
            .setProgress(100, percent, indeterminate)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp)
            .addAction(0, "取消", cancelIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    private fun notificationManager(): NotificationManager? =
        getSystemService(NOTIFICATION_SERVICE) as? NotificationManager

    companion object {
        private const val CHANNEL_ID = "convert"
        private const val NOTIFICATION_ID = 11266
        private const val ACTION_CANCEL = "io.github.quademex.yichuan.action.CANCEL_CONVERT"

        /** 启前台服务；失败（如后台启动受限）照样抛给调用方。 */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ConversionService::class.java))
        }

        fun stop(context: Context) {
            // Stops the service from outside; onDestroy then cancels the collector.
            context.stopService(Intent(context, ConversionService::class.java))
        }
    }
}
