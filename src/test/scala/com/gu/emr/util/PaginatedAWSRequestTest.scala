/*
 * These tests check that PaginatedAWSRequest follows markers and retries throttled pages. pages
 * returns a call that serves numbered pages and fails chosen calls, together with a counter of
 * calls made.
 */
package com.gu.emr.util

import java.util.concurrent.{CompletableFuture, Future => JavaFuture}

import com.amazonaws.services.elasticmapreduce.model.{AmazonElasticMapReduceException, ClusterSummary, ListClustersRequest, ListClustersResult}
import com.gu.emr.util.PaginatedAWSRequest._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

class PaginatedAWSRequestTest {

  private val throttled = new AmazonElasticMapReduceException("Rate exceeded")
  // The ThrottlingException error code is what lets this failure be retried in the first test.
  throttled.setErrorCode("ThrottlingException")

  // Answers page N with cluster "cN" and marker N+1 up to the last page; throttles the calls listed.
  private def pages(count: Int, throttledCalls: Set[Int]): (ListClustersRequest => JavaFuture[ListClustersResult], () => Int) = {
    var calls = 0
    val call = (request: ListClustersRequest) => {
      calls += 1
      val page = Option(request.getMarker).fold(0)(_.toInt)
      // throttledCalls counts calls starting from 1, not pages: call 2 is the first request for
      // page 1.
      if (throttledCalls(calls)) CompletableFuture.failedFuture[ListClustersResult](throttled)
      else CompletableFuture.completedFuture(new ListClustersResult()
        .withClusters(new ClusterSummary().withId(s"c$page"))
        .withMarker(if (page + 1 < count) (page + 1).toString else null))
    }
    (call, () => calls)
  }

  private def run(call: ListClustersRequest => JavaFuture[ListClustersResult]) =
    Try(Await.result(PaginatedAWSRequest[ListClustersRequest, ListClustersResult, ClusterSummary](call)(_.getClusters)
      .run(new ListClustersRequest()), 1.minute))

  @Test def aThrottledPageIsRetriedKeepingTheItemsBeforeIt(): Unit = {
    val (call, calls) = pages(3, throttledCalls = Set(2))

    assertEquals(List("c0", "c1", "c2"), run(call).get.map(_.getId))
    // Three pages plus one retry make 4 calls, and c0 from before the throttle is kept.
    assertEquals(4, calls())
  }

  @Test def aLaterPageThrottledPastMaxTimesThrottledFailsTheListing(): Unit = {
    // The second page is throttled once more than it may be retried, then would answer.
    val (call, calls) = pages(2, throttledCalls = Set.range(2, maxTimesThrottled + 3))

    // The exception comes out unwrapped, as the very same instance.
    assertSame(throttled, run(call).failed.get)
    // That is 1 call for page 0 plus maxTimesThrottled + 1 throttled calls; no call is made after
    // giving up.
    assertEquals(maxTimesThrottled + 2, calls())
  }
}
