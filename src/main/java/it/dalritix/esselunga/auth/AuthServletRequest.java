package it.dalritix.esselunga.auth;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Oggetto request del filtro di autorizzazione che implementa 
 * l'interfaccia java {@link HttpServletRequest}. L'oggetto request 
 * espone delle informazioni relative all'utente che ha fatto la richiesta. 
 * 
 */
public class AuthServletRequest extends HttpServletRequestWrapper {
	
	private HttpServletRequest request;
	private Principal principal;
	private Roles roles;
	private Parameters parameters;

	/**
	 * Costruisce e inizializza un oggetto request del filtro di 
	 * autorizzazione a partire dalla richiesta fatta al server.
	 * @param request La richiesta fatta al server.
	 * @param principal Informazioni sull'utente che ha fatto la richiesta.
	 * @param authData I dati di autorizzazione per l'utente.
	 */
	public AuthServletRequest(HttpServletRequest request, Principal principal, AuthorizationData authData) {
		super(request);
		// The subclass principal if retrieveUserPrincipal returned one, otherwise the container's.
		this.principal = principal;
		// Roles and parameters are the same objects stored in the session, shared by every request
		// of that session.
		roles = authData.getRoles();
		parameters = authData.getParameters();
	}

	/**
	 * Informazioni sull'utente che ha fatto la richiesta.
	 * Questo oggetto viene utilizzato da J2EE o dall'implementazione
	 * applicativa per determinare se un utente ha accesso a una risorsa 
         * protetta.
         *
	 * @return Il <code>Principal</code> dell'utente che ha fatto la richiesta.
	 */
	public Principal getUserPrincipal() {
		// Replaces the container's principal for everything downstream of the filter.
		return principal;
	}

	/**
	 * Valuta se per l'utente che ha richiesto una risorsa sia stato
	 * recuperato dal modulo di autorizzazione il ruolo specificato dal
         * parametro.
         * Un esempio di utilizzo e':
         * <br><kbd>request.isUserInRole("CUS")</kbd>
         *
	 * @param role Stringa che indica il ruolo 
	 * (es. "PRO", "CUS").
	 *
	 * @return true se l'utente ha il ruolo, false altrimenti 
	 */
	public boolean isUserInRole(String role) {
		// Answers only from the authorization data; container roles are not consulted.
		return roles.contains(role);
	}

	/**
	 * Recupera il valore di un parametro come una stringa, 
	 * o <code>null</code> se il parametro non esista. Esempi di
	 * parametri sono il numero di store dell'utente, 
	 * codice cno, etc.
	 *
	 * @param name Denominazione di un parametro.
	 * @return Un <code>String</code> che rappresenta il valore del parametro 
	 *         richiesto oppure null se il parametro non esiste.
	 */
	public String getUserParameter(String name) {
		// Null when the name was not received or was pruned as undeclared.
		return parameters.get(name);
	}

	/**
	 * Ritorna un'enumerazione di <code>String</code> objects contenente i 
	 * nomi dei parametri dell'oggetto request dei dati di autorizzazione
	 * dell'utente che ha fatto la richiesta.
	 * <br>
	 * Se quest'oggetto request non avesse parametri, il metodo ritorna 
	 * un'enumerazione vuota.
	 *
	 * @return Un'enumerazione di <code>String</code> objects, ciascuno 
	 *         contenente il nome di un parametro di authorization object 
	 *		   request.
	 */
	public Enumeration getUserParameterNames() {
		// The names are a snapshot taken at the call.
		return parameters.getNames();
	}

	/**
	 * Ritorna una copia della <code>Map</code> dei parametri di questo oggetto 
	 * request della richiesta dell'utente. I nomi dei parametri sono 
	 * le chiavi, mentre i parametri valori della mappa. I nomi dei
	 * parametri sono Stringhe, i valori dei parametri sono oggetti String.
	 *
	 * @return <code>Map</code> contenente i parametri di autorizzazione
	 * dell'utente.
	 */
	public Map getUserParameterMap() {
		// A new HashMap on each call; changes to it do not reach the session data.
		return parameters.getMap();
	}
	
	/**
	 * Recupera il ruolo assegnato all'utente che ha fatto la richiesta.
	 * 
	 * @return Il ruolo dell'utente se ne ha uno solo; <code>null</code>
	 * se l'utente non ha ruoli o ne ha pi&ugrave; di uno.
	 * @see #getRoleDescription()
	 */
	public String getRole(){		
		// Null unless the user holds exactly one role.
		return roles.getSingleRole();
	}

	/**
	 * Recupera la descrizione del ruolo attribuito all'utente nel momento
	 * della richiesta, ad esempio la stringa "Cliente" per il ruolo CUS.
	 * 
	 * @return La descrizione del ruolo dell'utente se ne ha uno solo;
	 * <code>null</code> se l'utente non ha ruoli, ne ha pi&ugrave; di uno
	 * o se la descrizione del ruolo non e' stata definita.
	 */
	public String getRoleDescription(){		
		// Also null when that role has no description entry.
		return roles.getSingleRoleDescription();
	}

}
