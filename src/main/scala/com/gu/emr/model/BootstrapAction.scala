/*
 * Converts a bootstrap script's name, path and arguments into the EMR SDK's BootstrapActionConfig,
 * and builds one back from an SDK Command.
 */
package com.gu.emr.model

import com.amazonaws.services.elasticmapreduce.model.{BootstrapActionConfig, Command, ScriptBootstrapActionConfig}

import scala.collection.JavaConverters._

case class BootstrapAction(name: String, scriptPath: String, arguments: List[String] = List.empty) {
  def asBootstrapActionConfig: BootstrapActionConfig = {
    val scriptConfig =
      new ScriptBootstrapActionConfig()
        .withPath(scriptPath)
        .withArgs(arguments.asJava)

    new BootstrapActionConfig()
      .withName(name)
      .withScriptBootstrapAction(scriptConfig)
  }
}

object BootstrapAction {
  def fromCommand(command: Command): BootstrapAction =
    // Copies the Java argument list into an immutable Scala list.
    BootstrapAction(command.getName, command.getScriptPath, command.getArgs.asScala.toList)
}
