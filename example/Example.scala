/*
 * The command line is checked before any work: main validates the instance type name, run builds
 * the pricing, parameter-store and EMR clients and the cluster definitions, then chains the
 * ClusterManager calls in one for-comprehension over Result. printCluster reads each cluster's
 * steps, instance groups and bootstrap actions back and prints them. All output goes to stdout,
 * while errors go to stderr with a non-zero exit status.
 */
package com.gu.emr.example

import java.util.Date

import com.amazonaws.services.ec2.model.{InstanceType, SpotPrice}
import com.gu.emr.ClusterManager
import com.gu.emr.ClusterManager.{ClusterID, Result, activeStates}
import com.gu.emr.model._
import com.gu.emr.model.Step.SparkSubmit.DeployMode
import com.gu.emr.model.configuration.ClusterConfiguration
import com.gu.emr.stubs.{InMemoryEMR, InMemoryParameterStore, InMemorySpotPriceHistory}
import com.gu.emr.syntax.instance._
import com.gu.emr.util.{LatestAWSSpotPricing, ParameterStoreClient, SpotPricing}

import cats.instances.future._
import cats.instances.list._
import cats.syntax.traverse._

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Launches a cluster per name on the AWS stand-ins in stubs/, submits a Spark step to each,
 * prints this app's active clusters, terminates them and prints the active clusters again.
 * Arguments: an instance type name, then one or more cluster names.
 */
object Example {

  /**
   * Exit status 2 means the arguments are wrong, for example "Example m5.xlarge" with no cluster
   * name. Exit status 1 means the type name is unknown or a ClusterManager call gave a Left.
   */
  def main(args: Array[String]): Unit = args.toList match {
    case typeName :: names if names.nonEmpty =>
      InstanceSpec.stringToInstanceType(typeName) match {
        case Left(error) =>
          System.err.println(error)
          sys.exit(1)
        case Right(instanceType) =>
          // Blocks for at most one minute. A timeout makes Await.result throw TimeoutException
          // rather than produce a Left, so it skips the exit-1 branch.
          Await.result(run(instanceType, names).value, 1.minute) match {
            case Left(error) =>
              System.err.println(error.message)
              sys.exit(1)
            case Right(()) =>
          }
      }
    case _ =>
      System.err.println("usage: Example <instance type> <cluster name> [<cluster name> ...]")
      sys.exit(2)
  }

  private def run(instanceType: InstanceType, names: List[String]): Result[Unit] = {
    val now = new Date()
    // Only rows whose product description is "Linux/UNIX (Amazon VPC)" count. The bid is the
    // highest zone's latest price times 1.2, rounded down to three places: 0.0712 × 1.2 = 0.08544,
    // which gives 0.085.
    val prices = List("eu-west-1a" -> "0.0712", "eu-west-1b" -> "0.0688").map { case (zone, price) =>
      new SpotPrice().withInstanceType(instanceType).withProductDescription("Linux/UNIX (Amazon VPC)")
        .withAvailabilityZone(zone).withSpotPrice(price).withTimestamp(now)
    }
    // Must be implicit, because instanceType.spot(2) below takes its bid from the SpotPricing in
    // scope.
    implicit val pricing: SpotPricing = new LatestAWSSpotPricing(InMemorySpotPriceHistory(prices), 1.2)
    // These three keys are the ones hiveWithParameterStoreCredentials reads and copies into
    // hive-site as javax.jdo.option connection settings.
    val parameterStore = new ParameterStoreClient(new InMemoryParameterStore(Map(
      "metastore.ConnectionURL" -> "jdbc:mysql://metastore.example.internal:3306/hive",
      "metastore.ConnectionUserName" -> "hive",
      "metastore.ConnectionPassword" -> "example-password"
    )))
    // The app name is tagged onto every cluster this manager launches, which is how
    // describeClustersForCurrentApp later picks out these clusters.
    val manager = new ClusterManager("emr-example", new InMemoryEMR())

    val definitions = names.map { name =>
      ClusterDefinition(
        name = name,
        releaseLabel = ReleaseLabel.`emr-5.16.0`,
        autoTerminate = false,
        masterInstance = instanceType.onDemand(1),
        coreInstance = Some(instanceType.spot(2)),
        applications = Set(Application.Spark, Application.Hive),
        configuration = ClusterConfiguration.glue.combineWith(ClusterConfiguration.hiveWithParameterStoreCredentials(parameterStore)),
        bootstrapActions = Set(BootstrapAction("install packages", "s3://example-bucket/bootstrap/install.sh", List("--quiet")))
      )
    }
    val job = Step.sparkSubmit("s3://example-bucket/jobs/job.jar", "com.example.Job", DeployMode.Cluster, Nil, List("--date", "2026-12-14"))

    for {
      // Every cluster must be launched before submitting. submitSteps by definition looks for a
      // running cluster matching the definition and gives a Left "Cluster <name> not running" when
      // there is none.
      _ <- definitions.traverse(manager.launchCluster(_, RunConfiguration.default("s3://example-bucket/logs/")))
      _ <- definitions.traverse(manager.submitSteps(_, List(job)))
      clusters <- manager.describeClustersForCurrentApp(Some(activeStates))
      _ <- clusters.traverse(cluster => printCluster(manager, ClusterID(cluster.getId), cluster.getName))
      // One terminate call takes every listed ID.
      _ <- manager.terminate(clusters.map(c => ClusterID(c.getId)))
      active <- manager.listActiveClusters()
    } yield println(s"Active clusters after termination: ${active.size}")
  }

  private def printCluster(manager: ClusterManager, id: ClusterID, name: String): Result[Unit] =
    for {
      steps <- manager.listSteps(id)
      groups <- manager.listInstanceGroups(id)
      actions <- manager.listBootstrapActions(id)
    } yield {
      println(s"${id.value} $name")
      steps.foreach(s => println(s"  step ${s.getId} ${s.getName} ${s.getStatus.getState}: ${s.getConfig.getArgs.asScala.mkString(" ")}"))
      groups.foreach(g => println(s"  group ${g.getId} ${g.getInstanceGroupType} ${g.getMarket} ${g.getInstanceType} x${g.getRequestedInstanceCount}" +
        Option(g.getBidPrice).fold("")(bid => s" bid $bid")))
      actions.foreach(a => println(s"  bootstrap action ${a.name}: ${a.scriptPath} ${a.arguments.mkString(" ")}"))
    }
}
