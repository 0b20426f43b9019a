/*
 * Command-line walkthrough against a given S3 endpoint and bucket. It uploads every file and
 * directory under a local folder, keyed by relative path, then lists the bucket. It retrieves,
 * shares and deletes the folder's top-level entries, lists again, and prints each status with its
 * error.
 */
package com.dranonix.cloud.amazon_java2

import java.io.File
import com.dranonix.api.CloudFileOperationStatus
import com.dranonix.filesystem.common.CloudFile
import com.dranonix.utils.Account
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.TrueFileFilter.TRUE

import scala.collection.JavaConverters._

object Example {
  def main(args: Array[String]): Unit = {
    // Exactly four arguments are required; any other count fails the pattern with a MatchError.
    val Array(endpoint, bucket, localDir, outputDir) = args
    implicit val account: Account = new Account("key", "secret", "us-east-1", endpoint)
    val model = new AmazonCloudFileSystemModel(bucket)
    val root = new File(localDir)
    // URI relativize leaves a trailing slash on directories, which is stripped so "sub/" becomes
    // the key "sub".
    def toCloudFile(file: File) = new CloudFile(root.toURI.relativize(file.toURI).getPath.stripSuffix("/"), file.isDirectory)
    def printStatuses(statuses: Array[CloudFileOperationStatus]) =
      statuses.foreach(status => println(s"${status.getPath} ${status.getOperationState} ${status.getError}"))
    def printList() = model.listCloudFiles("", true).asScala.foreach(file => println(s"${file.getPath} ${file.getVersions.mkString(" ")}"))

    val localFiles = FileUtils.listFilesAndDirs(root, TRUE, TRUE).asScala.filter(_ != root)
    printStatuses(model.uploadLocalFilesToCloud(localFiles.map(file => (file, toCloudFile(file))).toList.asJava))
    printList()
    val topLevel = root.listFiles.map(toCloudFile)
    printStatuses(model.retrieveCloudFilesToLocalDirectory(topLevel, outputDir, null))
    printStatuses(model.shareCloudFiles(topLevel, Array("user"), null))
    printStatuses(model.deleteCloudFiles(topLevel, null))
    printList()
  }
}
