/*
 * Pairs a readable failure message with the Throwable behind it.
 */
package com.gu.emr.model

case class AWSError(message: String, error: Throwable)

object AWSError {
  /**
   * Curried, so describe(desc) can be passed wherever a Throwable-to-AWSError function is
   * expected.
   */
  def describe(description: String)(err: Throwable): AWSError =
    AWSError(s"$description: ${err.getMessage}", err)

  def fromString(description: String): AWSError =
    AWSError(
      description,
      new Throwable(description)
    )
}
