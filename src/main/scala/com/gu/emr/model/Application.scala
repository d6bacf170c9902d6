package com.gu.emr.model

import com.amazonaws.services.elasticmapreduce.model.{Application => AWSApplication}
import enumeratum._

/**
 * entryName defaults to the object name, which is the application name EMR expects.
 */
sealed trait Application extends EnumEntry {
  def asAWSApplication: AWSApplication = new AWSApplication().withName(entryName)
}

object Application extends Enum[Application] {
  val values: IndexedSeq[Application] = findValues

  case object Hadoop extends Application
  case object Hive extends Application
  case object Spark extends Application
  case object Presto extends Application
}
