/*
 * Records the outcome of one operation on one path: a mutable state and an optional error, with
 * setters that return the instance for chaining; recording an error also forces the state to
 * ERROR.
 */
package com.dranonix.api

import com.dranonix.api.DranoNixFileSystem.OperationState

class CloudFileOperationStatus(path: String, private var operationState: OperationState) {
  private var error: Throwable = _

  def getPath = path
  def getOperationState = operationState
  def getError = error

  def setOperationState(operationState: OperationState): CloudFileOperationStatus = {
    this.operationState = operationState
    this
  }

  def setError(error: Throwable): CloudFileOperationStatus = {
    this.error = error
    setOperationState(OperationState.ERROR)
  }
}
