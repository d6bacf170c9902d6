/*
 * Reads one value from AWS Systems Manager Parameter Store through the injected client, and
 * returns it as a plain string; getSecureString always asks for decryption.
 */
package com.gu.emr.util

import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement
import com.amazonaws.services.simplesystemsmanagement.model.GetParameterRequest

class ParameterStoreClient(client: AWSSimpleSystemsManagement) {
  def getString(name: String, withDecryption: Boolean): String = {
    val request = new GetParameterRequest()
      .withName(name)
      .withWithDecryption(withDecryption)
    // Nothing here catches exceptions, so any error thrown by getParameter reaches the caller.
    client.getParameter(request).getParameter.getValue
  }

  /**
   * SecureString parameters need decryption; without it their encrypted value is returned.
   */
  def getSecureString(name: String) = getString(name, withDecryption = true)
}
