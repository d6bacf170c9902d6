package com.gu.emr.util

import com.amazonaws.services.ec2.model.InstanceType

/**
 * Gives a bid price for one instance type, as a Double.
 */
trait SpotPricing {
  // TODO maybe compare the current spot price with the "true" price of the instance
  def spotPrice(instance: InstanceType): Double
}
