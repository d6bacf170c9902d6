package com.gu.emr.syntax

import java.util.concurrent.{ExecutionException, Future => JavaFuture}
import scala.concurrent.{ExecutionContext, Future => ScalaFuture}

trait JavaFutureSyntax {

  implicit def javaFutureSyntax[A](future: JavaFuture[A]): JavaFutureOps[A] =
    new JavaFutureOps(future)
}

final class JavaFutureOps[A](val future: JavaFuture[A]) extends AnyVal {

  /**
   * Occupies a thread of ec, blocked on get(), until the Java future completes; a failure reaches
   * the Scala future as the Java future's own exception, not wrapped in an ExecutionException.
   */
  def asScala(implicit ec: ExecutionContext): ScalaFuture[A] =
    ScalaFuture(try future.get() catch { case e: ExecutionException => throw e.getCause })
}
