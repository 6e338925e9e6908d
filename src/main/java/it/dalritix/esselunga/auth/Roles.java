/*
 * Holds a user's role codes and an optional map from role code to description. It answers
 * membership and emptiness checks, and when exactly one role is present it also returns that role
 * and its description.
 */
package it.dalritix.esselunga.auth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Roles implements Serializable {

	private Set roles;
	private Map rolesDescriptions;

	public Roles() {
		// rolesDescriptions stays null here until setRolesDescriptions assigns a map.
		this.roles = new HashSet();
	}

    public Roles(Set roles) {
            // Keeps the given set itself, not a copy, and starts with an empty description map.
            this.roles = roles;
            rolesDescriptions = new HashMap(); //mappa vuota
    }

    public Roles(Set roles, Map rolesDescriptions) {
            this.roles = roles;
            this.rolesDescriptions = rolesDescriptions; //mappa contenente le descrizioni
    }

	public Iterator iterator() {
		return roles.iterator();
	}

	public boolean contains(String roleName) {
		return roles.contains(roleName);
	}

	public boolean isEmpty() {
		return roles.isEmpty();
	}

	public boolean isMultiple() {
		if (roles.size() > 1)
			return true;
		else
			return false;
	}

	/**
	 * Example: {"CUS"} gives "CUS", while {} and {"CUS","PRO"} both give null, because a set has
	 * no order from which to pick one role.
	 */
	public String getSingleRole() {
		String retVal = null;
		if (!isMultiple() && !isEmpty())
			retVal = (String) roles.iterator().next(); //codice ruolo
		return retVal;			
	}

	public String getSingleRoleDescription() {
		String retVal = null;
		if (!isMultiple() && !isEmpty()) {
			String codRuo = (String) roles.iterator().next(); //codice ruolo
			// Null also when the single role has no entry in the description map.
			retVal = (String) rolesDescriptions.get(codRuo); //descrizione del ruolo
		}
		return retVal;			
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ROLES\n");
		sb.append(roles);
		return sb.toString();
	}

        /**
         * @return Map the rolesDescriptions
         */
        public Map getRolesDescriptions() {
            return rolesDescriptions;
        }

        /**
         * @param rolesDescriptions to set
         */
        public void setRolesDescriptions(Map rolesDescriptions) {
            this.rolesDescriptions = rolesDescriptions;
        }
}
