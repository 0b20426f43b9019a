/*
 * Bundles one storage account's credentials, region and endpoint with the single file registry
 * that every client of that account shares.
 */
package com.dranonix.utils

import com.dranonix.filesystem.FileSystemHandler

class Account(accessKey: String, secretKey: String, region: String, endpoint: String) {
  private val fileSystemHandler = new FileSystemHandler

  def getAccessKey = accessKey
  def getSecretKey = secretKey
  def getRegion = region
  def getEndpoint = endpoint
  def getFileSystemHandler = fileSystemHandler
}
