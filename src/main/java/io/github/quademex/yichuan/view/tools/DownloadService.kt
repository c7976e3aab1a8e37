/*
 * Runs a foreground service that turns DownloadRunner's task list into a single progress
 * notification. onCreate posts an indeterminate placeholder and then collects DownloadRunner.tasks
 * on the main thread. Each update sums the bytes of the RUNNING tasks into a percentage and
 * reposts the notification only when that percentage changes. The notification's pause action
 * comes back through onStartCommand, and other code uses the companion's start and stop.
 */
package io.github.quademex.yichuan.view.tools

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
import io.github.quademex.yichuan.data.DownloadTask
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 下载的前台通知服务。
 *
 * 订阅 DownloadRunner.tasks 刷新进度通知（START_NOT_STICKY，进程被杀后不自动重启），
 * 所有任务都不再 RUNNING 就自停。
 */
class DownloadService : Service() {

    /**
     * SupervisorJob stops one failed child from cancelling the scope, and Main.immediate keeps the
     * collector, the only user of lastPercent, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * -1 lies outside 0..100, so the first real percentage, even 0, always replaces the preparing
     * placeholder.
     */
    private var lastPercent = -1

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startForeground posts a notification on it.
        ensureChannel()
        // 5 秒内必须 startForegroundService() 配对本调用，否则系统杀进程。
        startForeground(NOTIFICATION_ID, buildNotification(0, "正在准备…", indeterminate = true))

        scope.launch {
            DownloadRunner.tasks.collectLatest { all ->
                val running = all.filter { it.status == DownloadTask.Status.RUNNING }
                // A list with no RUNNING tasks, including an empty one, ends the service, and
                // onDestroy then cancels this collector.
                if (running.isEmpty()) {
                    stopSelf()
                    return@collectLatest
                }
                // A task with an unknown size (total of 0 or less) adds 0 to the total, but its
                // done bytes still count. For example, A at 50 of 100 and B at 30 with total -1
                // give 80 of 100, which is 80%.
                val totalAll = running.sumOf { it.total.takeIf { t -> t > 0 } ?: 0L }
                val doneAll = running.sumOf { it.done }
                // Integer division truncates, so 999 of 1000 bytes shows 99%. The clamp catches
                // totals pushed past 100 by unknown-size tasks, and no known total at all shows 0.
                val pct = if (totalAll > 0) (doneAll * 100 / totalAll).toInt().coerceIn(0, 100) else 0
                // 百分比没变就不刷新通知。
                if (pct == lastPercent) return@collectLatest
                lastPercent = pct
                val speed = running.sumOf { it.speedMbPerSec }
                val contentText = buildString {
                    // One running task shows its file name, and several show only their count.
                    if (running.size == 1) append(running[0].fileName).append(" · ")
                    else append(running.size).append(" 个任务 · ")
                    append(pct).append('%')
                    // Speeds of 0.05 MB/s or less are left out. Locale.US keeps the decimal
                    // separator a dot.
                    if (speed > 0.05) append(" · ").append(String.format(Locale.US, "%.1f MB/s", speed))
                }
                // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a
                // second one. Without a NotificationManager the update is skipped.
                notificationManager()?.notify(NOTIFICATION_ID, buildNotification(pct, contentText, indeterminate = false))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 系统通知 "暂停" 按钮：把所有 RUNNING 的任务交给 DownloadRunner.pause。
        if (intent?.action == ACTION_PAUSE_ALL) {
            // This reads the list once, so tasks that start after this moment stay running.
            DownloadRunner.tasks.value
                .filter { it.status == DownloadTask.Status.RUNNING }
                .forEach { DownloadRunner.pause(this, it.id) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collector, so no notify call runs after the service is
        // gone.
        scope.cancel()
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = notificationManager() ?: return
        // An existing channel is left as it is, so later changes to its settings here do not reach
        // devices that already have it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "文件下载",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "多连接下载的进度与暂停"
                setShowBadge(false)
                // Turning off sound and vibration here, along with setSilent below, keeps the
                // frequent updates quiet.
                setSound(null, null)
                enableVibration(false)
            }
        )
    }

    private fun buildNotification(percent: Int, contentText: String, indeterminate: Boolean): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // "暂停" 按钮：发 ACTION_PAUSE_ALL 给本服务，由 onStartCommand 调 DownloadRunner.pause。
        val pauseIntent = PendingIntent.getService(
            this, 1,
            Intent(this, DownloadService::class.java).setAction(ACTION_PAUSE_ALL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Max 100 lets percent be passed straight in. When indeterminate is true the bar animates
        // and percent is ignored, which happens only for the startup placeholder.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_convert)
            .setContentTitle("正在下载")
            .setContentText(contentText)
            .setProgress(100, percent, indeterminate)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp)
            .addAction(0, "暂停", pauseIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    private fun notificationManager(): NotificationManager? =
        getSystemService(NOTIFICATION_SERVICE) as? NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "file_download"
        private const val NOTIFICATION_ID = 11267

        private const val ACTION_PAUSE_ALL = "io.github.quademex.yichuan.action.PAUSE_DOWNLOAD"

        fun start(context: Context) {
            // Any exception from starting the service is discarded, so the caller gets no sign
            // that the service did not start.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
            }
        }

        fun stop(context: Context) {
            // This stops the service whatever tasks are still running.
            context.stopService(Intent(context, DownloadService::class.java))
        }
    }
}
