// Stand-in for Expo's module runtime (expo.modules.kotlin): the exceptions that the modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class AppContextLost : IllegalStateException("The app context has been lost")

  class ReactContextLost : IllegalStateException("The React context has been lost")
}
