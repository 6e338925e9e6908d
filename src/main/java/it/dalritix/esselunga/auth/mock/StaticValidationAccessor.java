package it.dalritix.esselunga.auth.mock;

import it.dalritix.esselunga.auth.validation.ValidationAccessor;
import it.dalritix.esselunga.auth.validation.ValidationData;
import it.dalritix.esselunga.auth.validation.ValidationPrincipal;

/**
 * Simula l'accesso al database di validation per l'applicazione.<br>
 * I dati di applicazione e di utente sono statici.<br>
 * <br>
 * <p><strong>Configurazione</strong><br>
 * &lt;validation-accessor class="mock.StaticValidationAccessor"&gt;<br>
 *  &lt;properties&gt;<br>
 *    &lt;set-property name="data" value="data"/&gt;<br>
 *    &lt;set-property name="principal" value="principal"/&gt;<br>
 *  &lt;/properties&gt;<br>
 * &lt;/validation-accessor&gt;<br>
 * <br>
 * <p><strong>Parametri</strong><br>
 * <ul>
 * <li>data: dati di validation di applicazione
 * <li>principal: dati di validation di utente
 * </ul>
 */
public class StaticValidationAccessor implements ValidationAccessor {

	/**
	 * Static, so all instances share the same data and principal. The last setter call wins, and
	 * both stay null until set.
	 */
	private static ValidationData data;
	private static ValidationPrincipal principal;

  
	/**
	 *  Setta i dati di validation di applicazione
	 */
	public void setData(ValidationData data) {
		this.data = data;
	}


	/**
	 *  Setta i dati di validation di utente
	 */
	public void setPrincipal(ValidationPrincipal principal) {
		this.principal = principal;
	}

  
	/**
	 * Both arguments are ignored: every user and application code gets the same object.
	 */
	public ValidationData getData(String username, String applicationCode) {
		// restituisce il set di dati statico
		return data;
	}


	public ValidationPrincipal getPrincipal(String username) {
		// restituisce il set di dati statico
		return principal;
	}

  
	/**
	 * Does nothing, so no access is recorded.
	 */
	public void logAccess(String username, String appCode, String role, String note) {}
}
