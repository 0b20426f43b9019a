/*
 * Defines the operation states shared by operation statuses and tracked cloud files.
 */
package com.dranonix.api

object DranoNixFileSystem {
  object OperationState extends Enumeration {
    val NONE, UPLOADING, DOWNLOADING, SHARING, DELETING, DONE, ERROR = Value
  }
  type OperationState = OperationState.Value
}
