package io.github.quademex.yichuan.audio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.util.Log

import io.github.quademex.yichuan.MainActivity
import io.github.quademex.yichuan.view.home.PlaybackService
import io.github.quademex.yichuan.view.home.readTrackTags

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-scoped, single source of truth for playback. Owns exactly one
 * [MediaPlayer]/[MediaSession] for the whole process, paired with [PlaybackService].
 * The UI observes [state].
 *
 *  - The engine-fault listener returns `true` and maps the fault to a user-facing
 *    [State.failure].
 *  - The session and its metadata are kept in sync from the same [state] via [publish].
 */
object PlaybackController {

    /** One observable snapshot for the whole player surface. */
    data class State(
        val uri: String? = null,
        val title: String? = null,
        /** Tracks in the originating queue, in order, for sequential auto-advance. */
        val queue: List<String> = emptyList(),
        /** uri → displayed title, for surfaces that render every queued track rather
         *  than only the current one. */
        val titles: Map<String, String> = emptyMap(),
        /** `true` once [android.media.MediaPlayer.setOnPreparedListener] fired and the
         *  engine is ready to receive play/seek commands. */
        val prepared: Boolean = false,
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        /** User-facing failure message for a fault the engine reported. `null` while healthy. */
        val failure: String? = null,
    )

    private const val TAG = "Playback"

    /** User-facing text shown when the engine reports a fault. */
    const val FAILED_TEXT = "无法播放该文件，可能已损坏或格式不受支持"

    private var appContext: Context? = null
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private var player: MediaPlayer? = null
    /** Cleared by a pause that lands while the engine is still preparing, so it stays paused. */
    private var playWhenPrepared = true
    /**
     * Main.immediate runs launched work and state updates on the main thread, the same thread the
     * MediaPlayer and session callbacks use here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ticker: Job? = null

    // System media session so headset keys / Bluetooth / lock-screen /
    // notification transport controls drive the same controller commands.
    private var session: MediaSession? = null
    private var noisyRegistered = false
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var resumeOnFocusGain = false

    // Track metadata for the notification and lock screen: tags + picture are decoded
    // once and shared by the MediaSession and the foreground notification. Cleared with
    // the player.
    private var cover: Bitmap? = null
    private var coverUri: String? = null
    private var artist: String? = null
    private var tagTitle: String? = null
    private var metadataSignature: String? = null

    /** Cover bitmap of the playing track for the notification, or `null` when untagged. */
    fun artwork(): Bitmap? = cover

    /** Artist of the playing track for the lock-screen display, or `null`. */
    fun artistName(): String? = artist

