/*
 * Picks the runtime permission that grants audio reading on the running Android version, along
 * with its user-facing label. Also checks that permission and all-files access, and builds the
 * settings intent for granting all-files access.
 */
package io.github.quademex.yichuan.view.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * From API 33 the audio-specific media permission is used, given as a string literal; older
 * versions use READ_EXTERNAL_STORAGE.
 */
val AUDIO_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    "android.permission.READ_MEDIA_AUDIO"
} else {
    Manifest.permission.READ_EXTERNAL_STORAGE
}

val AUDIO_PERMISSION_LABEL = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    "音乐和音频"
} else {
    "存储"
}

fun hasAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED

/**
 * Below Android 11 there is no all-files access permission, so this reports true.
 */
fun hasAllFilesAccess(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

/**
 * Opens the all-files access screen for this app, identified by a package: URI.
 */
fun allFilesAccessIntent(context: Context): Intent =
    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        .setData(Uri.fromParts("package", context.packageName, null))
