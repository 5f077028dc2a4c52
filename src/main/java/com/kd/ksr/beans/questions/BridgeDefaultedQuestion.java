/*
 * Wraps a question entry with a bridged resource and a map of qualification parameters. The
 * resource supplies the default model name, qualification name and value attribute for the
 * question.
 */
package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;
import com.kd.ksr.bridges.beans.BridgedResource;

import java.util.Map;

public class BridgeDefaultedQuestion extends Question {
  private BridgedResource bridgedResource;
  private Map<String,String> qualificationParameters;
  
  public BridgeDefaultedQuestion(SimpleEntry entry, BridgedResource bridgedResource, Map<String,String> qualificationParameters) {
    super(entry);
    this.bridgedResource = bridgedResource;
    this.qualificationParameters = qualificationParameters;
  }
  
  public String getDefaultModelName() {
    return bridgedResource.getModelName();
  }
  
  public String getDefaultQualificationName() {
    return bridgedResource.getQualificationName();
  }
  
  /**
   * Returns the same map reference held since construction. It is not copied, so changes by either
   * side are visible to the other.
   */
  public Map<String,String> getDefaultQualificationParameters() {
    return qualificationParameters;
  }
  
  public String getDefaultValueAttribute() {
    return bridgedResource.getValueAttribute();
  }
}
