package it.dalritix.esselunga.auth.validation;

import java.security.Principal;

/**
 * This Class represents an autenticated Principal.
 * <p> This class implements the <code>Principal</code> interface.</p>
 *
 */

public class ValidationPrincipal implements Principal
{
  /**
	 * Username.
	 */
	private String username;
  /**
   * User's first name.
   */
  private String firstName;
  /**
   * User's last name.
   */
  private String lastName;
  /**
   * User's company.
   */
  private String soc;
  /**
   * User's company unit.
   */
  private String codaz;

  /**
   * Sets the username of the principal.
   *
   * @param username The username of the princpal
   */
  public void setUsername(String username)
  {
    // This value is what getName returns, i.e. the identity this Principal reports.
    this.username = username;
  }

  /**
   * Returns the first name of the user.
   *
   * @return the user's first name
   */
  public String getFirstName() {
    return firstName;
  }

  /**
   * Sets the user's first name.
   *
   * @param firstName the user's first name
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * Returns user's last name.
   * @return user's last name
   */
  public String getLastName() {
    return lastName;
  }

  /**
   * Sets user's last name.
   * @param lastName user's last name
   */
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * Returns user's company
   * @return user's company
   */
  public String getSoc() {
    return soc;
  }

  /**
   * Sets user's company
   * @param soc user's company
   */
  public void setSoc(String soc) {
    this.soc = soc;
  }

  /**
   * Returns the user's company unit.
   * @return the user's company unit
   */
  public String getCodaz() {
    return codaz;
  }

  /**
   * Sets user's company unit.
   * @param codaz user's company unit id
   */
  public void setCodaz(String codaz) {
    this.codaz = codaz;
  }

  /**
   * Returns the username of the logged user
   *
   * @return the login name of the user
   */
  public String getName()
  {
    // Returns null until setUsername has been called.
    return username;
  }

  /**
   * Unset fields appear as "null", since StringBuffer appends null strings that way.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("VALIDATION PRINCIPAL\n");
    sb.append("username: ").append(getName()).append("\n");
    sb.append("firstName: ").append(getFirstName()).append("\n");
    sb.append("lastName: ").append(getLastName()).append("\n");
    sb.append("soc: ").append(getSoc()).append("\n");
    sb.append("codaz: ").append(getCodaz()).append("\n");

    return sb.toString();
  }


}
