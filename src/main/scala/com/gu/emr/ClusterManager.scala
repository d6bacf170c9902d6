/*
 * Wraps an asynchronous EMR client so that each cluster operation returns a Result, an EitherT
 * over Future whose left side is an AWSError carrying a context message. attemptT turns any failed
 * SDK future into that left value. List calls go through PaginatedAWSRequest to gather every page
 * into one list. The describe, step and jobFlowId helpers build on listClusters, so its state and
 * age filters decide which clusters those later calls can see. Launched clusters carry appNameTag,
 * and describeClustersForCurrentApp matches that tag to find this app's clusters again.
 */
package com.gu.emr

import java.time.temporal.ChronoUnit.MINUTES
import java.time.{LocalDateTime, ZoneOffset}
import java.util.Date

import cats.data.EitherT
import cats.instances.future._
import cats.instances.list._
import cats.syntax.applicativeError._
import cats.syntax.traverse._
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.elasticmapreduce.model._
import com.amazonaws.services.elasticmapreduce.{AmazonElasticMapReduceAsync, AmazonElasticMapReduceAsyncClient}
import com.gu.emr.model.{AWSError, BootstrapAction, ClusterDefinition, RunConfiguration, Step}
import com.gu.emr.syntax.javaFuture._
import com.gu.emr.util.PaginatedAWSRequest
import com.gu.emr.util.PaginatedAWSRequest._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * The implicit ExecutionContext runs every map, flatMap and leftMap on the futures returned by the
 * client.
 */
class ClusterManager(appName: String, client: AmazonElasticMapReduceAsync)(implicit ec: ExecutionContext) {

  import ClusterManager._

  // Tag added to every launched cluster so clusters of this app can be recognised
  private val appNameTag = new Tag("app-name", appName)

  def listClusters(
    states: Option[Set[ClusterState]] = None,
    maxAge: Option[Duration] = Some(defaultMaxAge)
  ): Result[List[ClusterSummary]] = {
    val baseRequest = new ListClustersRequest()

    // When states is None, no state filter is set on the request.
    val stateRequest = states.fold(baseRequest) { s =>
      baseRequest.withClusterStates(s.map(_.toString).asJavaCollection)
    }

    val maxAgeRequest = maxAge.fold(stateRequest) { d =>
      // Converts the duration to whole minutes and subtracts that from the current UTC time; for
      // example, the 7-day default gives 10080 minutes, so only clusters created after now minus
      // 10080 minutes are listed, and a 90-second maxAge would be cut to 1 minute.
      val minCreationTime = LocalDateTime.now(ZoneOffset.UTC).minus(d.toMinutes, MINUTES)
      stateRequest.withCreatedAfter(Date.from(minCreationTime.toInstant(ZoneOffset.UTC)))
    }

    // The SDK call is passed unapplied so PaginatedAWSRequest can reissue it for each page;
    // getClusters pulls the items out of each page, and the pages are joined into one list.
    PaginatedAWSRequest[ListClustersRequest, ListClustersResult, ClusterSummary](client.listClustersAsync(_: ListClustersRequest))(_.getClusters)
      .run(maxAgeRequest)
      .attemptT
      .leftMap(AWSError.describe("Error listing clusters"))
  }

  /**
   * Restricts the listing to STARTING, BOOTSTRAPPING, RUNNING and WAITING clusters.
   */
  def listActiveClusters(maxAge: Option[Duration] = Some(defaultMaxAge)): Result[List[ClusterSummary]] =
    listClusters(Some(activeStates), maxAge)

  def describeCluster(clusterId: ClusterID): Result[Cluster] =
    client.describeClusterAsync(
      new DescribeClusterRequest().withClusterId(clusterId.value)
    ).asScala.attemptT.leftMap(
      AWSError.describe(s"Unable to find cluster ${clusterId.value}")
    ).map(_.getCluster)

  def describeClusters(
    states: Option[Set[ClusterState]] = None,
    maxAge: Option[Duration] = Some(defaultMaxAge)
  ): Result[List[Cluster]] =
    // Lists first, then describes each summary by id; if any single describe fails, the whole
    // result becomes that left error rather than a partial list.
    listClusters(states, maxAge).flatMap {
      _.traverse { cluster =>
        describeCluster(ClusterID(cluster.getId))
      }
    }

  def describeClustersForCurrentApp(
    states: Option[Set[ClusterState]] = None,
    maxAge: Option[Duration] = Some(defaultMaxAge)
  ): Result[List[Cluster]] =
    for {
      clusters <- describeClusters(states, maxAge)
    } yield {
      // Keeps only clusters whose app-name tag has this manager's appName as its value.
      clusters.filter { cluster =>
        tagExists(cluster, appNameTag)
      }
    }

