/*
 * Exercises the S3 file-system model against an in-process S3 mock holding one bucket named
 * "bucket". Each test seeds objects under its own key prefix and drives one operation through the
 * model. It then checks the per-file statuses, the local files written and the shared handler's
 * registry. The mock outlives each test, so distinct prefixes keep their objects apart.
 */
package com.dranonix.cloud.amazon_java2

import java.io.File
import java.time.Instant
import com.adobe.testing.s3mock.S3MockApplication
import com.adobe.testing.s3mock.S3MockApplication._
import com.dranonix.api.DranoNixFileSystem.OperationState._
import com.dranonix.filesystem._
import com.dranonix.filesystem.common.CloudFile
import com.dranonix.utils.Account
import org.apache.commons.io.FileUtils.{readFileToString, write}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{AfterClass, BeforeClass, Rule, Test}
import software.amazon.awssdk.services.s3.model.S3Object

import scala.annotation.meta.getter
import scala.collection.JavaConverters._

object AmazonCloudFileSystemModelTest {
  var s3Mock: S3MockApplication = _

  /**
   * Starts the mock once for the class on random HTTP and HTTPS ports; the chosen HTTP port is
   * read back when each account is built.
   */
  @BeforeClass def startS3Mock(): Unit =
    s3Mock = S3MockApplication.start(Map[String, AnyRef](PROP_INITIAL_BUCKETS -> "bucket", PROP_HTTP_PORT -> RANDOM_PORT.toString, PROP_HTTPS_PORT -> RANDOM_PORT.toString).asJava)

  @AfterClass def stopS3Mock(): Unit = s3Mock.stop()
}

class AmazonCloudFileSystemModelTest {
  /**
   * The non-empty endpoint makes the S3 client talk path-style to the local mock.
   */
  implicit val account: Account = new Account("key", "secret", "us-east-1", "http://127.0.0.1:" + AmazonCloudFileSystemModelTest.s3Mock.getHttpPort)
  val model = new AmazonCloudFileSystemModel("bucket")
  val handler = account.getFileSystemHandler
  // JUnit needs the rule on a public member; the meta-annotation moves it onto the generated
  // getter, since the Scala field itself is private.
  @(Rule @getter) val folder = new TemporaryFolder
  def temp = folder.getRoot

  def localFile(text: String) = {
    val file = File.createTempFile("local", "", temp)
    write(file, text, "UTF-8")
    file
  }

  /**
   * Each seeded object's content is its own key, and .get rethrows any upload failure so setup
   * errors surface at once.
   */
  def seed(keys: String*): Unit = keys.foreach(key => model.amazonS3Manager.storeInAmazon("bucket", localFile(key), key).get)

  def list(prefix: String) = model.listCloudFiles(prefix, true).asScala.toList

  @Test def listGivesTrackedFilesOnceAndNullOnFailure(): Unit = {
    seed("ls/a", "ls/b")
    val listed = list("ls/")
    assertEquals(Seq("ls/a", "ls/b"), listed.map(_.getPath))
    // Listing twice must return the same tracked instance with a single version, not a fresh copy
    // or a duplicated timestamp.
    assertSame(listed.head, list("ls/").head)
    assertEquals(1, listed.head.getVersions.size)
    // A nonexistent bucket makes listing yield null instead of throwing.
    assertNull(new AmazonCloudFileSystemModel("missing").listCloudFiles("", true))
  }

  @Test def uploadStoresFilesAndSkipsDirectories(): Unit = {
    seed("up/c")
    val tracked = list("up/").head
    val cloudFiles = Seq(new CloudFile("up/a", false), new CloudFile("up/b", false), new CloudFile("up/dir", true), new CloudFile("up/c", false))
    // Four inputs: two real files, a directory paired with a directory CloudFile, and a missing
    // file. The directory produces no status, so three statuses come back.
    val statuses = model.uploadLocalFilesToCloud(Seq(localFile("A"), localFile("B"), temp, new File(temp, "none")).zip(cloudFiles).asJava)
    assertEquals(Seq("up/a DONE", "up/b DONE", "up/c ERROR"), statuses.toSeq.map(status => status.getPath + " " + status.getOperationState))
    assertTrue(statuses(2).getError.isInstanceOf[StoreFileAndMetadataException])
    assertEquals(Seq("up/a", "up/b", "up/c"), list("up/").map(_.getPath))
    // After the call every involved file, including the one tracked from the earlier listing, is
    // back to NONE.
    assertTrue((cloudFiles :+ tracked).forall(_.getOperationStateValue == NONE))
  }

