/*
 * Describes one cloud path: whether it is a directory, the versions seen for it as epoch
 * milliseconds, and the state of the operation currently applied to it.
 */
package com.dranonix.filesystem.common

import com.dranonix.api.DranoNixFileSystem.OperationState

class CloudFile(path: String, val isDirectory: Boolean) {
  private var versions = Seq.empty[Long]
  private var operationState = OperationState.NONE

  def getPath = path
  /**
   * Returns the text before the last slash: "a/b/c" gives "a/b", and "c" gives "" because -1 is
   * raised to 0.
   */
  def getParent = path.substring(0, path.lastIndexOf('/') max 0)
  def getVersions = versions
  def getOperationStateValue = operationState

  def addVersion(version: Long): Unit = versions :+= version
  def removeVersion(version: Long): Unit = versions = versions.filterNot(_ == version)

  def setOperationStateValue(operationState: OperationState): CloudFile = {
    this.operationState = operationState
    this
  }

  override def toString = path
}
