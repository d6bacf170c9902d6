// Stand-in for Amazon EMR, which can't be reached here: an in-memory AmazonElasticMapReduceAsync
// that answers only the calls ClusterManager makes. Clusters are records; no machine is started.
package com.gu.emr.stubs

import java.util.Date
import java.util.concurrent.{CompletableFuture, Future => JavaFuture}

import com.amazonaws.services.elasticmapreduce.AbstractAmazonElasticMapReduceAsync
import com.amazonaws.services.elasticmapreduce.model._

import scala.collection.JavaConverters._
import scala.collection.mutable

class InMemoryEMR(pageSize: Int = 50) extends AbstractAmazonElasticMapReduceAsync {

  private class Record(val cluster: Cluster, val groups: List[InstanceGroup], val instances: List[Instance],
                       val bootstrapActions: List[Command], val steps: mutable.Buffer[Step])

  private val records = mutable.LinkedHashMap.empty[String, Record]
  private var lastId = 0

  private def nextId(prefix: String): String = { lastId += 1; f"$prefix$lastId%013d" }

  // Does the work at once and hands back a finished future, failed as the service fails.
  private def answer[A](work: => A): JavaFuture[A] = synchronized {
    try CompletableFuture.completedFuture(work)
    catch { case e: AmazonElasticMapReduceException => CompletableFuture.failedFuture[A](e) }
  }

  private def record(clusterId: String): Record =
    records.getOrElse(clusterId, throw new InvalidRequestException(s"Cluster id '$clusterId' is not valid."))

  private def step(clusterId: String, stepId: String): Step =
    record(clusterId).steps.find(_.getId == stepId)
      .getOrElse(throw new InvalidRequestException(s"Step id '$stepId' is not valid."))

  // The marker is the index of the page's first item; the last page has none.
  private def page[A](items: Seq[A], marker: String): (java.util.List[A], String) = {
    val from = Option(marker).fold(0)(_.toInt)
    (items.slice(from, from + pageSize).asJava, if (from + pageSize < items.size) (from + pageSize).toString else null)
  }

  override def runJobFlowAsync(request: RunJobFlowRequest): JavaFuture[RunJobFlowResult] = answer {
    val groups = request.getInstances.getInstanceGroups.asScala.toList.map { config =>
      new InstanceGroup().withId(nextId("ig-")).withName(config.getName)
        .withInstanceGroupType(config.getInstanceRole).withMarket(config.getMarket)
        .withInstanceType(config.getInstanceType).withBidPrice(config.getBidPrice)
        .withRequestedInstanceCount(config.getInstanceCount).withRunningInstanceCount(config.getInstanceCount)
    }
    val instances = groups.flatMap { group =>
      List.fill(group.getRequestedInstanceCount)(
        new Instance().withId(nextId("ci-")).withInstanceGroupId(group.getId)
          .withInstanceType(group.getInstanceType).withMarket(group.getMarket)
      )
    }
    val bootstrapActions = request.getBootstrapActions.asScala.toList.map { action =>
      val script = action.getScriptBootstrapAction
      new Command().withName(action.getName).withScriptPath(script.getPath).withArgs(script.getArgs)
    }
    val id = nextId("j-")
    // A new cluster is WAITING at once, and no machines are started. Amazon EMR reports STARTING
    // and BOOTSTRAPPING before a cluster reaches WAITING.
    val cluster = new Cluster().withId(id).withName(request.getName).withReleaseLabel(request.getReleaseLabel)
      .withApplications(request.getApplications).withTags(request.getTags)
      .withStatus(new ClusterStatus().withState(ClusterState.WAITING)
        .withTimeline(new ClusterTimeline().withCreationDateTime(new Date())))
    records(id) = new Record(cluster, groups, instances, bootstrapActions, mutable.Buffer.empty)
    new RunJobFlowResult().withJobFlowId(id)
  }

