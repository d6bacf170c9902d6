/*
 * Builds the EMR EBS configuration for a single block device of the given size and volume type; it
 * is assembled once, when the instance is created.
 */
package com.gu.emr.model

import com.amazonaws.services.ec2.model.VolumeType
import com.amazonaws.services.elasticmapreduce.model._

case class EBSConfig(sizeInGB: Int, volumeType: VolumeType) {
  private val volumeSpec =
    new VolumeSpecification()
      .withSizeInGB(sizeInGB)
      .withVolumeType(volumeType.toString)

  private val blockDeviceConfig = new EbsBlockDeviceConfig().withVolumeSpecification(volumeSpec)

  /**
   * Fixed per instance, so a different size or type needs a new EBSConfig.
   */
  val awsConfig: EbsConfiguration =
    new EbsConfiguration().withEbsBlockDeviceConfigs(blockDeviceConfig)
}

object EBSConfig {
  def st1(sizeInGB: Int) = EBSConfig(sizeInGB, VolumeType.St1)
  /**
   * 32 GB of st1 (throughput-optimised HDD).
   */
  val default = st1(32)
}
