package it.dalritix.esselunga.auth.validation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A Validation profile (user group) with the parameters the user holds in it.
 */
public class ValidationProfile implements Serializable
{
  private String code;
  private String descr;
  private Map parameters = new HashMap();

  /**
   * Creates a profile with no parameters.
   * @param code the profile code
   * @param descr the profile description
   */
  public ValidationProfile(String code, String descr) {
    this.code = code;
    this.descr = descr;
  }

  /**
   * Sets a parameter of the profile.
   * @param name the parameter name
   * @param value the parameter value
   */
  public void addParameter(String name, String value) {
    parameters.put(name, value);
  }

  public String getCode() {
    return code;
  }

  public String getDescr() {
    return descr;
  }

  /**
   * Returns the parameters of the profile.
   * @return a map from parameter name to value
   */
  public Map getParameters() {
    return parameters;
  }
}
