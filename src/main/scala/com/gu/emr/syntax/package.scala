/*
 * Objects for importing both implicit syntaxes together or each one alone.
 */
package com.gu.emr

package object syntax {

  object all extends InstanceTypeSyntax with JavaFutureSyntax

  object instance extends InstanceTypeSyntax

  object javaFuture extends JavaFutureSyntax
}