  @Test def retrieveWritesSubtreesBelowOutputDirOnly(): Unit = {
    // Seeds a file named like its prefix, a nested file, a sibling sharing the "sub" prefix and a
    // key containing "..", to test subtree boundaries and path escaping.
    seed("docs/docs", "docs/sub/b", "docs/subway", "docs/../evil")
    val output = new File(temp, "out")
    val toRetrieve = Array(list("docs/").find(_.getPath == "docs/docs").get, new CloudFile("docs/sub", true), new CloudFile("docs/../evil", false))
    val statuses = model.retrieveCloudFilesToLocalDirectory(toRetrieve, output.getPath, null)
    assertEquals(Seq(DONE, DONE, ERROR), statuses.toSeq.map(_.getOperationState))
    assertTrue(statuses(2).getError.isInstanceOf[RetrieveFileException])
    // Files land relative to the parent of the requested entry, so "docs/docs" becomes out/docs
    // and "docs/sub/b" becomes out/sub/b. Only three statuses come back, which shows docs/subway
    // was not included.
    assertEquals("docs/docs", readFileToString(new File(output, "docs"), "UTF-8"))
    assertEquals("docs/sub/b", readFileToString(new File(output, "sub/b"), "UTF-8"))
    // The ".." key must fail with RetrieveFileException rather than write outside the output
    // directory.
    assertFalse(new File(temp, "evil").exists)
    assertTrue(list("docs/").forall(_.getOperationStateValue == NONE))
  }

  @Test def shareGivesOneErrorPerUserAndFile(): Unit = {
    seed("sh/a", "sh/b")
    val listed = list("sh/")
    // Directory "sh" expands to two files, and two users double that to four statuses, each
    // carrying a NotImplementedError.
    val statuses = model.shareCloudFiles(Array(new CloudFile("sh", true)), Array("ann", "bob"), null)
    assertEquals(4, statuses.length)
    assertTrue(statuses.forall(_.getError.isInstanceOf[NotImplementedError]))
    assertTrue(listed.forall(_.getOperationStateValue == NONE))
  }

  @Test def deleteRemovesObjectsAndForgetsFiles(): Unit = {
    seed("del/a", "del/b")
    val listed = list("del/")
    // del/c was never stored, so its delete fails with DeleteFileException while the two real
    // objects are removed.
    val statuses = model.deleteCloudFiles((listed :+ new CloudFile("del/c", false)).toArray, null)
    assertEquals(Seq("del/a DONE", "del/b DONE", "del/c ERROR"), statuses.toSeq.map(status => status.getPath + " " + status.getOperationState))
    assertTrue(statuses(2).getError.isInstanceOf[DeleteFileException])
    assertEquals(Nil, list("del/"))
    // Deleted files are also dropped from the handler registry.
    assertTrue(listed.forall(handler.findCloudFile(_) == null))
  }

  @Test def handlerKeepsSubtreeBoundaryFilterAndVersions(): Unit = {
    // Feeds the handler synthetic S3 objects directly, bypassing the mock, with lastModified used
    // as the version.
    def parse(key: String, time: Long) = handler.parseStorageFilePath(S3Object.builder.key(key).lastModified(Instant.ofEpochMilli(time)).build)
    val a = parse("h/docs/a", 1)
    parse("h/docs/a", 2)
    parse("h/docs2/b", 2)
    val docs = Array(new CloudFile("h/docs", true))
    // Only h/docs/a lies inside h/docs, and the call also stamps the given state onto the tracked
    // file.
    assertEquals(Seq(a), handler.getWithSubtrees(docs, SHARING, null))
    assertEquals(SHARING, a.getOperationStateValue)
    // The filter keeps a file when any of its versions (1 and 2 here) is listed; 3 matches
    // nothing.
    assertEquals(Seq(a), handler.getWithSubtrees(docs, NONE, Seq(2L).asJava))
    assertEquals(Nil, handler.getWithSubtrees(docs, NONE, Seq(3L).asJava))
    // The entry survives while one version remains and is removed only once the version list is
    // empty.
    a.removeVersion(2)
    handler.tryToDeleteFile(a)
    assertSame(a, handler.findCloudFile(a))
    a.removeVersion(1)
    handler.tryToDeleteFile(a)
    assertNull(handler.findCloudFile(a))
  }
}
