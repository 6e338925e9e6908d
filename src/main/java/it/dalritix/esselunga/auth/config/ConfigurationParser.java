/*
 * Reads the additional deployment descriptor from an XML stream and fills a new Configuration by
 * writing its package-visible fields directly. Call parse() before getConfiguration(): until
 * parse() completes, getConfiguration() returns null. Any failure to build or read the DOM becomes
 * an AuthException that keeps the original error as its cause. Each element is found with
 * getElementsByTagName, which walks every descendant in document order, so elements are matched at
 * any depth. Security constraints are stored in document order, and parse() does not sort them.
 */
package it.dalritix.esselunga.auth.config;

import it.dalritix.esselunga.auth.AuthException;
import it.dalritix.esselunga.auth.SecurityConstraint;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Legge il <i>Deployment Descriptor Aggiuntivo</i>. Il formato &egrave;
 * descritto nel README:
 * <pre>
 * &lt;auth-config application-code="APP" j2ee-mode="false" menu-jsp="/menu.jsp"&gt;
 *   &lt;access-log enabled="true" note="nota"/&gt;
 *   &lt;parameter name="STORE" required="true"/&gt;
 *   &lt;role name="ADM"&gt;&lt;required-parameter name="CNO"/&gt;&lt;/role&gt;
 *   &lt;security-constraint url-pattern="/admin/*" http-method="GET"&gt;
 *     &lt;allowed-role name="ADM"/&gt;
 *   &lt;/security-constraint&gt;
 *   &lt;dmz url-pattern="/pub/*"/&gt;
 * &lt;/auth-config&gt;
 * </pre>
 */
public class ConfigurationParser {

	private InputStream is;
	private Configuration configuration;

	/**
	 * @param is Il contenuto del descrittore.
	 */
	public ConfigurationParser(InputStream is) {
		this.is = is;
	}

	/**
	 * Legge il descrittore.
	 * @throws AuthException se il descrittore non pu&ograve; essere letto.
	 */
	public void parse() {
		Element root;
		try {
			// The factory runs with its default settings. Parser setup errors, malformed XML and
			// I/O errors all land in the single catch below.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		}
		catch (Exception e) {
			// The tests rely on this message prefix to tell a bad descriptor apart from a bad
			// accessor class.
			throw new AuthException("Errore nella lettura del descrittore di autorizzazione", e);
		}
		Configuration c = new Configuration();
		// attribute() yields null when the attribute is absent, so getApplicationCode() and
		// getMenuJsp() can tell an absent attribute apart from a present one.
		c.applicationCode = attribute(root, "application-code");
		// Only the exact text "true" turns the flag on; "TRUE", "yes" or a missing attribute all
		// leave it false.
		c.j2eeMode = "true".equals(root.getAttribute("j2ee-mode"));
		c.menuJsp = attribute(root, "menu-jsp");
		NodeList nodes = root.getElementsByTagName("access-log");
		// Only the first access-log element counts. When there is none, logging stays off and the
		// note stays null.
		if (nodes.getLength() > 0) {
			Element log = (Element) nodes.item(0);
			c.logEnabled = "true".equals(log.getAttribute("enabled"));
			c.logNote = attribute(log, "note");
		}
		nodes = root.getElementsByTagName("parameter");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element parameter = (Element) nodes.item(i);
			c.declaredParameters.add(parameter.getAttribute("name"));
			// Every required name is also added to the declared set, so the required set is always
			// a subset of the declared one. The sets also collapse repeated declarations.
			if ("true".equals(parameter.getAttribute("required")))
				c.requiredParameters.add(parameter.getAttribute("name"));
		}
		// Matching is by exact tag name, so the required-parameter children of a role are never
		// picked up by the "parameter" loop above.
		nodes = root.getElementsByTagName("role");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element role = (Element) nodes.item(i);
			// A role with no required-parameter children gets an empty set, not null. If a role
			// name is repeated, HashMap.put keeps only the last definition.
			c.roles.put(role.getAttribute("name"), names(role, "required-parameter"));
		}
		nodes = root.getElementsByTagName("security-constraint");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element constraint = (Element) nodes.item(i);
			SecurityConstraint sc = new SecurityConstraint(constraint.getAttribute("url-pattern"));
			// The method is left null when the attribute is absent; the sorted list in the tests
			// shows such constraints as "null".
			sc.setHttpMethod(attribute(constraint, "http-method"));
			sc.getAllowedRoles().addAll(names(constraint, "allowed-role"));
			c.securityConstraints.add(sc);
		}
		nodes = root.getElementsByTagName("dmz");
		for (int i = 0; i < nodes.getLength(); i++)
			c.dmzConstraints.add(((Element) nodes.item(i)).getAttribute("url-pattern"));
		// The result is published only after every section has been read, so a parse that throws
		// at the top leaves any earlier configuration in place.
		configuration = c;
	}

	/**
	 * @return La configurazione letta da {@link #parse()}.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Collects the name attribute of every descendant element with the given tag into a fresh set,
	 * so repeated names appear once.
	 */
	private static Set names(Element parent, String tagName) {
		Set names = new HashSet();
		NodeList nodes = parent.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++)
			names.add(((Element) nodes.item(i)).getAttribute("name"));
		return names;
	}
}
