/*
 * Holds the IAM roles, security configuration, visibility flag and log location for an EMR run.
 */
package com.gu.emr.model

case class RunConfiguration(
  jobFlowRole: String,
  serviceRole: String,
  securityConfiguration: String,
  visibleToAllUsers: Boolean,
  logUri: String
)

object RunConfiguration {
  /**
   * Only the log location is required; visibility defaults to true.
   */
  def default(logUri: String, visibleToAllUsers: Boolean = true) =
    RunConfiguration(
      jobFlowRole = "EMR_EC2_DefaultRole",
      serviceRole = "EMR_DefaultRole",
      securityConfiguration = "EMRSecurityConfigAtRestEncryption",
      visibleToAllUsers = visibleToAllUsers,
      logUri = logUri
    )
}
