package com.gu.emr.model.configuration

/**** Spark / Hive Configuration ****/

/***
  * Settings are the way spark/hive/hadoop can be configured in EMR.
  *
  * You can optionally define both a property in an "adhoc configuration"
  * and an argument to spark-submit
  *
  * @tparam A - The (scala) type of the value of the adhoc configuration in code
  */
trait Setting[+A] {

  val classification: Classification

  val propertyName: String

  val argumentName: Option[String]

  val value: A

  def configValue: String = value.toString
  def argumentValue: String = value.toString
}

object Setting {

  /**
   * Settings without an argumentName add nothing. Others add the flag and then its value, so
   * Some("--x") with value 4 gives List("--x", "4"). The order follows Set iteration.
   */
  def arguments(settings: Set[Setting[_]]): List[String] =
    (List[String]() /: settings) {
      case (args, setting) =>
        setting.argumentName.fold(args) { argument => args ++ List(argument, setting.argumentValue) }
    }
}
