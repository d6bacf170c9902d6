package com.gu.emr.model.configuration

import cats.Monoid
import cats.instances.map._
import cats.instances.set._
import com.amazonaws.services.elasticmapreduce.model.Configuration
import com.gu.emr.model.configuration.Classification._
import com.gu.emr.util.ParameterStoreClient

import scala.collection.JavaConverters._

/* This model represents configuration settings of an EMR cluster.
 *
 * Settings are grouped by their classification; each classification becomes one
 * AWS Configuration whose properties are the settings' property names and values.
 */
case class ClusterConfiguration(config: Map[Classification, Set[Setting[_]]]) {

  /**
   * Emits one Configuration per classification. If two settings in a classification share a
   * property name, toMap keeps only one of them, and which one depends on the Set's iteration
   * order.
   */
  def asAWSConfigurations: List[Configuration] =
    config.map { case (classification, settings) =>
      new Configuration()
        .withClassification(classification.name)
        .withProperties(settings.map(setting => setting.propertyName -> setting.configValue).toMap.asJava)
    }.toList

  /*
   * Combines two separate ClusterConfiguration's into one. If the outer keys (representing "classifications") common
   * to given configs, the values are combined using set union.
   *
   * E.g.
   *   self    = ClusterConfiguration(Map("k1" -> Set("v1"),
   *                                             "k2" -> Set("v2")))
   *   others = ClusterConfiguration(Map("k1" -> Set("v1p"),
   *                                             "k3" -> Set("v3")))
   *   result =  ClusterConfiguration(Map("k1" -> Set("v1", "v1p"),
   *                                             "k2" -> Set("v2"),
   *                                             "k3" -> Set("v3")) )
   *
   *  @param others - configs to combine with the current one
   *  @return - combined cluster configs
   */
  def combineWith(others: ClusterConfiguration*): ClusterConfiguration = {
    // Putting this first does not affect the result, since values merge by set union.
    ClusterConfiguration.combine(this :: others.toList)
  }
}

object ClusterConfiguration {
  // NOTE: using combineAll inherently uses Map's combine, which uses the semigroup of the value (Set) to combine
  // values of duplicate keys.
  implicit def configMonoid: Monoid[ClusterConfiguration] = new Monoid[ClusterConfiguration] {

    // Identity for combine: combining with it leaves a configuration unchanged.
    override def empty: ClusterConfiguration = ClusterConfiguration.empty

    // Map's combine unions the Sets of shared classifications, so combining x with y or y with x
    // gives the same contents.
    override def combine(x: ClusterConfiguration, y: ClusterConfiguration): ClusterConfiguration =
      ClusterConfiguration(
        Monoid[Map[Classification, Set[Setting[_]]]].combine(x.config, y.config)
      )
  }

  def from(settings: Setting[_]*): ClusterConfiguration = {
    val config: Map[Classification, Set[Setting[_]]] = settings.foldLeft(Map.empty[Classification, Set[Setting[_]]]) { (current, setting) =>
      // Groups settings by classification. Equal settings collapse in the Set, and no settings
      // yields an empty map.
      val updated = current.getOrElse(setting.classification, Set.empty) + setting
      current + (setting.classification -> updated)
    }
    new ClusterConfiguration(config)
  }

  import cats.instances.list._
  import cats.syntax.foldable._

  def combine( configs: List[ClusterConfiguration] ): ClusterConfiguration = {
    // An empty list gives ClusterConfiguration.empty, the monoid identity.
    configs.combineAll
  }

  /**
   * Three Hive settings in one classification, which become a single Configuration with three
   * properties.
   */
  def withMetastoreCredentials(credentials: MetastoreCredentials): ClusterConfiguration = {
    ClusterConfiguration.from(
      Hive.connectionUrl(credentials.url),
      Hive.connectionUsername(credentials.username),
      Hive.connectionPassword(credentials.password)
    )
  }

  val empty: ClusterConfiguration = ClusterConfiguration(Map.empty)

  val maximizeResourceAllocation: ClusterConfiguration = ClusterConfiguration.from(
    Spark.maximizeResourceAllocation(true)
  )
  val disableVmemCheck: ClusterConfiguration = ClusterConfiguration.from(
    Yarn.enableVmemCheck(false)
  )

  /**
   * The settings span three classifications, so this yields three AWS Configurations.
   */
  val glue: ClusterConfiguration = ClusterConfiguration.from(
      SparkHiveSite.useGlue,
      PrestoConnectorHive.useGlue,
      Hive.useGlue
  )

  /**
    * Configure the Hive Metastore connection
    * Retrieves the database connection details from SSM Parameter Store
    *
    */
  def hiveWithParameterStoreCredentials(client: ParameterStoreClient): ClusterConfiguration = {
    withMetastoreCredentials(MetastoreCredentials.fromParameterStore(client))
  }

  def speculation(quantile: Double, multiplier: Int): ClusterConfiguration = ClusterConfiguration.from(
    SparkDefaults.speculation(true),
    SparkDefaults.speculationQuantile(quantile),
    SparkDefaults.speculationMultiplier(multiplier)
  )

  def yarnExecutorMemoryOverheadMB(v: Int): ClusterConfiguration = ClusterConfiguration.from(
    SparkDefaults.yarnExecutorMemoryOverheadMB(v)
  )

  val committerAlgorithmV2: ClusterConfiguration = ClusterConfiguration.from(
    SparkDefaults.fileOutputCommitterAlgorithmVersion(2)
  )

  /**
    * Various ORC optimisations for read intensive workloads
    */
  def orcIOSettings = ClusterConfiguration.from(
    SparkDefaults.ORC.filterPushdown(true),
    SparkDefaults.ORC.includeFileFooter(true),
    SparkDefaults.ORC.cacheStripeDetailsSize(10000L),
    SparkDefaults.ORC.metastorePartitionPruning(true)
  ).combineWith(committerAlgorithmV2)

}