  /**
   * Only createdAfter and the states filter are applied; createdBefore, which Amazon EMR honours,
   * is ignored.
   */
  override def listClustersAsync(request: ListClustersRequest): JavaFuture[ListClustersResult] = answer {
    val states = request.getClusterStates.asScala.toSet
    val clusters = records.values.map(_.cluster).filter { cluster =>
      (states.isEmpty || states(cluster.getStatus.getState)) &&
        Option(request.getCreatedAfter).forall(!cluster.getStatus.getTimeline.getCreationDateTime.before(_))
    }.map(c => new ClusterSummary().withId(c.getId).withName(c.getName).withStatus(c.getStatus)).toList
    val (items, marker) = page(clusters, request.getMarker)
    new ListClustersResult().withClusters(items).withMarker(marker)
  }

  override def describeClusterAsync(request: DescribeClusterRequest): JavaFuture[DescribeClusterResult] =
    answer(new DescribeClusterResult().withCluster(record(request.getClusterId).cluster))

  override def terminateJobFlowsAsync(request: TerminateJobFlowsRequest): JavaFuture[TerminateJobFlowsResult] = answer {
    // The state jumps straight to TERMINATED, where Amazon EMR first reports TERMINATING.
    request.getJobFlowIds.asScala.map(record).foreach(_.cluster.getStatus.setState(ClusterState.TERMINATED))
    new TerminateJobFlowsResult()
  }

  override def addJobFlowStepsAsync(request: AddJobFlowStepsRequest): JavaFuture[AddJobFlowStepsResult] = answer {
    val cluster = record(request.getJobFlowId)
    val added = request.getSteps.asScala.map { config =>
      val jar = config.getHadoopJarStep
      new Step().withId(nextId("s-")).withName(config.getName).withActionOnFailure(config.getActionOnFailure)
        .withConfig(new HadoopStepConfig().withJar(jar.getJar).withMainClass(jar.getMainClass).withArgs(jar.getArgs))
        .withStatus(new StepStatus().withState(StepState.PENDING))
    }
    cluster.steps ++= added
    new AddJobFlowStepsResult().withStepIds(added.map(_.getId).asJava)
  }

  override def cancelStepsAsync(request: CancelStepsRequest): JavaFuture[CancelStepsResult] = answer {
    val infos = request.getStepIds.asScala.map { stepId =>
      val found = step(request.getClusterId, stepId)
      val info = new CancelStepsInfo().withStepId(stepId)
      if (found.getStatus.getState == StepState.PENDING.toString) {
        found.getStatus.setState(StepState.CANCELLED)
        info.withStatus(CancelStepsRequestStatus.SUBMITTED)
      } else info.withStatus(CancelStepsRequestStatus.FAILED).withReason(s"Step is ${found.getStatus.getState}")
    }
    new CancelStepsResult().withCancelStepsInfoList(infos.asJava)
  }

  override def listStepsAsync(request: ListStepsRequest): JavaFuture[ListStepsResult] = answer {
    val summaries = record(request.getClusterId).steps.toList.map { s =>
      new StepSummary().withId(s.getId).withName(s.getName).withConfig(s.getConfig)
        .withActionOnFailure(s.getActionOnFailure).withStatus(s.getStatus)
    }
    val (items, marker) = page(summaries, request.getMarker)
    new ListStepsResult().withSteps(items).withMarker(marker)
  }

  override def describeStepAsync(request: DescribeStepRequest): JavaFuture[DescribeStepResult] =
    answer(new DescribeStepResult().withStep(step(request.getClusterId, request.getStepId)))

  override def listBootstrapActionsAsync(request: ListBootstrapActionsRequest): JavaFuture[ListBootstrapActionsResult] = answer {
    val (items, marker) = page(record(request.getClusterId).bootstrapActions, request.getMarker)
    new ListBootstrapActionsResult().withBootstrapActions(items).withMarker(marker)
  }

  override def listInstanceGroupsAsync(request: ListInstanceGroupsRequest): JavaFuture[ListInstanceGroupsResult] = answer {
    val (items, marker) = page(record(request.getClusterId).groups, request.getMarker)
    new ListInstanceGroupsResult().withInstanceGroups(items).withMarker(marker)
  }

  override def listInstancesAsync(request: ListInstancesRequest): JavaFuture[ListInstancesResult] = answer {
    val instances = record(request.getClusterId).instances
      .filter(i => Option(request.getInstanceGroupId).forall(_ == i.getInstanceGroupId))
    val (items, marker) = page(instances, request.getMarker)
    new ListInstancesResult().withInstances(items).withMarker(marker)
  }
}
