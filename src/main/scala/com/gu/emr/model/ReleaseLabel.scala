/*
 * Defines a closed set of release labels whose string names, taken by enumeratum from the
 * backticked object names, can be listed and looked up by name.
 */
package com.gu.emr.model

import enumeratum._

sealed trait ReleaseLabel extends EnumEntry

object ReleaseLabel extends Enum[ReleaseLabel] {
  /**
   * This list is written by hand, so a new case object is only found by name lookups once it is
   * also added here.
   */
  val values: IndexedSeq[ReleaseLabel] = IndexedSeq(`emr-5.0.0`, `emr-5.2.0`, `emr-5.5.0`, `emr-5.11.0`, `emr-5.12.1`, `emr-5.13.0`, `emr-5.14.0`, `emr-5.15.0`, `emr-5.16.0`)

  case object `emr-5.0.0` extends ReleaseLabel
  case object `emr-5.2.0` extends ReleaseLabel
  case object `emr-5.5.0` extends ReleaseLabel
  case object `emr-5.11.0` extends ReleaseLabel
  case object `emr-5.12.1` extends ReleaseLabel
  case object `emr-5.13.0` extends ReleaseLabel
  case object `emr-5.14.0` extends ReleaseLabel
  case object `emr-5.15.0` extends ReleaseLabel
  case object `emr-5.16.0` extends ReleaseLabel
}
