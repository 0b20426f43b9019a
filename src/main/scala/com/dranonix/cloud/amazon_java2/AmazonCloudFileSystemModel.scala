/*
 * Adapts an S3-style bucket to the FileSystemModel interface by listing, uploading, downloading,
 * sharing and deleting cloud files through one shared AmazonS3Manager. Each bulk method expands or
 * filters its input and starts one Future per file on the global execution context via
 * Future.traverse. It then blocks with Await.result until all of them finish and returns the
 * per-file CloudFileOperationStatus array. Operation state markers on the handler's CloudFile
 * objects are set before the work; upload, retrieve and share reset them to NONE afterwards.
 */
package com.dranonix.cloud.amazon_java2

import com.dranonix.api.DranoNixFileSystem.OperationState
import com.dranonix.api.CloudFileOperationStatus

import java.io.{File, IOException}
import com.dranonix.filesystem.common.CloudFile
import com.dranonix.filesystem.{DeleteFileException, FileSystemModel, RetrieveFileException, StoreFileAndMetadataException}

import scala.util.{Failure, Success}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import com.dranonix.utils.Account
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

class AmazonCloudFileSystemModel(bucketName: String)(implicit account: Account) extends FileSystemModel {

  private val logger = LoggerFactory.getLogger(this.getClass);

  val amazonS3Manager = new AmazonS3Manager()(account)
  // Initialisation happens once during construction, before any method can use the manager.
  amazonS3Manager.init

  override def listCloudFiles(prefix: String, useFlatBlobListing: Boolean, startAfter: String = null, endBefore: String = null, mergeVersions: Boolean = true): java.util.Iterator[CloudFile] = {
    try {
      // Each listed entry is turned into a CloudFile by the account's file system handler.
      amazonS3Manager.getAmazonListWithDetails(bucketName, prefix).asScala
        .map { x =>
          account.getFileSystemHandler.parseStorageFilePath(x)
        }.iterator.asJava
    } catch {
      // Any failure, including one during conversion, is logged and becomes a null iterator, so
      // callers must check for null.
      case t: Throwable =>
        logger.error("listCloudFiles", t)
        null
    }
  }

  /**
   * Uploads one local file to the key given by the cloud file's path; the empty first parameter
   * list allows partial application.
   */
  def storeLocalFileFuture()(inputFiles: (File, CloudFile)): Future[CloudFileOperationStatus] = Future {

    val storageFilePath = inputFiles._2.getPath

    val result = amazonS3Manager.storeInAmazon(bucketName, inputFiles._1, storageFilePath)
    result match {
      case Success(_) =>
        inputFiles._2.setOperationStateValue(OperationState.NONE);

        new CloudFileOperationStatus(inputFiles._2.getPath, OperationState.UPLOADING)
          .setOperationState(OperationState.DONE)
      // On failure the status is keyed by String.valueOf of the CloudFile rather than by its path.
      case Failure(e) =>
        new CloudFileOperationStatus(String.valueOf(inputFiles._2), OperationState.ERROR)
          .setError(new StoreFileAndMetadataException(String.valueOf(inputFiles._2), e))
    }
  }

  override def uploadLocalFilesToCloud(files: java.util.List[(File, CloudFile)], waitUntilDone: Boolean = true): Array[CloudFileOperationStatus] = {
    // Prefers the handler's existing instance so marker changes land on the shared object, falling
    // back to the given one when the handler returns null.
    def getRealCloudFile(cloudFile: CloudFile) = account.getFileSystemHandler.findCloudFile(cloudFile) match {
      case null => cloudFile
      case x => x
    }

    // Files are marked UPLOADING before directories are dropped, so three pairs with one directory
    // produce two statuses.
    val filesStream = files.asScala.toStream.map(ff => (ff._1, getRealCloudFile(ff._2).setOperationStateValue(OperationState.UPLOADING)))
      .filter(ff => !ff._2.isDirectory)
    val storeFuture = Future.traverse(filesStream)(inputFiles => storeLocalFileFuture()(inputFiles))
    // Blocks the calling thread with no timeout, whatever waitUntilDone says.
    val result = Await.result(storeFuture, Duration.Inf)
    // This resets the marked instances to NONE, including directories and failed uploads, once
    // every upload has finished.
    files.asScala.toStream.foreach(ff => getRealCloudFile(ff._2).setOperationStateValue(OperationState.NONE))
    result.toArray
  }

