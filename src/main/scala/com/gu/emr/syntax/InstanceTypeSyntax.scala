/*
 * Lets an EC2 InstanceType be turned, through an implicit conversion, into an on-demand or spot
 * InstanceSpec with a count and optional EBS configuration.
 */
package com.gu.emr.syntax

import com.amazonaws.services.ec2.model.InstanceType
import com.gu.emr.model.{EBSConfig, InstanceSpec, OnDemandInstanceSpec, SpotInstanceSpec}
import com.gu.emr.util.SpotPricing

trait InstanceTypeSyntax {

  implicit def instanceTypeSyntax(instance: InstanceType): InstanceTypeOps =
    new InstanceTypeOps(instance)
}

final class InstanceTypeOps(val instance: InstanceType) extends AnyVal {

  def onDemand(count: Int, ebs: Option[EBSConfig] = None): InstanceSpec =
    OnDemandInstanceSpec(instance, count, ebs = ebs)

  /**
   * Needs an implicit SpotPricing in scope at the call site.
   */
  def spot(count: Int, ebs: Option[EBSConfig] = None)(implicit pricing: SpotPricing): InstanceSpec =
    SpotInstanceSpec(instance, count, pricing, ebs = ebs)
}
