package it.dalritix.esselunga.auth.validation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A Validation role of the application, with the profiles through which the
 * user holds it.
 */
public class ValidationRole implements Serializable
{
  private String code;
  private String descr;
  private Set profiles = new HashSet();

  /**
   * Creates a role with no profiles.
   * @param code the role code
   * @param descr the role description
   */
  public ValidationRole(String code, String descr) {
    this.code = code;
    this.descr = descr;
  }

  /**
   * Associates a profile to the role.
   * @param profile a {@link ValidationProfile} of the user
   */
  public void addProfile(ValidationProfile profile) {
    profiles.add(profile);
  }

  public String getCode() {
    return code;
  }

  public String getDescr() {
    return descr;
  }

  /**
   * Returns the profiles through which the user holds the role.
   * @return a set of {@link ValidationProfile}
   */
  public Set getProfiles() {
    return profiles;
  }

  /**
   * Returns whether the user holds the role through several profiles.
   * @return true iff the role has more than one profile
   */
  public boolean containsMultipleProfiles() {
    return profiles.size() > 1;
  }
}
