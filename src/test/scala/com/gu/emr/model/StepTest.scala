/*
 * Each Step factory is reduced by jarAndArgs to its jar and argument list, which are then compared
 * in full. Script-runner steps depend on the region, while command-runner steps do not.
 */
package com.gu.emr.model

import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure
import com.gu.emr.model.Step.SparkSubmit.DeployMode
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class StepTest {

  /**
   * The bucket in this jar path is named after the region passed in, here eu-west-1.
   */
  private val scriptRunner = "s3://eu-west-1.elasticmapreduce/libs/script-runner/script-runner.jar"

  private def jarAndArgs(step: Step) = {
    val config = step.stepConfig.getHadoopJarStep
    (config.getJar, config.getArgs.asScala.toList)
  }

  @Test def scriptRunnerStepsUseTheRegionsBucket(): Unit = {
    // JVM options come between /usr/bin/java and the main class, and program arguments come last.
    assertEquals((scriptRunner, List("/usr/bin/java", "-Xmx1g", "com.example.Main", "in", "out")),
      jarAndArgs(Step.jar("com.example.Main", List("-Xmx1g"), List("in", "out"), "eu-west-1")))
    assertEquals((scriptRunner, List("/usr/bin/aws", "--region", "eu-west-1", "s3", "cp", "s3://a/x", "s3://b/x")),
      jarAndArgs(Step.s3Copy("s3://a/x", "s3://b/x", "eu-west-1")))
    assertEquals(scriptRunner, jarAndArgs(Step.hiveScript("hive", "s3://a/q.hql", Nil, "eu-west-1"))._1)
  }

  @Test def commandRunnerStepsBuildTheirConfig(): Unit = {
    val debugging = Step.enableDebugging.stepConfig
    assertEquals(ActionOnFailure.TERMINATE_JOB_FLOW.toString, debugging.getActionOnFailure)
    assertEquals(("command-runner.jar", List("state-pusher-script")), jarAndArgs(Step.enableDebugging))

    val distCp = Step.s3CopyDist("s3://a", "s3://b").withName("copy")
    assertEquals(("copy", ActionOnFailure.CONTINUE.toString), (distCp.stepConfig.getName, distCp.stepConfig.getActionOnFailure))
    assertEquals(("command-runner.jar", List("s3-dist-cp", "--src=s3://a", "--dest=s3://b")), jarAndArgs(distCp))
  }

  @Test def sparkSubmitPutsItsArgumentsInOrder(): Unit = {
    val step = Step.sparkSubmit("s3://a/job.jar", "com.example.Job", DeployMode.Client, List("--num-executors", "4"), List("2026-12-14"))

    // The step name is the main class followed by the application arguments, separated by spaces.
    assertEquals("com.example.Job 2026-12-14", step.name)
    // The order is fixed: deploy mode, extra submit options, --class, the jar, then the
    // application arguments.
    assertEquals(("command-runner.jar", List("spark-submit", "--deploy-mode", "client", "--num-executors", "4",
      "--class", "com.example.Job", "s3://a/job.jar", "2026-12-14")), jarAndArgs(step))
  }
}
