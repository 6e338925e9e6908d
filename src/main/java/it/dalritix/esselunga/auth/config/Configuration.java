package it.dalritix.esselunga.auth.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Il contenuto del <i>Deployment Descriptor Aggiuntivo</i> di
 * un'applicazione, letto dal {@link ConfigurationParser}.
 */
public class Configuration {

	String applicationCode;
	boolean j2eeMode;
	String menuJsp;
	boolean logEnabled;
	String logNote;
	Set declaredParameters = new HashSet();
	Set requiredParameters = new HashSet();
	/** Ruoli dichiarati, ciascuno con il Set dei parametri che richiede. */
	Map roles = new HashMap();
	List securityConstraints = new ArrayList();
	List dmzConstraints = new ArrayList();

	/**
	 * @return Il codice dell'applicazione nel database di Validation.
	 */
	public String getApplicationCode() {
		return applicationCode;
	}

	/**
	 * @return true se all'utente vanno concessi tutti i suoi ruoli.
	 */
	public boolean isJ2eeMode() {
		return j2eeMode;
	}

	/**
	 * @return La JSP che mostra la pagina di scelta del ruolo/profilo,
	 * <code>null</code> se non configurata.
	 */
	public String getMenuJsp() {
		return menuJsp;
	}

	/**
	 * @return true se gli accessi vanno registrati.
	 */
	public boolean isLogEnabled() {
		return logEnabled;
	}

	/**
	 * @return La nota da registrare con ogni accesso.
	 */
	public String getLogNote() {
		return logNote;
	}

	/**
	 * @return I nomi dei parametri dichiarati.
	 */
	public Set getDeclaredParameters() {
		return declaredParameters;
	}

	/**
	 * @return I nomi dei parametri richiesti per ogni ruolo.
	 */
	public Set getRequiredParameters() {
		return requiredParameters;
	}

	/**
	 * @param roleName Il nome di un ruolo dichiarato.
	 * @return I nomi dei parametri richiesti dal ruolo, vuoto se non ne
	 * richiede.
	 */
	public Set getRequiredParameters(String roleName) {
		return (Set) roles.get(roleName);
	}

	/**
	 * @return I nomi dei ruoli dichiarati.
	 */
	public Set getDeclaredRoles() {
		return roles.keySet();
	}

	/**
	 * @return La lista dei {@link it.dalritix.esselunga.auth.SecurityConstraint}.
	 */
	public List getSecurityConstraints() {
		return securityConstraints;
	}

	/**
	 * @return I pattern (<code>/x/*</code>) degli URL della DMZ.
	 */
	public List getDmzConstraints() {
		return dmzConstraints;
	}

	/**
	 * Ordina i vincoli di sicurezza secondo il loro ordinamento naturale,
	 * cos&igrave; che il primo che corrisponde a una richiesta sia il
	 * pi&ugrave; specifico.
	 */
	public void sortSecurityConstraints() {
		Collections.sort(securityConstraints);
	}
}
