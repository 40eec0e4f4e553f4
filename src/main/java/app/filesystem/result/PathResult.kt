/*
 * Represents a path lookup outcome as either no path or a found FileSystemPath.
 */
package app.filesystem.result

import expo.modules.filesystem.FileSystemPath

sealed class PathResult {
    object Empty : PathResult()

    class Found(val path: FileSystemPath) : PathResult()
}
