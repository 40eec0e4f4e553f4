// Stand-in for expo.modules.filesystem.FileSystemPath, which Expo serves only as source that needs
// its Android build: the bare type.
package expo.modules.filesystem

open class FileSystemPath
