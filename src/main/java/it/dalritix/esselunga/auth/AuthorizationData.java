/*
 * Pairs a user's Roles and Parameters into one serializable value that the filter keeps in the
 * HTTP session. The getters return the held objects themselves, so changes made through them, as
 * when undeclared parameters are removed, change this value.
 */
package it.dalritix.esselunga.auth;

import java.io.Serializable;

public class AuthorizationData implements Serializable {
	
	private Roles roles;
	private Parameters parameters;

	public AuthorizationData(Roles roles, Parameters parameters) {
		this.roles = roles;
		this.parameters = parameters;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public Roles getRoles() {
		return roles;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AUTH DATA\n");
		sb.append("roles: ").append(getRoles()).append("\n");
		sb.append("parameters: ").append(getParameters()).append("\n");
		return sb.toString();
	}

}
