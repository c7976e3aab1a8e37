/*
 * Runs a foreground media-playback service whose notification mirrors PlaybackController's current
 * state and sends the notification's buttons back into that controller. Callers use the
 * companion's sync, stop and refreshIfRunning, which read the volatile alive flag to decide
 * whether to start the service in the foreground, send a plain start command, or do nothing. Each
 * onStartCommand applies any button action, then rebuilds the notification and posts it again
 * through startForeground. It stops the service when that call fails or no track URI is loaded.
 * The notification builder creates its channel on demand and caches a generated fallback artwork
 * bitmap for the life of the service instance.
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import io.github.quademex.yichuan.MainActivity
import io.github.quademex.yichuan.R
import io.github.quademex.yichuan.audio.PlaybackController
import io.github.quademex.yichuan.data.MediaCardMode
import io.github.quademex.yichuan.data.YichuanSettings

class PlaybackService : Service() {
    /**
     * Filled by brandArtwork() on first use, so the 512px fallback bitmap is drawn at most once
     * per service instance.
     */
    private var brandArtwork: Bitmap? = null

    override fun onCreate() {
        super.onCreate()
        // Marks the service as running, so later sync and refreshIfRunning calls send a plain
        // startService instead of a new foreground start.
        alive = true
        Log.i(TAG, "onCreate")
        // A service launched with startForegroundService must call startForeground promptly, so
        // the notification is posted here at creation.
        startForegroundCompat(notification())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action} startId=$startId")
        // Actions arrive only from the notification buttons via serviceIntent; an intent with no
        // action, as sent by the companion helpers, just refreshes the notification.
        when (intent?.action) {
            ACTION_TOGGLE -> PlaybackController.toggle()
            ACTION_PREV -> PlaybackController.previous()
            ACTION_NEXT -> PlaybackController.next()
        }
        // The notification is rebuilt after the action so it shows the new state; if
        // startForeground throws, the flag is cleared and the service stops itself.
        if (!startForegroundCompat(notification())) {
            alive = false
            stopSelf()
            return START_NOT_STICKY
        }
        // With no URI loaded there is nothing to control, so the service stops; the flag is
        // cleared first so the next sync with playing=true starts it again in the foreground.
        if (PlaybackController.state.value.uri == null) {
            alive = false
            stopSelf()
        }
        if (intent?.action != null) {
            val manager = getSystemService(NotificationManager::class.java)
            runCatching { manager?.notify(NOTIFICATION_ID, notification()) }
        }
        // The system will not recreate the service after killing it; sync starts it again when
        // playback resumes.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        alive = false
        // Removes the notification along with the foreground state; any exception is swallowed.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    /**
     * Turns an exception from startForeground into a logged false result instead of a crash.
     */
    private fun startForegroundCompat(notification: Notification): Boolean {
        val result = runCatching {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        }
        result.exceptionOrNull()?.let { Log.e(TAG, "startForeground failed", it) }
        return result.isSuccess
    }

    private fun notification(): Notification {
        val snap = PlaybackController.state.value
        ensureChannel()
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val artist = PlaybackController.artistName()
        // Uses the artist name when known, otherwise the app name, followed by the playing or
        // paused status; artist "A" while playing gives "A · 正在播放".
        val subtitle = artist?.let { if (snap.playing) "$it · 正在播放" else "$it · 已暂停" }
            ?: if (snap.playing) "易川 · 正在播放" else "易川 · 已暂停"
        // The title falls back from displayTitle to the snapshot title to fixed text, and the
        // notification is ongoing only while playing, so a paused one can be swiped away.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_playback_note)
            .setContentTitle(PlaybackController.displayTitle() ?: snap.title ?: "正在播放")
            .setContentText(subtitle)
            .setContentIntent(open)
            .setOngoing(snap.playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setLargeIcon(PlaybackController.artwork() ?: brandArtwork())

        // The add order (toggle, next, previous) is what indices 0, 1 and 2 in the compact view
        // below refer to, and each action has its own request code.
        builder.addAction(
            Notification.Action.Builder(null, if (snap.playing) "暂停" else "播放", serviceIntent(ACTION_TOGGLE, 1)).build(),
        )
        builder.addAction(
            Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", serviceIntent(ACTION_NEXT, 2)).build(),
        )
        builder.addAction(
            Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", serviceIntent(ACTION_PREV, 3)).build(),
        )
        // MediaStyle is applied only when the setting is not Plain and the controller has a
        // session token; otherwise the notification stays a standard one with three buttons.
        if (YichuanSettings.create(this).mediaCardMode != MediaCardMode.Plain) {
            PlaybackController.sessionToken()?.let { token ->
                builder.setStyle(Notification.MediaStyle().setMediaSession(token).setShowActionsInCompactView(0, 1, 2))
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this shows the foreground notification at once instead of
            // letting the system defer it.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Returns the cached bitmap if present, otherwise draws a 512x512 white rounded square with a
     * corner radius of 0.22 × 512 ≈ 112.6px, containing the launcher icon or a fallback glyph.
     */
    private fun brandArtwork(): Bitmap {
        brandArtwork?.let { return it }
        val size = 512
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = size * 0.22f
        val rounded = Path().apply {
            addRoundRect(0f, 0f, size.toFloat(), size.toFloat(), radius, radius, Path.Direction.CW)
        }
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        val icon = ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
        if (icon != null) {
            canvas.save()
            canvas.clipPath(rounded)
            canvas.drawPath(rounded, background)
            // The bounds reach size/4 = 128px past each edge (-128 to 640), so the icon is drawn
            // at 1.5× and its centre fills the clipped square.
            icon.setBounds(-size / 4, -size / 4, size + size / 4, size + size / 4)
            icon.draw(canvas)
            canvas.restore()
        } else {
            canvas.drawPath(rounded, background)
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF1F2933.toInt()
                textSize = size * 0.4f
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            canvas.drawText(
                "易",
                size / 2f,
                size / 2f - (text.descent() + text.ascent()) / 2f,
                text,
            )
        }
        brandArtwork = bitmap
        return bitmap
    }

    /**
     * Builds an immutable PendingIntent that delivers the given action back to this service's
     * onStartCommand.
     */
    private fun serviceIntent(action: String, code: Int): PendingIntent =
        PendingIntent.getService(
            this,
            code,
            Intent(this, PlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE,
        )

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Returns early when the channel already exists, so its settings are only applied when it
        // is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "后台播放时的曲目与暂停/切歌按钮"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            },
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 2001
        const val CHANNEL_ID = "playback_v2"
        private const val ACTION_TOGGLE = "io.github.quademex.yichuan.PLAYBACK_TOGGLE"
        private const val ACTION_PREV = "io.github.quademex.yichuan.PLAYBACK_PREV"
        private const val ACTION_NEXT = "io.github.quademex.yichuan.PLAYBACK_NEXT"
        private const val TAG = "PlaybackSvc"

        /**
         * Volatile so that writes from the service lifecycle and from companion calls are visible
         * across threads.
         */
        @Volatile
        private var alive = false

        /**
         * Running: send a plain start so the notification refreshes. Not running and playing: set
         * the flag, then start in the foreground, and reset the flag if that fails. Not running
         * and paused: do nothing.
         */
        fun sync(context: Context, playing: Boolean) {
            val intent = Intent(context, PlaybackService::class.java)
            if (alive) {
                runCatching { context.startService(intent) }
            } else if (playing) {
                alive = true
                val result = runCatching { ContextCompat.startForegroundService(context, intent) }
                if (result.isFailure) alive = false
            }
        }

        fun stop(context: Context) {
            // Cleared before stopping so that sync and refreshIfRunning no longer send start
            // commands to the stopping service.
            alive = false
            runCatching { context.stopService(Intent(context, PlaybackService::class.java)) }
        }

        /**
         * Refreshes the notification only when the service is already running and never starts it.
         */
        fun refreshIfRunning(context: Context) {
            if (!alive) return
            runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
        }
    }
}
