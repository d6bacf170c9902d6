/*
 * Holds the connection URL, user name and password of a metastore, built by fetching three fixed
 * keys as secure strings from a ParameterStoreClient.
 */
package com.gu.emr.model.configuration

import com.gu.emr.util.ParameterStoreClient

case class MetastoreCredentials(url: String, username: String, password: String)

object MetastoreCredentials {
  def fromParameterStore(client: ParameterStoreClient): MetastoreCredentials = MetastoreCredentials(
    url = client.getSecureString("metastore.ConnectionURL"),
    username = client.getSecureString("metastore.ConnectionUserName"),
    password = client.getSecureString("metastore.ConnectionPassword")
  )
}
