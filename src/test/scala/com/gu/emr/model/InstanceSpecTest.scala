/*
 * These tests check how instance specs turn into EMR InstanceGroupConfig objects. They also check
 * how a ClusterDefinition builds its instances config and a content-based id tag. Spot bids are
 * priced by LatestAWSSpotPricing reading an InMemorySpotPriceHistory.
 */
package com.gu.emr.model

import java.util.Date

import com.amazonaws.services.ec2.model.{InstanceType, SpotPrice}
import com.amazonaws.services.elasticmapreduce.model.InstanceRoleType
import com.gu.emr.model.ClusterDefinition.EC2SubnetID
import com.gu.emr.model.InstanceSpec.SecurityGroup
import com.gu.emr.stubs.InMemorySpotPriceHistory
import com.gu.emr.syntax.all._
import com.gu.emr.util.{LatestAWSSpotPricing, SpotPricing}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class InstanceSpecTest {

  private def price(zone: String, product: String, price: String, time: Long) =
    new SpotPrice().withInstanceType(InstanceType.M5Xlarge).withProductDescription(product)
      .withAvailabilityZone(zone).withSpotPrice(price).withTimestamp(new Date(time))

  /**
   * Zone a's latest price (time 2) is 0.1000, so its older 0.5000 is ignored. Zone b has 0.1234,
   * and zone c's Windows row is excluded. The highest, 0.1234 × 1.2 = 0.14808, rounds down to
   * "0.148".
   */
  @Test def spotInstancesBidTheHighestZonesLatestPriceTimesTheAdjustmentRoundedDown(): Unit = {
    implicit val pricing: SpotPricing = new LatestAWSSpotPricing(InMemorySpotPriceHistory(List(
      price("a", "Linux/UNIX (Amazon VPC)", "0.5000", time = 1),
      price("a", "Linux/UNIX (Amazon VPC)", "0.1000", time = 2),
      price("b", "Linux/UNIX (Amazon VPC)", "0.1234", time = 1),
      price("c", "Windows (Amazon VPC)", "0.9000", time = 3)
    )), priceAdjustment = 1.2)
    val config = InstanceType.M5Xlarge.spot(3, Some(EBSConfig.default)).groupConfig(InstanceRoleType.CORE)

    assertEquals(List("CORE", "m5.xlarge", "SPOT", "0.148"),
      List(config.getInstanceRole, config.getInstanceType, config.getMarket, config.getBidPrice))
    assertEquals(3, config.getInstanceCount.intValue)
    val volume = config.getEbsConfiguration.getEbsBlockDeviceConfigs.get(0).getVolumeSpecification
    // EBSConfig.default gives a single st1 volume of 32 GB.
    assertEquals(("st1", 32), (volume.getVolumeType, volume.getSizeInGB.intValue))
  }

  @Test def onDemandInstancesHaveNoBidAndStringsConvertToInstanceTypes(): Unit = {
    val config = InstanceType.R5Large.onDemand(1).groupConfig(InstanceRoleType.MASTER)

    // Without an EBS config, on-demand groups leave both the bid and the EBS configuration null.
    assertEquals(List("MASTER", "r5.large", "ON_DEMAND", null, null),
      List(config.getInstanceRole, config.getInstanceType, config.getMarket, config.getBidPrice, config.getEbsConfiguration))
    assertEquals(Right(InstanceType.R5Large), InstanceSpec.stringToInstanceType("r5.large"))
    // The Left wraps the message of the failed enum lookup.
    assertEquals(Left("Unable to convert \"r5.lrge\" to InstanceType: Cannot create enum from r5.lrge value!"),
      InstanceSpec.stringToInstanceType("r5.lrge"))
  }

  @Test def definitionsAreIdentifiedByTheirContentsAndBuildTheirInstancesConfig(): Unit = {
    val master = InstanceType.M5Xlarge.onDemand(1).withAdditionalSecurityGroups(Set(SecurityGroup("sg-m")))
    val definition = ClusterDefinition("etl", ReleaseLabel.`emr-5.16.0`, autoTerminate = true, master,
      coreInstance = Some(InstanceType.M5Xlarge.onDemand(2).withAdditionalSecurityGroups(Set(SecurityGroup("sg-s")))),
      taskInstance = Some(InstanceType.M5Xlarge.onDemand(4).withAdditionalSecurityGroups(Set(SecurityGroup("sg-s")))))

    assertEquals(definition.idTag, definition.copy().idTag)
    // The id tag depends on contents: an identical copy gets the same tag, and a new name gets a
    // different one.
    assertNotEquals(definition.idTag, definition.copy(name = "reports").idTag)

    val config = definition.instancesConfig
    assertEquals(List("MASTER", "CORE", "TASK"), config.getInstanceGroups.asScala.map(_.getInstanceRole).toList)
    assertFalse(config.getKeepJobFlowAliveWhenNoSteps)
    // Core and task both ask for sg-s, yet the slave list holds it once.
    assertEquals((List("sg-m"), List("sg-s")),
      (config.getAdditionalMasterSecurityGroups.asScala.toList, config.getAdditionalSlaveSecurityGroups.asScala.toList))
    // Without a subnet the field stays null rather than empty.
    assertNull(config.getEc2SubnetId)
    assertEquals("subnet-1", definition.copy(ec2SubnetId = Some(EC2SubnetID("subnet-1"))).instancesConfig.getEc2SubnetId)
  }
}
