/*
 * Abstracts reading a pagination marker from a result and attaching it to the next request,
 * letting generic paging code follow any listing.
 */
package com.gu.emr.util

trait Marking[Request, Result] {
  def getMarker(result: Result): String
  def withMarker(request: Request, marker: String): Request
}

object Marking {

  def instance[Request, Result](
    get: Result => String,
    set: Request => String => Request
  ): Marking[Request, Result] =
    new Marking[Request, Result] {
      def getMarker(result: Result): String = get(result)
      def withMarker(request: Request, marker: String): Request = set(request)(marker)
    }
}
