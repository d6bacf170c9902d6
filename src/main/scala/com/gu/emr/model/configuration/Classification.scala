/*
 * Builds typed key-value settings, each bound to the configuration classification (section name
 * such as "hive-site" or "spark-defaults") that made it. Each case object supplies its section
 * name and factory methods that pass typed values to one of two protected setting overloads. The
 * only difference between the overloads is whether the setting also records an argument name such
 * as "--num-executors". Because the trait is sealed, every classification is one of the objects in
 * this file.
 */
package com.gu.emr.model.configuration

/**
  * Convenience classes for adding common configuration options, whilst allowing for custom configuration to be
  * explicitly defined.
  */
sealed trait Classification {
  val name: String

  /**
   * Classification.this ties the new setting to whichever object called it, so the setting carries
   * its section. argumentName is None, so no flag accompanies the property.
   */
  protected def setting[A](name: String, _value: A): Setting[A] =
    new Setting[A] {
      val classification = Classification.this
      val propertyName = name
      val argumentName = None
      val value = _value
    }

  /**
   * Same as the first overload but also records a flag name. For example, numExecutors(4) gives
   * property spark.executor.instances, argument "--num-executors" and value 4.
   */
  protected def setting[A](name: String, argument: String, _value: A): Setting[A] =
    new Setting[A] {
      val classification = Classification.this
      val propertyName = name
      val argumentName = Some(argument)
      val value = _value
    }
}

object Classification {

  // Causes the cluster to use the Glue data catalog implementation of Hive Metastore, rather than needing to run
  // a separate metastore.
  private val glueClass = "com.amazonaws.glue.catalog.metastore.AWSGlueDataCatalogHiveClientFactory"

  case object Hive extends Classification {
    override val name = "hive-site"

    def connectionUrl(url: String): Setting[String] =
      setting("javax.jdo.option.ConnectionURL", url)

    def connectionPassword(password: String): Setting[String] =
      setting("javax.jdo.option.ConnectionPassword", password)

    def connectionUsername(username: String): Setting[String] =
      setting("javax.jdo.option.ConnectionUserName", username)

    /**
     * Sets the metastore client factory property to the shared Glue class under the hive-site
     * section.
     */
    val useGlue: Setting[String] =
      setting("hive.metastore.client.factory.class", Classification.glueClass)
  }

  case object Spark extends Classification {
    override val name = "spark"

    def maximizeResourceAllocation(enabled: Boolean): Setting[Boolean] =
      setting("maximizeResourceAllocation", enabled)
  }

  case object SparkDefaults extends Classification {
    override val name = "spark-defaults"

    def defaultParallelism(parallelism: Int): Setting[Int] =
      setting("spark.default.parallelism", parallelism)

    /**
     * The whole number of gigabytes becomes a suffixed string, so 8 gives "8g" and the setting is
     * typed String, not Int.
     */
    def driverMemoryGB(memory: Int): Setting[String] =
      setting("spark.driver.memory", "--driver-memory", s"${memory}g")

    def dynamicAllocation(enabled: Boolean): Setting[Boolean] =
      setting("spark.dynamicAllocation.enabled", enabled)

    def numExecutors(numExecutors: Int): Setting[Int] =
      setting("spark.executor.instances", "--num-executors", numExecutors)

    def executorCores(cores: Int): Setting[Int] =
      setting("spark.executor.cores", "--executor-cores", cores)

    def executorMemoryGB(memory: Int): Setting[String] =
      setting("spark.executor.memory", "--executor-memory", s"${memory}g")

    /**
     * Unlike the memory settings, no unit suffix is added: 512 becomes "512".
     */
    def yarnExecutorMemoryOverheadMB(overhead: Int): Setting[String] =
      setting("spark.yarn.executor.memoryOverhead", s"$overhead")

    def speculation(enabled: Boolean): Setting[Boolean] =
      setting("spark.speculation", enabled)

    def speculationMultiplier(multiplier: Int): Setting[Int] =
      setting("spark.speculation.multiplier", multiplier)

    def speculationQuantile(quantile: Double): Setting[Double] =
      setting("spark.speculation.quantile", quantile)

    def fileOutputCommitterAlgorithmVersion(version: Int): Setting[Int] =
      setting("spark.hadoop.mapreduce.fileoutputcommitter.algorithm.version", version)

    /**
     * The methods call SparkDefaults.setting explicitly, so their settings belong to
     * spark-defaults rather than to this nested object.
     */
    object ORC {

      def filterPushdown(enabled: Boolean): Setting[Boolean] =
        SparkDefaults.setting("spark.sql.orc.filterPushdown", enabled)

      def includeFileFooter(include: Boolean): Setting[Boolean] =
        SparkDefaults.setting("spark.sql.orc.splits.include.file.footer", include)

      def cacheStripeDetailsSize(sizeInBytes: Long): Setting[Long] =
        SparkDefaults.setting("spark.sql.orc.cache.stripe.details.size", sizeInBytes)

      def metastorePartitionPruning(enabled: Boolean): Setting[Boolean] =
        SparkDefaults.setting("spark.sql.hive.metastorePartitionPruning", enabled)

    }
  }

  case object SparkHiveSite extends Classification {
    override val name = "spark-hive-site"

    /**
     * Same property and Glue class as Hive.useGlue, but recorded under spark-hive-site.
     */
    val useGlue: Setting[String] =
      setting("hive.metastore.client.factory.class", Classification.glueClass)
  }

  case object PrestoConnectorHive extends Classification {
    override val name = "presto-connector-hive"

    /**
     * Presto enables the Glue catalog with the string "true" instead of naming a factory class.
     */
    val useGlue: Setting[String] =
      setting("hive.metastore.glue.datacatalog.enabled", "true")
  }

  /**
   * Settings made here belong to the yarn-site section.
   */
  case object Yarn extends Classification {
    override val name = "yarn-site"

    // Turns the Yarn node manager's virtual memory check on or off
    def enableVmemCheck(enabled: Boolean): Setting[Boolean] =
      setting("yarn.nodemanager.vmem-check-enabled", enabled)
  }

}