  /**
   * The target is outputDir plus the path with baseDir stripped: baseDir "docs" and path
   * "docs/a/b.txt" leave "/a/b.txt", converted to system separators.
   */
  def retrieveCloudFileFuture(baseDir: String, outputDir: String)(cloudFile: CloudFile): Future[CloudFileOperationStatus] = Future {
    val outputFilePath = outputDir + File.separator +
      org.apache.commons.io.FilenameUtils.separatorsToSystem(cloudFile.getPath.stripPrefix(baseDir))

    logger.debug("retrieveCloudFileFuture: " + outputFilePath)

    cloudFile.setOperationStateValue(OperationState.DOWNLOADING)

    val outputFile = new File(outputFilePath)
    val result =
      // Refuses any target whose canonical path resolves outside outputDir, for example through
      // ".." segments, and yields a failed result instead of writing.
      if (isInsideDirectory(new File(outputDir + File.separator), outputFile))
        amazonS3Manager.retrieveFromAmazon(bucketName, outputFile, cloudFile.getPath)
      else
        Failure(new IOException("Output path is outside of the output directory: " + outputFilePath))
    result match {
      case Success(_) =>
        cloudFile.setOperationStateValue(OperationState.NONE);
        new CloudFileOperationStatus(outputFilePath, OperationState.DOWNLOADING)
          .setOperationState(OperationState.DONE)
      case Failure(e) =>
        new CloudFileOperationStatus(outputFilePath, OperationState.ERROR)
          .setError(new RetrieveFileException(outputFilePath, e))
    }
  }

  private def isInsideDirectory(directory: File, file: File): Boolean = {
    try {
      // Path.startsWith compares whole components, so "/out2/x" is not inside "/out"; an
      // IOException during canonicalisation counts as outside.
      file.getCanonicalFile.toPath.startsWith(directory.getCanonicalFile.toPath)
    } catch {
      case _: IOException => false
    }
  }

  override def retrieveCloudFilesToLocalDirectory(toRetrieve: Array[CloudFile], outputDir: String, timestampsFilter: java.util.List[Long], isStreaming: Boolean = false, waitUntilDone: Boolean = true, isPreview: Boolean = false): Array[CloudFileOperationStatus] = {
    // Every item is made relative to the first item's parent, so an empty array throws here.
    val baseDir = toRetrieve(0).getParent

    // Expands the selection to all descendants and marks them DOWNLOADING; the matching call after
    // the wait only resets them to NONE.
    val toRetrieveSubtree = account.getFileSystemHandler.getWithSubtrees(toRetrieve, OperationState.DOWNLOADING, null)

    val retrieveFuture = Future.traverse(toRetrieveSubtree.toStream)(cloudFile => retrieveCloudFileFuture(baseDir, outputDir)(cloudFile))
    val result = Await.result(retrieveFuture, Duration.Inf)

    account.getFileSystemHandler.getWithSubtrees(toRetrieve, OperationState.NONE, null)
    result.toArray
  }

  /**
   * Every pair yields an ERROR status with an empty path and a NotImplementedError.
   */
  def shareCloudFileFuture(pair: (String, CloudFile)): Future[CloudFileOperationStatus] = Future {
    new CloudFileOperationStatus("", OperationState.ERROR)
      .setError(new NotImplementedError)
  }

  override def shareCloudFiles(toShare: Array[CloudFile], userIds: Array[String], timestampsFilter: java.util.List[Long]): Array[CloudFileOperationStatus] = {
    val toShareSubtree = account.getFileSystemHandler.getWithSubtrees(toShare, OperationState.SHARING, null)

    // Cross product of users and subtree files: 2 users and 3 files give 6 statuses.
    val allPairs = for {toUserId <- userIds.toList
                        cloudFile <- toShareSubtree.toStream
                        } yield (toUserId, cloudFile)

    val shareFuture = Future.traverse(allPairs.toStream)(pair => shareCloudFileFuture(pair))
    val result = Await.result(shareFuture, Duration.Inf)

    account.getFileSystemHandler.getWithSubtrees(toShare, OperationState.NONE, null)

    result.toArray
  }

  def deleteCloudFileFuture(cloudFile: CloudFile): Future[CloudFileOperationStatus] = Future {
    val cloudFileOperationStatus = new CloudFileOperationStatus(cloudFile.getPath, OperationState.DELETING)
    try {
      logger.debug("deleteCloudFileFuture: " + cloudFile.getPath)
      cloudFile.setOperationStateValue(OperationState.DELETING)

      // The object is deleted first, then the last listed version is dropped and the handler
      // removes the file; a throw at any step is caught below and recorded.
      amazonS3Manager.deleteObjectFromAmazon(bucketName, cloudFile.getPath)

      // Throws when the file has no versions, which ends up as a DeleteFileException in the
      // status.
      cloudFile.removeVersion(cloudFile.getVersions.last)

      account.getFileSystemHandler.tryToDeleteFile(cloudFile)

      cloudFileOperationStatus.setOperationState(OperationState.DONE);
    } catch {
      case t: Throwable =>
        logger.error("deleteCloudFileFuture", t)

        cloudFileOperationStatus.setError(new DeleteFileException("Delete file: " + cloudFile.getPath, t))
    }
  }

  override def deleteCloudFiles(toDelete: Array[CloudFile], timestampsFilter: java.util.List[Long]): Array[CloudFileOperationStatus] = {
    // Only delete passes the timestamps filter to the expansion, and it leaves the DELETING
    // markers in place afterwards.
    val toDeleteSubtree = account.getFileSystemHandler.getWithSubtrees(toDelete, OperationState.DELETING, timestampsFilter)

    val deleteFuture = Future.traverse(toDeleteSubtree.toStream)(cloudFile => deleteCloudFileFuture(cloudFile))
    val result = Await.result(deleteFuture, Duration.Inf)

    result.toArray
  }
}
