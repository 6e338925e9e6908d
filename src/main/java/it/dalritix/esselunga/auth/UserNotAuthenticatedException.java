package it.dalritix.esselunga.auth;

/**
 * Viene lanciata questa eccezione quando l'utente non si riesce ad
 * autenticare presso i servizi di autenticazione utilizzati dal 
 * componente.
 */
public class UserNotAuthenticatedException extends AuthException {

	/**
	 * Costrutture con messaggio preimpostato.
	 */
	public UserNotAuthenticatedException() {
	    // Thrown by AuthFilter when the request has no remote user. It is unchecked, so it
	    // propagates out of doFilter.
	    super("Utente non autenticato");
	}
}
