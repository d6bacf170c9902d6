/*
 * Each test runs ClusterManager against InMemoryEMR, starting clusters through launched and
 * unwrapping results with await or ok. Some tests capture the request the manager sends and check
 * it, while others read clusters, steps and instance groups back through the manager. Several
 * tests use pageSize = 1, so a list only comes out whole if every page marker is followed.
 * Failures are checked as Left values that carry both a message and the original SDK exception.
 */
package com.gu.emr

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.services.ec2.model.InstanceType
import com.amazonaws.services.elasticmapreduce.model.{InstanceGroupType, InvalidRequestException, RunJobFlowRequest}
import com.gu.emr.ClusterManager.{ClusterID, Result}
import com.gu.emr.model.ClusterDefinition.EC2SubnetID
import com.gu.emr.model.InstanceSpec.SecurityGroup
import com.gu.emr.model.configuration.ClusterConfiguration
import com.gu.emr.model.{AWSError, Application, BootstrapAction, ClusterDefinition, EBSConfig, ReleaseLabel, RunConfiguration, Step => EmrStep}
import com.gu.emr.stubs.InMemoryEMR
import com.gu.emr.syntax.instance._
import com.gu.emr.util.{LatestAWSSpotPricing, SpotPricing}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class ClusterManagerTest {

  private implicit val pricing: SpotPricing = _ => 0.25
  private val runConfig = RunConfiguration.default("s3://logs/emr/")
  private val bootstrap = BootstrapAction("install", "s3://bucket/install.sh", List("--quiet"))

  private def definition(name: String) = ClusterDefinition(
    name = name,
    releaseLabel = ReleaseLabel.`emr-5.16.0`,
    autoTerminate = false,
    masterInstance = InstanceType.M5Xlarge.onDemand(1, Some(EBSConfig.default)).withAdditionalSecurityGroups(Set(SecurityGroup("sg-master"))),
    coreInstance = Some(InstanceType.M5Xlarge.spot(2).withAdditionalSecurityGroups(Set(SecurityGroup("sg-core")))),
    ec2SubnetId = Some(EC2SubnetID("subnet-1")),
    applications = Set(Application.Spark, Application.Hive),
    configuration = ClusterConfiguration.disableVmemCheck,
    bootstrapActions = Set(bootstrap),
    tags = Map("team" -> "data")
  )

  private def await[A](result: Result[A]): Either[AWSError, A] = Await.result(result.value, 10.seconds)

  /**
   * A Left becomes an AssertionError with the AWS error as its cause, so a failing call fails the
   * test with the SDK exception attached.
   */
  private def ok[A](result: Result[A]): A = await(result).fold(e => throw new AssertionError(e.message, e.error), identity)

  /**
   * Launches happen one after another in the order of names, each awaited by ok, so the returned
   * IDs line up with the names by position.
   */
  private def launched(emr: InMemoryEMR, names: String*): (ClusterManager, List[ClusterID]) = {
    val manager = new ClusterManager("test-app", emr)
    (manager, names.toList.map(name => ok(manager.launchCluster(definition(name), runConfig))))
  }

  @Test def launchClusterSendsTheWholeDefinition(): Unit = {
    var sent: RunJobFlowRequest = null
    val emr = new InMemoryEMR() {
      override def runJobFlowAsync(request: RunJobFlowRequest) = { sent = request; super.runJobFlowAsync(request) }
    }
    val (manager, List(id)) = launched(emr, "etl")

    assertEquals("etl", sent.getName)
    assertEquals("emr-5.16.0", sent.getReleaseLabel)
    // RunConfiguration.default fills in the two roles and the security configuration; only the log
    // URI comes from its argument.
    assertEquals(List("EMR_EC2_DefaultRole", "EMR_DefaultRole", "EMRSecurityConfigAtRestEncryption", "s3://logs/emr/"),
      List(sent.getJobFlowRole, sent.getServiceRole, sent.getSecurityConfiguration, sent.getLogUri))
    assertTrue(sent.getVisibleToAllUsers)
    val instances = sent.getInstances
    // The master group is on-demand and so has a null bid. The counts come from onDemand(1) and
    // spot(2).
    assertEquals(List(("MASTER", "ON_DEMAND", 1, null), ("CORE", "SPOT", 2, "0.25")),
      instances.getInstanceGroups.asScala.toList.map(g => (g.getInstanceRole, g.getMarket, g.getInstanceCount.intValue, g.getBidPrice)))
    assertEquals("subnet-1", instances.getEc2SubnetId)
    assertEquals(List("sg-master"), instances.getAdditionalMasterSecurityGroups.asScala.toList)
    assertEquals(List("sg-core"), instances.getAdditionalSlaveSecurityGroups.asScala.toList)
    // autoTerminate = false becomes KeepJobFlowAliveWhenNoSteps = true.
    assertTrue(instances.getKeepJobFlowAliveWhenNoSteps)
    assertEquals(Set("Spark", "Hive"), sent.getApplications.asScala.map(_.getName).toSet)
    assertEquals(List("yarn-site"), sent.getConfigurations.asScala.map(_.getClassification).toList)
    assertEquals(List(bootstrap.asBootstrapActionConfig), sent.getBootstrapActions.asScala.toList)
    // The user's tags are sent together with the definition's id tag and an "app-name" tag holding
    // the manager's app name.
    assertEquals(Set("team" -> "data", ClusterDefinition.idTagKey -> definition("etl").idTag.getValue, "app-name" -> "test-app"),
      sent.getTags.asScala.map(t => t.getKey -> t.getValue).toSet)
    assertEquals("etl", ok(manager.describeCluster(id)).getName)
  }

  @Test def listingFollowsEveryPageAndSendsStatesAndMaxAge(): Unit = {
    // With one item per page, all three clusters appear only if the listing follows two markers.
    val (manager, List(first, second, third)) = launched(new InMemoryEMR(pageSize = 1), "a", "b", "c")
    ok(manager.terminate(first))

    assertEquals(List("a", "b", "c"), ok(manager.listClusters()).map(_.getName))
    assertEquals(List("b", "c"), ok(manager.listActiveClusters()).map(_.getName))
    assertEquals(List("a"), ok(manager.listClusters(Some(ClusterManager.inactiveStates))).map(_.getName))
    // The sleep makes each creation time strictly earlier than "now". InMemoryEMR keeps a cluster
    // unless it was created before createdAfter, so with maxAge of 0 seconds a cluster created in
    // the same millisecond would still be listed.
    Thread.sleep(5)
    assertEquals(Nil, ok(manager.listClusters(maxAge = Some(0.seconds))))
    assertEquals(3, ok(manager.listClusters(maxAge = None)).size)
    ok(manager.terminate(Seq(second, third)))
    assertEquals(Nil, ok(manager.listActiveClusters()))
  }

  @Test def describeClustersForCurrentAppKeepsOnlyThisAppsClusters(): Unit = {
    val emr = new InMemoryEMR()
    val (manager, List(ours)) = launched(emr, "ours")
    ok(new ClusterManager("other-app", emr).launchCluster(definition("theirs"), runConfig))

    assertEquals(List("ours", "theirs"), ok(manager.describeClusters()).map(_.getName))
    // IDs are compared because describeClusters returns both apps' clusters, and only the app-name
    // tag separates them.
    assertEquals(List(ours.value), ok(manager.describeClustersForCurrentApp()).map(_.getId))
  }

  @Test def stepsAreSubmittedByIdOrDefinitionAndFollowed(): Unit = {
    val (manager, List(id, other)) = launched(new InMemoryEMR(pageSize = 1), "etl", "reports")
    val steps = List(EmrStep.enableDebugging, EmrStep.s3CopyDist("s3://a", "s3://b"))
    val byId = ok(manager.submitSteps(id, steps)).getStepIds.asScala.toList
    // definition("etl") has the same contents, and so the same id tag, as the launched cluster, so
    // these steps land on id and not on other.
    val byDefinition = ok(manager.submitSteps(definition("etl"), List(EmrStep.enableDebugging))).getStepIds.asScala.toList

    assertEquals(byId ++ byDefinition, ok(manager.listSteps(id)).map(_.getId))
    assertEquals("Enable debugging", ok(manager.describeStep(id, byDefinition.head)).getName)
    // id holds 2 + 1 = 3 steps. other is still listed, with 0 steps, because it is active.
    assertEquals(Map(id -> 3, other -> 0), ok(manager.listStepsForActiveClusters()).map { case (k, v) => k -> v.size })

    val cancelled = ok(manager.cancelSteps(id, byId)).getCancelStepsInfoList.asScala.map(_.getStatus)
    assertEquals(List("SUBMITTED", "SUBMITTED"), cancelled.toList)
    assertEquals("CANCELLED", ok(manager.describeStep(id, byId.head)).getStatus.getState)
  }

  @Test def submitStepsByDefinitionGivesALeftWhenNoClusterHasTheName(): Unit = {
    val (manager, List(id)) = launched(new InMemoryEMR(), "etl")
    ok(manager.terminate(id))

    // The only matching cluster has been terminated, so the call gives a Left. listSteps still
    // answers for a terminated cluster and shows that nothing was added.
    assertEquals(Left("Cluster etl not running"), await(manager.submitSteps(definition("etl"), List(EmrStep.enableDebugging))).left.map(_.message))
    assertEquals(Nil, ok(manager.listSteps(id)))
  }

  @Test def bootstrapActionsInstanceGroupsAndInstancesAreReadBack(): Unit = {
    val (manager, List(id)) = launched(new InMemoryEMR(pageSize = 1), "etl")

    assertEquals(List(bootstrap), ok(manager.listBootstrapActions(id)))
    assertEquals(List("MASTER", "CORE"), ok(manager.listInstanceGroups(id)).map(_.getInstanceGroupType))
    // The pattern throws MatchError unless the CORE filter leaves exactly one group.
    val List(core) = ok(manager.listInstanceGroups(id, Some(InstanceGroupType.CORE)))
    assertEquals("CORE", core.getInstanceGroupType)
    // spot(2) gives the core group two instances, one per page here, and both carry the core
    // group's id.
    assertEquals(List(core.getId, core.getId), ok(manager.listInstancesInGroup(id, core)).map(_.getInstanceGroupId))
  }

  @Test def aFailedCallIsALeftNamingTheOperationAndCarryingTheSdkError(): Unit = {
    val manager = new ClusterManager("test-app", new InMemoryEMR())
    val Left(error) = await(manager.describeCluster(ClusterID("j-missing")))

    // The manager's own prefix comes first, followed by the SDK exception's message.
    assertTrue(error.message, error.message.startsWith("Unable to find cluster j-missing: Cluster id 'j-missing' is not valid."))
    assertTrue(error.error.isInstanceOf[InvalidRequestException])
    assertTrue(await(manager.terminate(ClusterID("j-missing"))).left.exists(_.message.startsWith("Unable to terminate clusters j-missing")))
    assertEquals(Right(3), await(ClusterManager.result(3)))
    // errorResult wraps the text in an exception whose getMessage is that text.
    assertEquals(Left("no cluster"), await(ClusterManager.errorResult[Int]("no cluster")).left.map(_.error.getMessage))
  }

  @Test def factoriesBuildTheRealAwsClients(): Unit = {
    // The region comes from a system property so the client builders can resolve it without other
    // configuration. Only construction is checked; no request is sent.
    System.setProperty("aws.region", "eu-west-1")
    val credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret"))
    assertNotNull(ClusterManager(credentials, "test-app"))
    assertNotNull(LatestAWSSpotPricing(credentials, 1.1))
  }
}
