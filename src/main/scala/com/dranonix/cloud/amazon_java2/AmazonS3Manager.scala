/*
 * Wraps a synchronous S3 client built from the implicit account's region, static key pair and
 * optional endpoint. The client exists only after init runs, so every other method needs init
 * called first. Listing returns a lazily paged sequence of objects. Upload and download return a
 * Try holding any failure, while delete lets exceptions reach the caller.
 */
package com.dranonix.cloud.amazon_java2

import java.io.File
import java.net.URI
import com.dranonix.utils.Account
import org.apache.commons.io.FileUtils
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.{DeleteObjectRequest, GetObjectRequest, ListObjectsV2Request, PutObjectRequest}

import scala.util.Try

class AmazonS3Manager()(implicit account: Account) {
  private var s3Client: S3Client = _

  def init: Unit = {
    val builder = S3Client.builder.region(Region.of(account.getRegion))
      .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(account.getAccessKey, account.getSecretKey)))
    // A non-empty endpoint sends requests to another S3-compatible server. Path-style addressing
    // puts the bucket in the URL path instead of the host name.
    if (account.getEndpoint.nonEmpty) builder.endpointOverride(URI.create(account.getEndpoint)).forcePathStyle(true)
    s3Client = builder.build
  }

  def getAmazonListWithDetails(bucketName: String, prefix: String) =
    s3Client.listObjectsV2Paginator(ListObjectsV2Request.builder.bucket(bucketName).prefix(prefix).build).contents

  def storeInAmazon(bucketName: String, file: File, key: String) =
    Try(s3Client.putObject(PutObjectRequest.builder.bucket(bucketName).key(key).build, RequestBody.fromFile(file)))

  def retrieveFromAmazon(bucketName: String, file: File, key: String) =
    Try(FileUtils.copyInputStreamToFile(s3Client.getObject(GetObjectRequest.builder.bucket(bucketName).key(key).build), file))

  def deleteObjectFromAmazon(bucketName: String, key: String): Unit =
    s3Client.deleteObject(DeleteObjectRequest.builder.bucket(bucketName).key(key).build)
}
