/*
 * Exception for a username missing from the validation database; the message includes that
 * username.
 */
package it.dalritix.esselunga.auth.validation;

import it.dalritix.esselunga.auth.AuthException;

public class UndefinedUserException extends AuthException {
  
  public UndefinedUserException(String username) {
    super("Errore nell'accesso al DB Validation: utente '" + username + "' non trovato");
  }
}
