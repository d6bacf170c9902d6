// Stand-in for EC2's spot price history, which can't be reached here: an AmazonEC2Async that
// answers describeSpotPriceHistory from the price records it is given; any other call throws.
package com.gu.emr.stubs

import java.lang.reflect.{InvocationHandler, Proxy}

import com.amazonaws.services.ec2.AmazonEC2Async
import com.amazonaws.services.ec2.model.{DescribeSpotPriceHistoryRequest, DescribeSpotPriceHistoryResult, SpotPrice}

import scala.collection.JavaConverters._

object InMemorySpotPriceHistory {
  // The EC2 module has no abstract base, so a proxy implements the interface for this one call.
  def apply(prices: Seq[SpotPrice]): AmazonEC2Async = {
    val handler: InvocationHandler = (_, method, args) => (method.getName, Option(args).toList.flatten) match {
      case ("describeSpotPriceHistory", List(request: DescribeSpotPriceHistoryRequest)) =>
        val types = request.getInstanceTypes.asScala.toSet
        val products = request.getProductDescriptions.asScala.toSet
        new DescribeSpotPriceHistoryResult().withSpotPriceHistory(prices.filter { price =>
          (types.isEmpty || types(price.getInstanceType)) && (products.isEmpty || products(price.getProductDescription))
        }.asJava)
      case _ => throw new UnsupportedOperationException(s"${method.getName} is not part of this stand-in")
    }
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[AmazonEC2Async]), handler).asInstanceOf[AmazonEC2Async]
  }
}
