package it.dalritix.esselunga.auth.validation;

/**
 * Interfaccia di accesso al database di validation.
 */
public interface ValidationAccessor {

  
  /**
   * Ricava l'autorizzazione dal db di validation.<br>
   */
  public ValidationData getData(String username, String applicationCode);

  
  /**
   * Ricava i dati identificativi dell'utente.<br>
   */
  public ValidationPrincipal getPrincipal(String username);
  
  /**
   * Logga l'accesso al db
   */
  public void logAccess(String username,String appCode, String role, String note);
}
