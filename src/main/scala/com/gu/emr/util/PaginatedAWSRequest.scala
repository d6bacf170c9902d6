/*
 * Fetches every page of an AWS listing asynchronously and joins their items in page order. run
 * starts recurse with no items and a zero throttle count; each step calls the SDK, appends the
 * page's items and uses the implicit Marking to request the next page. Throttled calls are retried
 * with growing waits. The companion holds the retry limit and the EMR Marking instances.
 */
package com.gu.emr.util

import java.util.concurrent.{Future => JavaFuture}
import java.util.{List => JavaList}

import com.amazonaws.retry.RetryUtils
import com.amazonaws.services.elasticmapreduce.model._
import com.amazonaws.{AmazonWebServiceRequest, AmazonWebServiceResult, SdkBaseException}
import com.gu.emr.syntax.javaFuture._

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._

case class PaginatedAWSRequest[Request <: AmazonWebServiceRequest, Result <: AmazonWebServiceResult[_], Item](
  asyncAwsCall: Request => JavaFuture[Result]
)(getItems: Result => JavaList[Item])(implicit marking: Marking[Request, Result]) {

  import PaginatedAWSRequest._

  private def recurse(request: Request, results: List[Item], timesThrottled: Int)(
    implicit ec: ExecutionContext
  ): Future[List[Item]] = {
    val page = asyncAwsCall(request).asScala
    page.flatMap { result =>
      val newResults = results ++ getItems(result).asScala.toList
      // A null or empty marker means this was the last page, ending with the items gathered so
      // far; any other marker fetches the next page, keeping the throttle count.
      Option(marking.getMarker(result)) match {
        case None | Some("") => Future.successful(newResults)
        case Some(marker) => recurse(marking.withMarker(request, marker), newResults, timesThrottled)
      }
    }.recoverWith {
      // Retries only this page's own call, with the items gathered before it; a later page that gave up fails the listing.
      case e: SdkBaseException if RetryUtils.isThrottlingException(e) && page.value.exists(_.isFailure) =>
        // Only retry if we have not reached the maximum
        if (timesThrottled == maxTimesThrottled) {
          Future.failed(e)
        } else {
          // Wait longer with every attempt
          val waitTime = math.pow(2.0, timesThrottled).seconds

          Thread.sleep(waitTime.toMillis)
          recurse(request, results, timesThrottled + 1)
        }
    }
  }

  def run(request: Request)(implicit ec: ExecutionContext): Future[List[Item]] =
    recurse(request, List.empty[Item], timesThrottled = 0)
}

object PaginatedAWSRequest {

  val maxTimesThrottled = 5

  /**
   * Each instance reads getMarker from the result and eta-expands the request's withMarker into
   * the setter Marking.instance expects.
   */
  implicit def listClustersMarking = Marking.instance[ListClustersRequest, ListClustersResult](
    _.getMarker,
    req => req.withMarker
  )

  implicit def listBootstrapActionsMarking = Marking.instance[ListBootstrapActionsRequest, ListBootstrapActionsResult](
    _.getMarker,
    req => req.withMarker
  )

  implicit def listInstanceGroupsMarking = Marking.instance[ListInstanceGroupsRequest, ListInstanceGroupsResult](
    _.getMarker,
    req => req.withMarker
  )

  implicit def listStepsMarking =
    Marking.instance[ListStepsRequest, ListStepsResult](_.getMarker, req => req.withMarker)

  implicit def listInstancesMarking =
    Marking.instance[ListInstancesRequest, ListInstancesResult](_.getMarker, req => req.withMarker)
}
