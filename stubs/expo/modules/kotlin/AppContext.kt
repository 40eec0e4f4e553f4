// Stand-in for Expo's module runtime (expo.modules.kotlin): the app context that the host gives
// each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
)
