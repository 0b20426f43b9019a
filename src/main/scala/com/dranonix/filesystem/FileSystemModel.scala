/*
 * Declares the contract for a cloud file system: listing by prefix, plus batch upload, retrieve,
 * share and delete calls that report one status per processed file. The exception types below
 * carry the per-file failure of a store, retrieve or delete step, together with its cause.
 */
package com.dranonix.filesystem

import java.io.File
import com.dranonix.api.CloudFileOperationStatus
import com.dranonix.filesystem.common.CloudFile

trait FileSystemModel {
  def listCloudFiles(prefix: String, useFlatBlobListing: Boolean, startAfter: String, endBefore: String, mergeVersions: Boolean): java.util.Iterator[CloudFile]

  /**
   * Each pair links a local file to the cloud path it should be stored under.
   */
  def uploadLocalFilesToCloud(files: java.util.List[(File, CloudFile)], waitUntilDone: Boolean): Array[CloudFileOperationStatus]

  def retrieveCloudFilesToLocalDirectory(toRetrieve: Array[CloudFile], outputDir: String, timestampsFilter: java.util.List[Long], isStreaming: Boolean, waitUntilDone: Boolean, isPreview: Boolean): Array[CloudFileOperationStatus]

  def shareCloudFiles(toShare: Array[CloudFile], userIds: Array[String], timestampsFilter: java.util.List[Long]): Array[CloudFileOperationStatus]

  def deleteCloudFiles(toDelete: Array[CloudFile], timestampsFilter: java.util.List[Long]): Array[CloudFileOperationStatus]
}

class StoreFileAndMetadataException(message: String, cause: Throwable) extends Exception(message, cause)

class RetrieveFileException(message: String, cause: Throwable) extends Exception(message, cause)

class DeleteFileException(message: String, cause: Throwable) extends Exception(message, cause)