  /**
   * Merges cluster-level settings from the definition with account-level settings from the run
   * configuration, and adds appNameTag to the definition's own tags.
   */
  private def runJobFlowRequest(cluster: ClusterDefinition, config: RunConfiguration): RunJobFlowRequest =
    new RunJobFlowRequest()
      .withName(cluster.name)
      .withReleaseLabel(cluster.releaseLabel.entryName)
      .withJobFlowRole(config.jobFlowRole)
      .withServiceRole(config.serviceRole)
      .withSecurityConfiguration(config.securityConfiguration)
      .withInstances(cluster.instancesConfig)
      .withApplications(cluster.applications.map(_.asAWSApplication).asJavaCollection)
      .withConfigurations(cluster.configuration.asAWSConfigurations.asJavaCollection)
      .withVisibleToAllUsers(config.visibleToAllUsers)
      .withLogUri(config.logUri)
      .withTags((cluster.awsTags + appNameTag).asJavaCollection)
      .withBootstrapActions(cluster.bootstrapActions.map(_.asBootstrapActionConfig).asJavaCollection)

  /**
   * Yields the new cluster's job flow id wrapped as a ClusterID once the launch request is
   * accepted.
   */
  def launchCluster(cluster: ClusterDefinition, config: RunConfiguration): Result[ClusterID] =
    client.runJobFlowAsync(runJobFlowRequest(cluster, config))
      .asScala.attemptT
      .leftMap(AWSError.describe(s"Unable to launch cluster ${cluster.name}"))
      .map(r => ClusterID(r.getJobFlowId))

  /**
   * Sends all ids in one request, so the whole batch succeeds or fails together, and the error
   * message names every id.
   */
  def terminate(clusterIds: Seq[ClusterID]): Result[TerminateJobFlowsResult] = {
    val request = new TerminateJobFlowsRequest()
      .withJobFlowIds(clusterIds.map(_.value).asJavaCollection)

    val msg = s"Unable to terminate clusters ${clusterIds.map(_.value).mkString(", ")}"

    client.terminateJobFlowsAsync(request).asScala.attemptT.leftMap(AWSError.describe(msg))
  }

  /**
   * Single-id form that delegates to the batch form.
   */
  def terminate(clusterId: ClusterID): Result[TerminateJobFlowsResult] =
    terminate(Seq(clusterId))

  /**
   * Looks only at active clusters within the default max age and takes the first whose name equals
   * the definition's name; if there is no match, the result is a left error saying the cluster is
   * not running.
   */
  def jobFlowId(cluster: ClusterDefinition): Result[ClusterID] =
    listActiveClusters().flatMap { clusters =>
      EitherT.fromOption[Future](
        clusters.find(_.getName == cluster.name).map(c => ClusterID(c.getId)),
        AWSError.fromString(s"Cluster ${cluster.name} not running")
      )
    }

  def submitSteps(cluster: ClusterDefinition, steps: List[Step]): Result[AddJobFlowStepsResult] =
    // Resolves the running cluster by name first, so this fails with a not-running error before
    // any step is sent.
    jobFlowId(cluster).flatMap(submitSteps(_, steps))

  def submitSteps(clusterId: ClusterID, steps: List[Step]): Result[AddJobFlowStepsResult] = {
    val request = new AddJobFlowStepsRequest()
      .withJobFlowId(clusterId.value)
      .withSteps(steps.map(_.stepConfig).asJavaCollection)

    client.addJobFlowStepsAsync(request).asScala.attemptT.leftMap(
      AWSError.describe(s"Error submitting steps to cluster ${clusterId.value}")
    )
  }

  def cancelSteps(clusterId: ClusterID, stepIds: List[String]): Result[CancelStepsResult] = {
    val request = new CancelStepsRequest().withClusterId(clusterId.value).withStepIds(stepIds.asJava)

    client.cancelStepsAsync(request).asScala.attemptT.leftMap(
      AWSError.describe(s"Error cancelling steps ${stepIds.mkString(", ")} on cluster ${clusterId.value}")
    )
  }

  def listBootstrapActions(clusterId: ClusterID): Result[List[BootstrapAction]] = {
    // Each Command returned by EMR is converted into the model's BootstrapAction once all pages
    // are collected.
    PaginatedAWSRequest[ListBootstrapActionsRequest, ListBootstrapActionsResult, Command](client.listBootstrapActionsAsync(_: ListBootstrapActionsRequest))(_.getBootstrapActions)
      .run(new ListBootstrapActionsRequest().withClusterId(clusterId.value))
      .attemptT.leftMap(
      AWSError.describe(s"Error listing bootstrap actions for cluster ${clusterId.value}")
    ).map {
      _.map(BootstrapAction.fromCommand)
    }
  }

