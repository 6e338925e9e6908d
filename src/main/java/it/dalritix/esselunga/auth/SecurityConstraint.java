/*
 * Describes one protected URL pattern, an optional HTTP method and the role names allowed to reach
 * it. The filter walks constraints in list order, and the first one whose pattern and method match
 * decides. compareTo sets that order: a pattern comes before its own wildcard form, and otherwise
 * patterns sort in reverse string order.
 */
package it.dalritix.esselunga.auth;

import java.util.HashSet;
import java.util.Set;

public class SecurityConstraint implements Comparable {

	private String urlPattern;
        /**
         * Only stored and returned; no other member of this class reads it.
         */
        private String dmzUrlPattern;
	private String httpMethod;
	/**
	 * Empty until addAllowedRole is called; in the filter, the name "*" admits any user who has at
	 * least one role.
	 */
	private Set allowedRoles;

    public SecurityConstraint(String urlPattern) {
            this.urlPattern = urlPattern;
            // A null method lets the filter match this constraint for any HTTP method.
            httpMethod = null;
            allowedRoles = new HashSet();
    }



    public SecurityConstraint(String urlPattern,String dmzUrlPattern) {
            this.dmzUrlPattern = dmzUrlPattern;
            this.urlPattern = urlPattern;
            httpMethod = null;
            allowedRoles = new HashSet();
    }



	public String getUrlPattern() {
		return urlPattern;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public Set getAllowedRoles() {
		return allowedRoles;
	}

	public void addAllowedRole(String roleName) {
		allowedRoles.add(roleName);
	}

	public int compareTo(Object o) {
		SecurityConstraint otherSecurityConstraint = (SecurityConstraint) o;
		String thisUrlPattern = urlPattern;
		String otherUrlPattern = otherSecurityConstraint.urlPattern;
		
		if (otherUrlPattern.endsWith("*")) {
			String otherUrlPrefix = otherUrlPattern.substring(0, otherUrlPattern.length() - 1);
			if (otherUrlPrefix.equals(thisUrlPattern))
				return -1;
		}
		if (thisUrlPattern.endsWith("*")
				&& thisUrlPattern.substring(0, thisUrlPattern.length() - 1).equals(otherUrlPattern))
			return 1;
		return otherUrlPattern.compareTo(thisUrlPattern);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SECURITY CONSTRAINT\n");
		sb.append("url pattern: ").append(getUrlPattern()).append("\n");
		sb.append("http method: ").append(getHttpMethod()).append("\n");
		sb.append("allowed roles: ").append(getAllowedRoles()).append("\n");
		return sb.toString();
	}

    /**
     * @return the dmzUrlPattern
     */
    public String getDmzUrlPattern() {
        return dmzUrlPattern;
    }

    /**
     * @param dmzUrlPattern the dmzUrlPattern to set
     */
    public void setDmzUrlPattern(String dmzUrlPattern) {
        this.dmzUrlPattern = dmzUrlPattern;
    }

}
