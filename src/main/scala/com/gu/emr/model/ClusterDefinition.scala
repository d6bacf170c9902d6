/*
 * Models an EMR cluster as an immutable value and converts it into AWS SDK objects: instance group
 * configs, a JobFlowInstancesConfig and tags. The companion turns the definition's hash code into
 * a SHA-1 digest, which becomes an id tag added to the user tags.
 */
package com.gu.emr.model

import java.math.BigInteger
import java.security.MessageDigest

import com.amazonaws.services.elasticmapreduce.model.{InstanceRoleType, JobFlowInstancesConfig, Tag}
import com.gu.emr.model.ClusterDefinition.EC2SubnetID
import com.gu.emr.model.configuration.ClusterConfiguration

import scala.collection.JavaConverters._

object ClusterDefinition {

  final case class EC2SubnetID(value: String) extends AnyVal

  // SHA-1 hex digest of the cluster's hash code
  private def hash(cluster: ClusterDefinition): String = {
    val messageDigest = MessageDigest.getInstance("SHA1")
    // Case class hashing covers only constructor fields, so the idTag and awsTags vals do not feed
    // into this value.
    val bytes = cluster.##.toString.getBytes("UTF-8")
    messageDigest.update(bytes, 0, bytes.length)
    // Signum 1 keeps the number non-negative; toString(16) drops leading zeros, so the digest can
    // be shorter than 40 hex characters.
    new BigInteger(1, messageDigest.digest()).toString(16)
  }

  val idTagKey = "cluster-specification-id"
}

case class ClusterDefinition(
  name: String,
  releaseLabel: ReleaseLabel,
  autoTerminate: Boolean,
  masterInstance: InstanceSpec,
  coreInstance: Option[InstanceSpec] = None,
  taskInstance: Option[InstanceSpec] = None,
  ec2SubnetId: Option[EC2SubnetID] = None,
  applications: Set[Application] = Set.empty,
  configuration: ClusterConfiguration = ClusterConfiguration.empty,
  bootstrapActions: Set[BootstrapAction] = Set.empty,
  tags: Map[String, String] = Map.empty
) {

  // Tag identifying this cluster definition by a hash of its contents
  val idTag = new Tag(ClusterDefinition.idTagKey, ClusterDefinition.hash(this))

  /**
   * The id tag is included even when tags is empty.
   */
  val awsTags = tags.map{ case (k, v) => new Tag(k, v) }.toSet + idTag

  def masterConfig = masterInstance.groupConfig(InstanceRoleType.MASTER)
  def coreConfig = coreInstance.map(_.groupConfig(InstanceRoleType.CORE))
  def taskConfig = taskInstance.map(_.groupConfig(InstanceRoleType.TASK))

  /**
   * Master comes first; core and task appear only when defined.
   */
  def instanceGroups = List(
    Some(masterConfig),
    coreConfig,
    taskConfig
  ).flatten

  def instancesConfig: JobFlowInstancesConfig = {
    // Security groups from core and task are merged into one set, so any group listed on both
    // appears once.
    val coreAndTaskSecurityGroups = Set(coreInstance, taskInstance).flatten.flatMap(_.additionalSecurityGroups)
    val baseConfig: JobFlowInstancesConfig = new JobFlowInstancesConfig()
      .withInstanceGroups(instanceGroups.asJavaCollection)
      .withKeepJobFlowAliveWhenNoSteps(!autoTerminate)
      .withAdditionalMasterSecurityGroups(masterInstance.additionalSecurityGroups.map(_.value).asJavaCollection)
      .withAdditionalSlaveSecurityGroups(coreAndTaskSecurityGroups.map(_.value).asJavaCollection)

    // The subnet is set only when present.
    ec2SubnetId.fold(baseConfig)(id => baseConfig.withEc2SubnetId(id.value))
  }

}
