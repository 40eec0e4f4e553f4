// Plain stand-in for the Google Play Store, a host that is not here. Registered as a Robolectric
// shadow (@Config(shadows = [ShadowAppUpdateManagerFactory::class])), it makes
// AppUpdateManagerFactory.create hand back the library's own FakeAppUpdateManager, answering with
// availableVersionCode (null: no update). Without it the real library finds no Play Store.
package playstore

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        @JvmStatic
        var availableVersionCode: Int? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).apply {
            availableVersionCode?.let { setUpdateAvailable(it) } ?: setUpdateNotAvailable()
        }
    }
}
