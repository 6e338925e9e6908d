package it.dalritix.esselunga.auth;

/**
 * Eccezione lanciata dal modulo del componente di autorizzazione se il 
 * <i>Deployment Descriptor Aggiuntivo</i> non sia compatibile con i dati
 * di autorizzazione reperiti dall'utente.
 * 
 */
public class UserProfilationException extends AuthException {

	/**
	 * Costrutture a cui passare quale siano le incompatibilit&agrave; 
	 * dei dati di autorizzazione ricevuti rispetto al descrittore 
	 * aggiuntivo.
	 * @param msg Il messaggio di errore.
	 */
	public UserProfilationException(String msg) {
		// The prefix is added here, so callers pass only the specific incompatibility, such as an
		// undeclared role or a missing parameter.
		super("I dati di autorizzazione ricevuti non sono compatibili con l'applicazione: " + msg);
	}

}