  def listInstanceGroups(
    clusterId: ClusterID,
    groupType: Option[InstanceGroupType] = None
  ): Result[List[InstanceGroup]] = {
    PaginatedAWSRequest[ListInstanceGroupsRequest, ListInstanceGroupsResult, InstanceGroup](client.listInstanceGroupsAsync(_: ListInstanceGroupsRequest))(_.getInstanceGroups)
      .run(new ListInstanceGroupsRequest().withClusterId(clusterId.value))
      .attemptT
      .map { groups =>
        // The group type filter runs on the client side after all pages are fetched, comparing the
        // SDK's type string with the enum's toString.
        groupType.fold(groups) { t =>
          groups.filter(_.getInstanceGroupType == t.toString)
        }
      }
      .leftMap(AWSError.describe(s"Error listing instance groups for ${clusterId.value}"))
  }

  def listInstancesInGroup(clusterId: ClusterID, instanceGroup: InstanceGroup): Result[List[Instance]] =
    PaginatedAWSRequest[ListInstancesRequest, ListInstancesResult, Instance](client.listInstancesAsync(_: ListInstancesRequest))(_.getInstances)
      .run(new ListInstancesRequest()
        .withClusterId(clusterId.value)
        .withInstanceGroupId(instanceGroup.getId))
      .attemptT
      .leftMap(AWSError.describe(s"Error listing instances in group ${instanceGroup.getId}"))

  def listSteps(clusterId: ClusterID): Result[List[StepSummary]] =
    PaginatedAWSRequest[ListStepsRequest, ListStepsResult, StepSummary](client.listStepsAsync(_: ListStepsRequest))(_.getSteps)
      .run(new ListStepsRequest().withClusterId(clusterId.value))
      .attemptT
      .leftMap(AWSError.describe(s"Error listing steps for ${clusterId.value}"))

  /**
   * Unlike the other listing helpers, maxAge defaults to None here, so active clusters of any age
   * are included.
   */
  def listStepsForActiveClusters(
    maxAge: Option[Duration] = None
  ): Result[Map[ClusterID, List[StepSummary]]] =
    listActiveClusters(maxAge).flatMap { summaries =>
      // Pairs each cluster id with its steps; if one listSteps call fails, the whole map becomes a
      // left.
      summaries.map(_.getId).traverse { id =>
        listSteps(ClusterID(id)).map(ClusterID(id) -> _)
      }
    }.map(_.toMap)

  /**
   * Returns the SDK's Step type, written out in full because the model's Step is also imported.
   */
  def describeStep(clusterId: ClusterID, stepId: String): Result[com.amazonaws.services.elasticmapreduce.model.Step] = {
    val request = new DescribeStepRequest().withClusterId(clusterId.value).withStepId(stepId)

    client.describeStepAsync(request).asScala.attemptT.map(
      _.getStep
    ).leftMap(AWSError.describe(s"Error describing step $stepId on cluster ${clusterId.value}"))
  }
}

object ClusterManager {

  /**
   * Wraps the raw EMR id string so cluster ids are not mixed up with other strings.
   */
  final case class ClusterID(value: String) extends AnyVal

  /**
   * A left holds the AWSError, and a right holds the value once the future completes.
   */
  type Result[A] = EitherT[Future, AWSError, A]

  /**
   * Used by listActiveClusters and jobFlowId to find clusters that have not begun shutting down.
   */
  val activeStates = Set(ClusterState.STARTING, ClusterState.BOOTSTRAPPING, ClusterState.RUNNING, ClusterState.WAITING)
  val inactiveStates = Set(ClusterState.TERMINATING, ClusterState.TERMINATED, ClusterState.TERMINATED_WITH_ERRORS)

  val defaultMaxAge: Duration = 7.days

  /**
   * Builds the async EMR client from the given credentials; every other builder setting is left at
   * its default.
   */
  def apply(awsCredentialsProvider: AWSCredentialsProvider, appName: String)(implicit ec: ExecutionContext): ClusterManager = {
    val awsEmrClient = AmazonElasticMapReduceAsyncClient.asyncBuilder
      .withCredentials(awsCredentialsProvider)
      .build

    new ClusterManager(appName, awsEmrClient)
  }

  /**
   * Lifts a plain value into a successful Result.
   */
  def result[A](value: A)(implicit ec: ExecutionContext): Result[A] =
    EitherT.pure[Future, AWSError](value)

  /**
   * Builds a failed Result from a message through AWSError.fromString.
   */
  def errorResult[A](error: String)(implicit ec: ExecutionContext): Result[A] =
    EitherT.leftT[Future, A](AWSError.fromString(error))

  // True when the cluster carries a tag with the candidate's key and the same value
  private def tagExists(cluster: Cluster, candidateTag: Tag): Boolean =
    // Only the first tag with a matching key is checked; for example, if a cluster has
    // app-name=reports and the candidate is app-name=etl, the result is false.
    cluster.getTags.asScala.find(_.getKey == candidateTag.getKey).exists(_.getValue == candidateTag.getValue)
}
