/*
 * Wraps a map from parameter name to String value for lookup, name listing, copying and bulk
 * removal.
 */
package it.dalritix.esselunga.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Parameters implements Serializable {

	private Map parameters;

	public Parameters() {
		this.parameters = new HashMap();
	}

	public Parameters(Map parameters) {
		// Keeps the given map itself, not a copy, so remove also changes the caller's map.
		this.parameters = parameters;
	}

	public String get(String parameterName) {
		// Null when the name is absent; the cast expects every stored value to be a String.
		return (String)parameters.get(parameterName);
	}

	public boolean contains(String parameterName) {
		return parameters.containsKey(parameterName);
	}

	public Enumeration getNames() {
		return new ParameterEnumeration(parameters);
	}

	public Map getMap() {
		// Returns a new HashMap, so callers can change the result without affecting these
		// parameters.
		return new HashMap(parameters);
	}

	public void remove(List discardedParams) {
		for (Iterator i = discardedParams.iterator(); i.hasNext(); ) {
			parameters.remove(i.next());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PARAMETER\n");
		sb.append(parameters);
		return sb.toString();
	}

	static class ParameterEnumeration implements Enumeration {

		List parameterNames;
		int index;

		ParameterEnumeration(Map parameters) {
			// Copies the key set into a list, so later removals from the map do not disturb an
			// enumeration already in use; order follows the map's iteration order.
			parameterNames = new ArrayList(parameters.keySet());
			index = 0;
		}

		public boolean hasMoreElements() {
			if (index < parameterNames.size())
				return true;
			else
				return false;
		}

		public Object nextElement() {
			return parameterNames.get(index++);
		}
	}

}
