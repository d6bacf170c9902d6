// Stand-in for SSM Parameter Store, which can't be reached here: an AWSSimpleSystemsManagement
// that answers getParameter from the parameters it is given.
package com.gu.emr.stubs

import com.amazonaws.services.simplesystemsmanagement.AbstractAWSSimpleSystemsManagement
import com.amazonaws.services.simplesystemsmanagement.model.{GetParameterRequest, GetParameterResult, Parameter, ParameterNotFoundException}

class InMemoryParameterStore(parameters: Map[String, String]) extends AbstractAWSSimpleSystemsManagement {
  override def getParameter(request: GetParameterRequest): GetParameterResult = {
    val value = parameters.getOrElse(request.getName, throw new ParameterNotFoundException(s"Parameter ${request.getName} not found."))
    new GetParameterResult().withParameter(new Parameter().withName(request.getName).withValue(value))
  }
}
