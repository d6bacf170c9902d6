/*
 * These tests check how ClusterConfiguration values combine and how they turn into AWS
 * Configuration objects. properties flattens the result into classification → settings maps, so
 * the checks compare content and ignore order.
 */
package com.gu.emr.model.configuration

import com.gu.emr.model.configuration.Classification._
import com.gu.emr.stubs.InMemoryParameterStore
import com.gu.emr.util.ParameterStoreClient
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ClusterConfigurationTest {

  private def properties(configuration: ClusterConfiguration): Map[String, Map[String, String]] =
    // toMap keys by classification, so if two configurations shared one, the later would silently
    // replace the earlier.
    configuration.asAWSConfigurations.map(c => c.getClassification -> c.getProperties.asScala.toMap).toMap

  @Test def combineWithUnionsTheSettingsOfASharedClassification(): Unit = {
    // combineWith accepts several configurations at once; two of them here share spark-defaults.
    val combined = ClusterConfiguration.from(SparkDefaults.numExecutors(4))
      .combineWith(ClusterConfiguration.from(SparkDefaults.executorCores(2)), ClusterConfiguration.disableVmemCheck)

    assertEquals(Map(
      "spark-defaults" -> Map("spark.executor.instances" -> "4", "spark.executor.cores" -> "2"),
      "yarn-site" -> Map("yarn.nodemanager.vmem-check-enabled" -> "false")
    ), properties(combined))
    // Combining an empty list yields the empty configuration rather than failing.
    assertEquals(ClusterConfiguration.empty, ClusterConfiguration.combine(Nil))
  }

  @Test def presetsBecomeTheirAwsConfigurations(): Unit = {
    // Speculation, memory overhead and the ORC settings all land in one spark-defaults map. glue
    // alone writes three classifications.
    val presets = ClusterConfiguration.combine(List(
      ClusterConfiguration.maximizeResourceAllocation, ClusterConfiguration.glue, ClusterConfiguration.speculation(0.9, 3),
      ClusterConfiguration.yarnExecutorMemoryOverheadMB(512), ClusterConfiguration.orcIOSettings
    ))
    val glueFactory = "com.amazonaws.glue.catalog.metastore.AWSGlueDataCatalogHiveClientFactory"

    assertEquals(Map(
      "spark" -> Map("maximizeResourceAllocation" -> "true"),
      "spark-hive-site" -> Map("hive.metastore.client.factory.class" -> glueFactory),
      "hive-site" -> Map("hive.metastore.client.factory.class" -> glueFactory),
      "presto-connector-hive" -> Map("hive.metastore.glue.datacatalog.enabled" -> "true"),
      "spark-defaults" -> Map(
        "spark.speculation" -> "true", "spark.speculation.quantile" -> "0.9", "spark.speculation.multiplier" -> "3",
        "spark.yarn.executor.memoryOverhead" -> "512",
        "spark.sql.orc.filterPushdown" -> "true", "spark.sql.orc.splits.include.file.footer" -> "true",
        "spark.sql.orc.cache.stripe.details.size" -> "10000", "spark.sql.hive.metastorePartitionPruning" -> "true",
        "spark.hadoop.mapreduce.fileoutputcommitter.algorithm.version" -> "2")
    ), properties(presets))
  }

  @Test def argumentsGiveFlagAndValuePairsOnlyForSettingsWithAFlag(): Unit = {
    // executorMemoryGB(8) turns into "--executor-memory 8g". defaultParallelism has no flag, so it
    // gives no arguments.
    val arguments = Setting.arguments(Set(SparkDefaults.executorMemoryGB(8), SparkDefaults.defaultParallelism(100)))

    assertEquals(List("--executor-memory", "8g"), arguments)
  }

  @Test def hiveMetastoreCredentialsAreReadFromParameterStore(): Unit = {
    val client = new ParameterStoreClient(new InMemoryParameterStore(Map(
      "metastore.ConnectionURL" -> "jdbc:mysql://metastore:3306/hive",
      "metastore.ConnectionUserName" -> "hive",
      "metastore.ConnectionPassword" -> "secret"
    )))

    // Each parameter name is moved to its javax.jdo.option key under hive-site.
    assertEquals(Map("hive-site" -> Map(
      "javax.jdo.option.ConnectionURL" -> "jdbc:mysql://metastore:3306/hive",
      "javax.jdo.option.ConnectionUserName" -> "hive",
      "javax.jdo.option.ConnectionPassword" -> "secret"
    )), properties(ClusterConfiguration.hiveWithParameterStoreCredentials(client)))
  }
}
