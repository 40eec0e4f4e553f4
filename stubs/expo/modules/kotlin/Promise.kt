// Stand-in for Expo's module runtime (expo.modules.kotlin), which is served only as source that
// needs Gradle, the Android Gradle Plugin and the NDK. Only the members that the modules call.
package expo.modules.kotlin

/** How an AsyncFunction settles its call; the host hands one in with every call. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
