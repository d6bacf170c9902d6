/*
 * Builds Amazon EMR step definitions. A Step pairs a display name with a HadoopJarStepConfig and a
 * failure action, and stepConfig turns it into the SDK's StepConfig. The companion's factory
 * methods assemble argument lists for Hive scripts, java, aws s3 cp, s3-dist-cp and spark-submit,
 * then wrap them in Steps, mostly through a StepFactory built from a region-specific bucket.
 * DeployMode supplies spark-submit's lowercase deploy-mode values.
 */
package com.gu.emr.model

import com.amazonaws.services.elasticmapreduce.model.{ActionOnFailure, HadoopJarStepConfig, StepConfig}
import com.amazonaws.services.elasticmapreduce.util.StepFactory
import com.gu.emr.model.Step.SparkSubmit.DeployMode
import enumeratum.{Enum, EnumEntry}

case class Step(
  name: String,
  hadoopJarStepConfig: HadoopJarStepConfig,
  actionOnFailure: ActionOnFailure = ActionOnFailure.CONTINUE,
  commandRunnerJarPath: String = Step.DefaultJarPath
) {

  // allows user to override name if desired
  def withName(name: String): Step = copy(name = name)

  def stepConfig: StepConfig = {
    new StepConfig()
      .withName(name)
      .withActionOnFailure(actionOnFailure)
      .withHadoopJarStep(hadoopJarStepConfig)
  }

}

object Step {

  val DefaultJarPath: String = "command-runner.jar"
  /**
   * Bucket name for StepFactory, so "eu-west-1" gives "eu-west-1.elasticmapreduce".
   */
  private def scriptRunnerBucket(region: String): String = s"$region.elasticmapreduce"

  /**
   * Fails the whole cluster if this step fails, unlike the CONTINUE default.
   */
  val enableDebugging: Step = Step(
    "Enable debugging",
    new HadoopJarStepConfig()
      .withJar(DefaultJarPath)
      .withArgs("state-pusher-script"),
    ActionOnFailure.TERMINATE_JOB_FLOW
  )

  def hiveScript(name: String, s3Path: String, args: List[String], region: String): Step = {
    Step(name, new StepFactory(scriptRunnerBucket(region)).newRunHiveScriptStep(s3Path, args:_*))
  }

  // runs /usr/bin/java through the script runner
  def jar(
    className: String,
    javaArgs: List[String],
    jarArgs: List[String],
    region: String
  ): Step = {
    // JVM options in javaArgs come before the class name, then jarArgs.
    Step(
      s"""$className ${jarArgs.mkString(" ")}""",
      new StepFactory(scriptRunnerBucket(region)).newScriptRunnerStep(
        "/usr/bin/java",
        javaArgs ++ (className :: jarArgs) :_*
      )
    )
  }

  // uses aws s3 cp
  def s3Copy(sourcePath: String, destinationPath: String, region: String): Step = {
    // Runs through /usr/bin/aws as "aws --region <region> s3 cp <source> <destination>".
    val scriptArgs = List(
      "--region",
      region,
      "s3",
      "cp",
      sourcePath,
      destinationPath
    )
    Step(
      s"s3-cp: $sourcePath to $destinationPath",
      new StepFactory(scriptRunnerBucket(region)).newScriptRunnerStep(
        "/usr/bin/aws",
        scriptArgs:_*
      )
    )
  }

  // uses s3-dist-cp
  def s3CopyDist(source: String, destination: String): Step = {
    val scriptArgs = List(
      s"--src=$source",
      s"--dest=$destination"
    )
    // Uses a StepFactory without a region bucket, then swaps its jar for command-runner.jar, which
    // runs "s3-dist-cp --src=... --dest=..." from the arguments.
    Step(
      s"s3-dist-cp ${scriptArgs.mkString(" ")}",
      new StepFactory().newScriptRunnerStep(
        "s3-dist-cp",
        scriptArgs:_*
      ).withJar(Step.DefaultJarPath)
    )
  }

  def sparkSubmit(
    jarPath: String,
    className: String,
    deployMode: DeployMode,
    sparkSubmitArgs: List[String],
    jarArgs: List[String]
  ): Step = {
    import scala.collection.JavaConverters._
    // Option order matters: spark-submit options precede the jar path and everything after it goes
    // to the application, e.g. "spark-submit --deploy-mode cluster <opts> --class C app.jar a b".
    val arguments = List("spark-submit", "--deploy-mode", deployMode.entryName) ++ sparkSubmitArgs ++
      List("--class", className) ++
      List(jarPath) ++
      jarArgs
    Step(
      s"""$className ${jarArgs.mkString(" ")}""",
      new HadoopJarStepConfig()
        .withJar(DefaultJarPath)
        .withArgs(arguments.asJavaCollection)
    )
  }

  object SparkSubmit {

    sealed trait DeployMode extends EnumEntry

    object DeployMode extends Enum[DeployMode] {
      /**
       * Lowercase makes entryName "client" or "cluster", the exact text passed to --deploy-mode.
       */
      val values: scala.collection.immutable.IndexedSeq[DeployMode] = scala.collection.immutable.IndexedSeq(Client, Cluster)

      case object Client extends DeployMode with EnumEntry.Lowercase
      case object Cluster extends DeployMode with EnumEntry.Lowercase
    }

  }

}
