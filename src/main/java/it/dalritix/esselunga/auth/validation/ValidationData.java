package it.dalritix.esselunga.auth.validation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Container for Validation roles and associated profiles.
 *
 */
public class ValidationData implements Serializable
{
  /**
   * Instances are put in the HTTP session by the filter, hence Serializable. The roles and
   * profiles they hold must serialize too. flattenedProfiles and multipleProfiles are derived only
   * in setRoles, so changing the roles set afterwards leaves them stale.
   */
  private Set roles;
  private boolean multipleProfiles = false;
  private Set flattenedProfiles = null;
  private Map rolesDescription= null;

  /**
   * Retrieves a set of {@link ValidationRole} of a given
   * user.
   * @return a set of ValidationRole of the user
   */
  public Set getRoles() {
    return roles;
  }

  /**
   * Sets role data associated to the accessing user.
   * @param roles the retrieved user data
   */
  public void setRoles(Set roles) {
    this.roles = roles;

    //flattening profiles
    flattenedProfiles = new HashSet();
    multipleProfiles = false;
    Iterator i = roles.iterator();
    while(i.hasNext()) {
      ValidationRole role = (ValidationRole)i.next();
      flattenedProfiles.addAll(role.getProfiles());
      if(role.containsMultipleProfiles())
        multipleProfiles = true;
    }
    // This overload replaces any previously set descriptions with an empty map.
    rolesDescription = new HashMap();
  }

  /**
   * Sets role data and descriptions associated to the accessing user.
   * This method allows adding description for available roles.
   * @param roles the retrieved user data
   * @param rolesDescription A map containing descriptions for application roles
   *                        (the map key is the role-code)
   */
  public void setRoles(Set roles,Map rolesDescription) {
    this.roles = roles;

    //flattening profiles
    flattenedProfiles = new HashSet();
    multipleProfiles = false;
    Iterator i = roles.iterator();
    while(i.hasNext()) {
      ValidationRole role = (ValidationRole)i.next();
      flattenedProfiles.addAll(role.getProfiles());
      if(role.containsMultipleProfiles())
        multipleProfiles = true;
    }
    // The given map is stored as is, not copied.
    this.rolesDescription = rolesDescription;
  }

  /**
   * Returns whether current user is associated to multiple roles.
   * @return true iff current user is associated to multiple roles
   */
  public boolean containsMultipleRoles() {
    // True only for two or more roles. Zero or one role gives false.
    if(roles.size()>1) return true;
    else return false;
  }

  /**
   * Returns whether at least one role of the current user has multiple
   * profiles.
   * Even if the user has only one role, but the role has multiple profiles this
   * method returns TRUE:
   * it is meant to be used when handling
   * role/profile retrieval, not when performing bounces for role/profile
   * selection.
   * @return true iff at least one of the roles of the current user
   * holds multiple profiles
   */
  public boolean containsMultipleProfiles() {
    return multipleProfiles;
  }

  /**
   * Returns a singleSet containing ALL profiles associated to users roles
   * (flattened profiles).
   * Used to avoid presenting duplicate profiles during selection bouncing.
   * @return a set containing all user profiles associated to ALL user roles
   */
  public Set getFlattenedProfiles() {
    return flattenedProfiles;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("VALIDATION DATA\n");
    sb.append("contains multiple roles: ").append(containsMultipleRoles()).append("\n");
    sb.append("roles: ").append(getRoles()).append("\n");
    sb.append("contains multiple profiles: ").append(containsMultipleProfiles()).append("\n");
    sb.append("flattened profiles: ").append(getFlattenedProfiles()).append("\n");
    return sb.toString();
  }

  /**
   * Returns a map containing the descriptions of the application roles.
   * @return  A map containing descriptions of the roles
   * available in the application. The key is the code of the role.
   */
  public Map getRolesDescription() {
    return rolesDescription;
  }

  /**
   * Sets a map containing the descriptions of the application roles.
   * @param rolesDescription A map containing descriptions for application roles
   *                        (the map key is the role-code)
   */
  public void setRolesDescription(Map rolesDescription) {
    this.rolesDescription = rolesDescription;
  }
}
