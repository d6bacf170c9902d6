/*
 * Describes one EMR instance group, either on-demand or spot, and turns it into the AWS SDK's
 * InstanceGroupConfig for a given role. Both case classes build the same request, differing only
 * in market type and, for spot, a bid price that SpotPricing gives for the instance type. An
 * optional EBS config is attached last when present. The companion parses instance type strings
 * into an Either, so bad input becomes a message rather than an exception.
 */
package com.gu.emr.model

import cats.syntax.either._
import com.amazonaws.services.ec2.model.InstanceType
import com.amazonaws.services.elasticmapreduce.model.{InstanceGroupConfig, InstanceRoleType, MarketType}
import com.gu.emr.model.InstanceSpec.SecurityGroup
import com.gu.emr.util.SpotPricing

import scala.util.Try

/** rough representation of the configuration of the instances (both master/core) in an EMR jobflow
  */
sealed trait InstanceSpec {
  val instanceType: InstanceType
  val count: Int
  val additionalSecurityGroups: Set[SecurityGroup]

  def groupConfig(role: InstanceRoleType): InstanceGroupConfig

  def withAdditionalSecurityGroups(groups: Set[SecurityGroup]): InstanceSpec
}

object InstanceSpec {
  case class SecurityGroup(value: String) extends AnyVal

  def stringToInstanceType(s: String): Either[String, InstanceType] =
    // Try catches the failure fromValue raises for an unknown string, and leftMap turns it into a
    // message quoting the input.
    Either.fromTry(Try(InstanceType.fromValue(s))).leftMap(err => s"""Unable to convert "$s" to InstanceType: ${err.getMessage}""")
}

case class OnDemandInstanceSpec(instanceType: InstanceType,
                                count: Int,
                                additionalSecurityGroups: Set[SecurityGroup] = Set.empty,
                                ebs: Option[EBSConfig] = None) extends InstanceSpec {

  override def groupConfig(role: InstanceRoleType): InstanceGroupConfig = {
    val config = new InstanceGroupConfig()
      .withInstanceRole(role)
      .withInstanceType(instanceType.toString)
      .withInstanceCount(count)
      .withMarket(MarketType.ON_DEMAND)
    // When ebs is None, fold returns config unchanged; otherwise the EBS settings are added on top
    // of the settings already chained.
    ebs.fold(config)(e => config.withEbsConfiguration(e.awsConfig))
  }

  /**
   * copy keeps the instance type, count and EBS settings, and sets the whole security-group set to
   * groups.
   */
  override def withAdditionalSecurityGroups(groups: Set[SecurityGroup]): InstanceSpec = copy(additionalSecurityGroups = groups)
}

case class SpotInstanceSpec(instanceType: InstanceType,
                            count: Int,
                            spotPricing: SpotPricing,
                            additionalSecurityGroups: Set[SecurityGroup] = Set.empty,
                            ebs: Option[EBSConfig] = None
                           ) extends InstanceSpec {

  override def groupConfig(role: InstanceRoleType): InstanceGroupConfig = {
    val config = new InstanceGroupConfig()
      .withInstanceRole(role)
      .withInstanceType(instanceType.toString)
      .withInstanceCount(count)
      .withMarket(MarketType.SPOT)
      .withBidPrice(spotPricing.spotPrice(instanceType).toString)
    ebs.fold(config)(e => config.withEbsConfiguration(e.awsConfig))
  }

  override def withAdditionalSecurityGroups(groups: Set[SecurityGroup]): InstanceSpec = copy(additionalSecurityGroups = groups)
}
