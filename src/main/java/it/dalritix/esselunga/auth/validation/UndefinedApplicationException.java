/*
 * Signals that the validation database has no entry for a requested application code, and embeds
 * that code in the message.
 */
package it.dalritix.esselunga.auth.validation;

import it.dalritix.esselunga.auth.AuthException;

public class UndefinedApplicationException extends AuthException {
  
  public UndefinedApplicationException(String applicationCode) {
    super("Errore nell'accesso al DB Validation: codice applicazione '" + applicationCode + "' non trovato");
  }
}
