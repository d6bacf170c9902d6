package com.gu.emr.util

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.ec2.{AmazonEC2Async, AmazonEC2AsyncClient}
import com.amazonaws.services.ec2.model.{DescribeSpotPriceHistoryRequest, InstanceType}

import scala.collection.JavaConverters._

/**
  * Takes the latest spot price in each availability zone, uses the highest of them and scales it by priceAdjustment.
  * TODO A sensible extension would be to get the average over the last 24 hours, plus a configurable adjustment
  * TODO We could also factor in the availability zone to make sure that we're not bidding over the current price in that region, and get the best value one
 */
class LatestAWSSpotPricing(client: AmazonEC2Async, priceAdjustment: Double) extends SpotPricing {
  /**
   * Only Linux/UNIX VPC prices are considered.
   */
  override def spotPrice(instance: InstanceType): Double = {
    val request = new DescribeSpotPriceHistoryRequest()
      .withInstanceTypes(instance)
      .withProductDescriptions("Linux/UNIX (Amazon VPC)")
    // Keeps each zone's newest entry by timestamp; prices stay strings until converted to Double
    // below.
    val latestPriceByAZ = client.describeSpotPriceHistory(request).getSpotPriceHistory.asScala
      .groupBy(_.getAvailabilityZone)
      .mapValues(
        _.maxBy(_.getTimestamp).getSpotPrice
      )

    // Uses the highest zone price; an empty history makes max throw.
    val maxSpotPrice = latestPriceByAZ.values.map(_.toDouble).max
    // e.g. 0.1234 * 1.2 = 0.14808; times 1000 floors to 148, giving 0.148.
    math.floor(maxSpotPrice * priceAdjustment * 1000) / 1000 // round down to 3 decimal places
  }
}

object LatestAWSSpotPricing {
  def apply(awsCredentialsProvider: AWSCredentialsProvider, priceAdjustment: Double) = {
    val awsEc2Client: AmazonEC2Async = AmazonEC2AsyncClient.asyncBuilder().withCredentials(awsCredentialsProvider).build()
    new LatestAWSSpotPricing(awsEc2Client, priceAdjustment)
  }
}
