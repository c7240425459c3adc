/*
 * Supplies the configuration the Cast framework reads: the receiver application id and media
 * options. Their notification offers skip-next, play/pause and stop-casting actions, and tapping
 * it opens MediaPlayerActivity. No extra session providers are registered.
 */
package com.sap.litmos.release

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import java.util.Arrays

class CastOptionsProvider : OptionsProvider {
    private var defaultAppId = "CC1AD845"

    override fun getCastOptions(context: Context): CastOptions {
        val buttonActions = ArrayList<String?>(
            Arrays.asList(
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING
            )
        )
        // Indices into buttonActions for the compact notification view: 1 and 2 select toggle
        // playback and stop casting, so skip-next appears only in the expanded view.
        val compatButtonActionsIndicies = intArrayOf(1, 2)

        val notificationOptions: NotificationOptions = NotificationOptions.Builder()
            .setActions(buttonActions,  compatButtonActionsIndicies)
            .setTargetActivityClassName(MediaPlayerActivity::class.java.getName())
            .build()

        val mediaOptions =
            CastMediaOptions.Builder().setNotificationOptions(notificationOptions)
                .build()
        return CastOptions.Builder()
            .setReceiverApplicationId(defaultAppId)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        // Null means no session providers beyond the framework's default Cast provider are added.
        return null
    }
}
