/*
 * Checks the PensoAppUpdate module through ExpoHost. installChannel follows the installer recorded
 * in the shadowed package manager. checkPlayUpdate answers with what the shadowed Play update
 * factory offers, or rejects when that shadow is not configured.
 */
package app.update

import example.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import playstore.ShadowAppUpdateManagerFactory

@RunWith(RobolectricTestRunner::class)
class PensoAppUpdateModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)

  @Test
  fun installChannelIsPlayOnlyForThePlayStore() {
    // With no installer, or with a store other than com.android.vending, the answer is "apk".
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
    assertEquals("apk", host.call("PensoAppUpdate", "installChannel"))
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.example.store")
    assertEquals("apk", host.call("PensoAppUpdate", "installChannel"))
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
    assertEquals("play", host.call("PensoAppUpdate", "installChannel"))
  }

  @Test
  @Config(shadows = [ShadowAppUpdateManagerFactory::class])
  fun checkPlayUpdateAnswersWithWhatThePlayStoreHas() {
    // The installed code is read the same way the module reports it, so the expected map matches
    // whatever this build's version is.
    val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    ShadowAppUpdateManagerFactory.availableVersionCode = 7
    // With availableVersionCode 7, the result reports available true, versionCode 7 and the
    // installed code.
    assertEquals(mapOf("available" to true, "versionCode" to 7, "installedVersionCode" to installed),
      host.callAsync("PensoAppUpdate", "checkPlayUpdate"))
    // A null code on the shadow makes available false.
    ShadowAppUpdateManagerFactory.availableVersionCode = null
    assertEquals(false, (host.callAsync("PensoAppUpdate", "checkPlayUpdate") as Map<*, *>)["available"])
  }

  @Test
  fun checkPlayUpdateRejectsWithoutThePlayStore() {
    // Without the @Config shadow the promise rejects; callAsync rethrows it as Rejected, carrying
    // code ERR_PLAY_UPDATE.
    val rejected = assertThrows(ExpoHost.Rejected::class.java) { host.callAsync("PensoAppUpdate", "checkPlayUpdate") }
    assertEquals("ERR_PLAY_UPDATE", rejected.code)
  }
}
