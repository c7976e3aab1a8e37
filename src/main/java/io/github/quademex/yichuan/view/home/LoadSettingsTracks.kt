package io.github.quademex.yichuan.view.home

import android.content.Context
import io.github.quademex.yichuan.data.YichuanSettings

/** Loads the tracks from the locations the user picked in [settings]. */
suspend fun loadSettingsTracks(appContext: Context, settings: YichuanSettings): List<Track> =
    loadPickedTracks(appContext, settings.pickedUris)