    /** Title from the playing track's tags, or `null`. */
    fun displayTitle(): String? = tagTitle

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Output is about to switch to the speaker (for example headphones unplugged), so
            // playback pauses.
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pause()
        }
    }

    private val MEDIA_ATTRIBUTES: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    private fun registerNoisyReceiver() {
        // Idempotent. The flag is set only after a successful registration, so a failed attempt is
        // retried on the next init.
        if (noisyRegistered) return
        val ctx = appContext ?: return
        runCatching {
            ctx.registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            noisyRegistered = true
        }
    }

    /** MediaSession token, or `null` before the session exists. */
    fun sessionToken(): MediaSession.Token? = session?.sessionToken

    /** `true` while the transport session is active. */
    fun sessionActive(): Boolean = session?.isActive == true

    private fun createSession() {
        val ctx = appContext ?: return
        val s = MediaSession(ctx, "yichuan").apply {
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = resume()
                override fun onPause() = pause()
                override fun onStop() = stop()
                override fun onSkipToNext() = next()
                override fun onSkipToPrevious() = previous()
                override fun onSeekTo(pos: Long) = seekTo(pos)
            })
            // The session must be active for media buttons and system transport controls to reach
            // the callback.
            isActive = true
            // Tapping the media notification / lock-screen card opens the app.
            runCatching {
                setSessionActivity(
                    PendingIntent.getActivity(
                        ctx,
                        0,
                        Intent(ctx, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
        }
        session = s
        // One subscription keeps the session's metadata and playback state in sync.
        scope.launch { state.collect { publish(it) } }
    }

    fun init(context: Context) {
        // Holds the application context, so the process-wide object never retains an activity.
        if (appContext == null) appContext = context.applicationContext
        if (audioManager == null) audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The session is created once per process. Later init calls only fill in what is missing.
        if (session == null) createSession()
        registerNoisyReceiver()
    }

    private fun publish(s: State) {
        val sess = session ?: return
        // Metadata is rebuilt only when one of these fields changes. positionMs is left out, so
        // the 250 ms position ticks update only the playback state and never resend the bitmap.
        val sig = "${s.uri}|${s.title}|${s.durationMs}|${coverUri}|${artist}|${tagTitle}"
        if (sig != metadataSignature) {
            metadataSignature = sig
            // Standard MediaMetadata keys drive the lock-screen display
            // (title + duration + artist + album-art).
            val b = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, tagTitle ?: s.title ?: "未知曲目")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, s.durationMs)
            artist?.takeIf { it.isNotBlank() }?.let { b.putString(MediaMetadata.METADATA_KEY_ARTIST, it) }
            cover?.let { b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
            sess.setMetadata(b.build())
        }
        val st = when {
            s.playing -> PlaybackState.STATE_PLAYING
            // A prepared engine that is not playing shows as paused, including after the end of
            // the queue.
            s.prepared -> PlaybackState.STATE_PAUSED
            else -> PlaybackState.STATE_NONE
        }
        sess.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO,
                )
                .setState(st, s.positionMs, if (s.playing) 1f else 0f)
                .build(),
        )
    }

    // ---- metadata (decoded off the main thread; drives lock-screen + notification) ----

    private fun loadTrackMetadata(ctx: Context, uri: String) {
        // Drop the previous track's metadata immediately so a stale cover never shows
        // for the next file, then resolve this track's off the main thread.
        cover = null; coverUri = null; artist = null; tagTitle = null; metadataSignature = null
        scope.launch {
            // A failed tag read yields null tags, so the track keeps no artist, title or cover
            // instead of failing playback.
            val tags = runCatching { withContextIo { readTrackTags(ctx, Uri.parse(uri)) } }.getOrNull()
            // Apply only if this track is still the current one (guards interleaved switches).
            if (_state.value.uri != uri) return@launch
            // Artist/title come from the embedded tags; the cover picture is optional.
            artist = tags?.artist?.takeIf { it.isNotBlank() }
            tagTitle = tags?.title?.takeIf { it.isNotBlank() }
            val bmp = tags?.cover?.let { decodeCoverScaled(it) }
            if (_state.value.uri != uri) return@launch
            cover = bmp
            coverUri = uri
            // Push the updated metadata to the session.
            publish(_state.value)
            PlaybackService.sync(ctx, _state.value.playing)
        }
    }

    private fun decodeCoverScaled(bytes: ByteArray): Bitmap? {
        // Cheap two-pass: bounds first, then decode at a small size so a notification icon
        // and lock-screen art don't hold a multi-megapixel bitmap.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
        // The target is the long-edge size in pixels for notification and lock-screen art.
        val target = 512
        var sample = 1
        val longEdge = maxOf(opts.outWidth, opts.outHeight)
        // Halves the decode size until the long edge fits the target. For example, a 3000 px long
        // edge gives 3000, 1500, 750, then 375, so the sample is 8. If the bounds pass could not
        // read the image, the edge is not positive and the sample stays 1.
        while (longEdge / sample > target) sample *= 2
        return runCatching {
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }.getOrNull()
    }

    /** Hop to IO for tag/cover extraction without blocking the single main-thread scope. */
    private suspend fun <T> withContextIo(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    fun isCurrent(uri: String): Boolean = _state.value.uri == uri

    fun play(
        uri: String,
        title: String,
        queue: List<String>,
        titles: Map<String, String> = emptyMap(),
    ) {
        val current = _state.value
        // Same healthy track while an engine exists: resume only once it is prepared.
        // A released or failed engine must always rebuild, even for the same uri.
        if (current.uri == uri && player != null && current.failure == null) {
            // Same uri but not prepared yet: the prepared listener will start playback itself.
            if (!current.playing && current.prepared) resume() else playWhenPrepared = true
            return
        }
        // Tears down the previous engine first. This also abandons focus and clears the old
        // track's metadata before the new state is published.
        releasePlayer()
        playWhenPrepared = true
        _state.value = State(uri = uri, title = titles[uri] ?: title, queue = queue, titles = titles)
        // Without a context the new state is kept but no player is built. The null player makes a
        // later play of the same uri rebuild.
        val ctx = appContext ?: return
        // Build cover / artist / title metadata off the main thread; the notification
        // re-syncs when it lands.
        loadTrackMetadata(ctx, uri)
        val mediaPlayer = MediaPlayer()
        // The player is stored before setup, so a failed open still leaves an engine that
        // releasePlayer can tear down.
        player = mediaPlayer
        val opened = runCatching {
            mediaPlayer.setAudioAttributes(MEDIA_ATTRIBUTES)
            mediaPlayer.setDataSource(ctx, Uri.parse(uri))
            mediaPlayer.setOnPreparedListener { mp ->
                _state.value = _state.value.copy(prepared = true, durationMs = mp.duration.coerceAtLeast(0).toLong())
                if (!playWhenPrepared) return@setOnPreparedListener
                // Focus is taken only once the file has opened, so an unplayable file never
                // interrupts other audio.
                requestFocus()
                mp.start()
                _state.value = _state.value.copy(playing = true)
                startTicker()
                // Start the foreground service and notification once playback begins.
                PlaybackService.sync(ctx, true)
            }
            mediaPlayer.setOnCompletionListener { mp ->
                // Advance to the next queued track; at the end of the queue, stop and
                // rewind to the start.
                val nextUri = nextUri()
                if (nextUri != null) {
                    val t = titleOf(nextUri)
                    // play releases this finished engine and builds a fresh one for the next
                    // track.
                    play(nextUri, t, _state.value.queue, _state.value.titles)
                } else {
                    _state.value = _state.value.copy(playing = false, positionMs = 0)
                    // Rewinds with prepared still true, so a later resume restarts the last track
                    // from the beginning.
                    runCatching { mp.seekTo(0) }
                    stopTicker()
                    abandonFocus()
                    // End of queue: reflect the stopped transport in the service.
                    PlaybackService.sync(ctx, false)
                }
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and auto-advance.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                // Map engine faults (corrupt / unsupported format) into a user-facing,
                // non-crashing state.
                Log.w(TAG, "play failed what=$what extra=$extra uri=$uri")
                // prepared = false sends the next resume through play. The failure makes play
                // rebuild even for the same uri.
                _state.value = _state.value.copy(prepared = false, playing = false, failure = FAILED_TEXT)
                stopTicker()
                abandonFocus()
                PlaybackService.sync(ctx, false)
                true
            }
            // Asynchronous prepare: the ticker is started in the prepared listener.
            mediaPlayer.prepareAsync()
        }.onFailure { throwable ->
            Log.w(TAG, "open failed uri=$uri", throwable)
            // Same user-facing failure as an in-engine fault.
            _state.value = _state.value.copy(
                prepared = false,
                playing = false,
                failure = FAILED_TEXT,
            )
        }
    }

    fun toggle() {
        if (_state.value.playing) pause() else resume()
    }

    fun pause() {
        val mp = player ?: return
        applyPause(mp)
    }

    /** Pause [mp], update state, stop the ticker, and refresh the notification. Shared
     *  by [pause] and the audio-focus handler so the two paths can never diverge. */
    private fun applyPause(mp: MediaPlayer) {
        playWhenPrepared = false
        runCatching { mp.pause() }
        _state.value = _state.value.copy(playing = false)
        stopTicker()
        appContext?.let { PlaybackService.sync(it, false) }
    }

    fun resume() {
        val mp = player
        // Only resume a fully prepared engine; otherwise start again from the current uri.
        // A `start()` fault is caught and surfaced as a failure instead of propagating.
        if (mp != null && _state.value.prepared) {
            val resumed = runCatching { mp.start() }
            if (resumed.isFailure) {
                _state.value = _state.value.copy(prepared = false, playing = false, failure = FAILED_TEXT)
                return
            }
            // A successful start clears any earlier failure message.
            _state.value = _state.value.copy(playing = true, failure = null)
            requestFocus()
            startTicker()
            appContext?.let { PlaybackService.sync(it, true) }
        } else {
            val kept = _state.value
            // With no uri there is nothing to restart. Otherwise this rebuilds the engine, or
            // waits if one is still preparing.
            play(kept.uri ?: return, kept.title ?: "未知曲目", kept.queue, kept.titles)
        }
    }

    fun seekTo(ms: Long) {
        val mp = player ?: return
        // The upper bound is clamped to at least 0 so the range is never inverted. Before prepare
        // the duration is 0, so every seek lands at 0.
        val bounded = ms.coerceIn(0, _state.value.durationMs.coerceAtLeast(0))
        runCatching { mp.seekTo(bounded, MediaPlayer.SEEK_CLOSEST) }
        _state.value = _state.value.copy(positionMs = bounded)
    }

    /** Sequential queue navigation: skip to the track after the current one. No-op at
     *  the end of the queue. */
    fun next() = navigate(delta = 1)

    /** Sequential queue navigation: return to the track before the current one. No-op at
     *  the start of the queue. */
    fun previous() = navigate(delta = -1)

    private fun navigate(delta: Int) {
        val cur = _state.value
        val queue = cur.queue
        val uri = cur.uri ?: return
        // indexOf finds the first occurrence, so a uri listed twice always navigates relative to
        // its first position.
        val index = queue.indexOf(uri)
        if (index < 0) return
        // Stepping past either end of the queue is a no-op.
        val target = queue.getOrNull(index + delta) ?: return
        play(target, titleOf(target), queue, cur.titles)
    }

    fun stop() {
        releasePlayer()
        // Resets to defaults, which also drops the queue and any failure.
        _state.value = State()
        // Full teardown: also stop the playback service.
        appContext?.let { PlaybackService.stop(it) }
    }

    /** The track that a normal completion auto-advances to, or `null` at the end of the
     *  queue. Driven by the current uri's position in the queue. */
    private fun nextUri(): String? {
        val cur = _state.value
        val uri = cur.uri ?: return null
        // If the current uri is not in the queue, indexOf gives -1 and completion advances to the
        // queue's first track.
        return cur.queue.getOrNull(cur.queue.indexOf(uri) + 1)
    }

    /** Best-effort display title for [uri]: the title the queue was built with, else a
     *  file-name fallback. */
    private fun titleOf(uri: String): String =
        _state.value.titles[uri]?.takeIf { it.isNotBlank() }
            ?: Uri.parse(uri).lastPathSegment?.substringBeforeLast('.') ?: "未知曲目"

    private fun requestFocus() {
        val am = audioManager ?: return
        // The request is built once and reused, so abandonAudioFocusRequest always receives the
        // same instance that was requested.
        val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(MEDIA_ATTRIBUTES)
            .setOnAudioFocusChangeListener { onFocusChange(it) }
            .build()
            .also { focusRequest = it }
        runCatching { am.requestAudioFocus(req) }
    }

    private fun onFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Restores full volume after a duck.
                player?.let { runCatching { it.setVolume(1f, 1f) } }
                // Resume only if the user didn't pause under a transient loss.
                if (resumeOnFocusGain) { resumeOnFocusGain = false; resume() }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                player?.let { runCatching { it.setVolume(0.25f, 0.25f) } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Remember we were playing so we resume when focus returns.
                resumeOnFocusGain = _state.value.playing
                // Pauses through the same path as a user pause, so the service and notification
                // follow.
                player?.let { if (_state.value.playing) applyPause(it) }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                resumeOnFocusGain = false
                player?.let {
                    if (_state.value.playing) applyPause(it)
                    // Permanent loss gives focus up. Playback resumes only on an explicit resume,
                    // which requests focus again.
                    abandonFocus()
                }
            }
        }
    }

    private fun abandonFocus() {
        val am = audioManager ?: return
        val req = focusRequest ?: return
        runCatching { am.abandonAudioFocusRequest(req) }
    }

    private fun startTicker() {
        // Keeps a single ticker loop even if playback starts again while one is running.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                // The loop ends on its own once the player is released.
                val mp = player ?: break
                if (_state.value.playing) {
                    runCatching {
                        // currentPosition can throw in an invalid engine state, so a failed read
                        // just skips this tick.
                        _state.value = _state.value.copy(positionMs = mp.currentPosition.toLong())
                    }
                }
                // Four position updates per second, each republished to the session.
                delay(250)
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    private fun releasePlayer() {
        stopTicker()
        abandonFocus()
        // Dropped so a transient loss from the old track cannot auto-resume the next one.
        resumeOnFocusGain = false
        // Cleared with the player so publish never pairs the new uri with the old cover or tags.
        cover = null; coverUri = null; artist = null; tagTitle = null; metadataSignature = null
        // Each teardown step is guarded so player teardown can never throw into callers.
        player?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.reset() }
            runCatching { mp.release() }
        }
        player = null
    }
}
