/*
 * Exposes two calls to JavaScript: a synchronous one that classifies how the app was installed by
 * comparing the installer package with the Play Store package, and an async one that reads the
 * installed version code and then asks Play's update manager for update info. The async call hands
 * its promise to a success callback that resolves it with a map, or to a failure listener that
 * rejects it. Only one of the two listeners settles the promise.
 */
package app.update

import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PensoAppUpdateModule : Module() {
    /**
     * Re-read on each access and throws AppContextLost when the React context is null, so a call
     * fails rather than use a stale context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.AppContextLost()

    override fun definition() = ModuleDefinition {
        Name("PensoAppUpdate")

        // "play" when the Play Store installed the app, "apk" otherwise
        Function("installChannel") {
            val packageManager = context.packageManager
            // A null installer, as for adb or sideloaded installs, fails the comparison below and
            // yields "apk".
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager
                    .getInstallSourceInfo(context.packageName)
                    .installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
            if (installer == "com.android.vending") "play" else "apk"
        }

        AsyncFunction("checkPlayUpdate") { promise: Promise ->
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Both branches give a Long, so the resolved map has the same shape on every API
            // level.
            val installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            // A new update manager is created per call, and the function returns before the Play
            // task completes.
            AppUpdateManagerFactory.create(context)
                .appUpdateInfo
                .addOnSuccessListener(UpdateInfoCallback(promise, installedVersionCode))
                .addOnFailureListener(PlayFailureListener(promise))
        }
    }
}

private class UpdateInfoCallback(
    private val promise: Promise,
    private val installedVersionCode: Long,
) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) {
        promise.resolve(
            mapOf(
                "available" to (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE),
                "versionCode" to info.availableVersionCode(),
                "installedVersionCode" to installedVersionCode,
            ),
        )
    }
}

private class PlayFailureListener(
    private val promise: Promise,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Passes the cause along with the fixed code and message, so JavaScript can branch on
        // ERR_PLAY_UPDATE.
        promise.reject(
            "ERR_PLAY_UPDATE",
            "No pudimos consultar Google Play.",
            exception,
        )
    }
}
