/*
 * Keeps the in-memory registry of cloud files for one account, with one CloudFile per object key
 * in first-seen order. Listing feeds S3 objects through parseStorageFilePath, and batch operations
 * expand requested files and directories through getWithSubtrees. An entry is dropped only once no
 * versions remain. Every method locks the handler, so concurrent callers see a consistent map.
 */
package com.dranonix.filesystem

import com.dranonix.api.DranoNixFileSystem.OperationState
import com.dranonix.filesystem.common.CloudFile
import software.amazon.awssdk.services.s3.model.S3Object

import scala.collection.mutable

class FileSystemHandler {
  private val cloudFiles = mutable.LinkedHashMap[String, CloudFile]()

  def parseStorageFilePath(storageObject: S3Object): CloudFile = synchronized {
    val cloudFile = cloudFiles.getOrElseUpdate(storageObject.key, new CloudFile(storageObject.key, false))
    val version = storageObject.lastModified.toEpochMilli
    if (!cloudFile.getVersions.contains(version)) cloudFile.addVersion(version)
    cloudFile
  }

  def findCloudFile(cloudFile: CloudFile): CloudFile = synchronized {
    cloudFiles.getOrElse(cloudFile.getPath, null)
  }

  def getWithSubtrees(cloudFiles: Array[CloudFile], operationState: OperationState, timestampsFilter: java.util.List[Long]): Seq[CloudFile] = synchronized {
    cloudFiles.toSeq.flatMap { given =>
      val cloudFile = this.cloudFiles.getOrElse(given.getPath, given)
      // Matching on the path plus "/" keeps siblings out: a directory "h/docs" takes "h/docs/a"
      // but not "h/docs2/b".
      if (cloudFile.isDirectory) this.cloudFiles.values.filter(_.getPath.startsWith(cloudFile.getPath + "/"))
      else Seq(cloudFile)
    }.distinct
      .filter(cloudFile => timestampsFilter == null || cloudFile.getVersions.exists(timestampsFilter.contains))
      .map(_.setOperationStateValue(operationState))
  }

  def tryToDeleteFile(cloudFile: CloudFile): Unit = synchronized {
    if (cloudFile.getVersions.isEmpty) cloudFiles.remove(cloudFile.getPath)
  }
}
