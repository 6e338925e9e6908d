/*
 * Simulates Negotiate single sign-on by wrapping each request in an object that also implements
 * AuthInfo, so downstream code can ask for the authenticated user. doFilter copies the three
 * static settings into every new wrapper. The wrapper then builds a MockAuthUser, storing the
 * domain as its realm. Delegated credentials, the service ticket, the KDC and NTLM data are not
 * simulated and come back as null.
 */
package it.dalritix.esselunga.auth.mock;

import com.dstc.security.kerberos.Ticket;
import com.wedgetail.idm.sso.AuthInfo;
import com.wedgetail.idm.sso.AuthUser;
import com.wedgetail.idm.sso.NtlmUserInfo;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.ietf.jgss.GSSCredential;

/**
 * Simula l'autenticazione impostando uno username statico.<br>
 * <br>
 * <p><strong>Configurazione</strong><br>
 * &lt;authentication-filter class="mock.StaticVintelaFilter"&gt;<br>
 *  &lt;properties&gt;<br>
 *    &lt;set-property name="username" value="username"/&gt;<br>
 *    &lt;set-property name="domain" value="domain"/&gt;<br>
 *    &lt;set-property name="fullName" value="fullName"/&gt;<br>
 *  &lt;/properties&gt;<br>
 * &lt;/authentication-filter&gt;<br>
 * <p><strong>Parametri</strong><br>
 * <ul>
 * <li>username: username statico
 * <li>domain: dominio di appartenenza statico
 * <li>fullName: nome completo statico 
 * </ul>
 */
public class StaticVintelaFilter implements Filter {

	/**
	 * Static like domain and fullName, so all instances share these values and the last setter
	 * call wins; each stays null until set.
	 */
	private static String username;
	private static String domain;
	private static String fullName;


	/**
	 *  Setta lo username statico
	 */
	public void setUsername(String username) {
		this.username = username;
	}


	/**
	 *  Setta il dominio di appartenenza statico
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}


	/**
	 *  Setta il nome completo statico
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}


	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// rimpiazza la request
		chain.doFilter(new MockAuthRequest(request, this.username, this.domain, this.fullName), response);
	}


	public void init(FilterConfig config) throws ServletException {}

	public void destroy() {}


	private static class MockAuthRequest extends HttpServletRequestWrapper implements AuthInfo {

		private String username;
		private MockAuthUser authUser;

		public MockAuthRequest(ServletRequest request, String username, String domain, String fullName) {
			// Only HTTP requests are accepted; any other kind throws ClassCastException from this
			// cast.
			super((HttpServletRequest)request);
			this.username = username;
			this.authUser = new MockAuthUser(username, domain, fullName);
		}

		// http-servlet-request methods

		public String getRemoteUser() {
			return this.username;
		}

		public String getAuthType() {
			// Matches isNegotiate returning true, so callers see a consistent Negotiate login.
			return "NEGOTIATE";
		}

		// auth-info methods

		public AuthUser getAuthenticatedUser() {
			return this.authUser;
		}

		/**
		 * The simulation has no delegated credential, service ticket or KDC, so these return null
		 * and callers must tolerate null.
		 */
		public GSSCredential getDelegCredential() {
			return null;
		}

		public Ticket getServiceTicket() {
			return null;
		}

		public String getKDC() {
			return null;
		}

		public boolean isNegotiate() {
			return true;
		}

		/**
		 * isNegotiate is true, so no NTLM user info is supplied.
		 */
		public NtlmUserInfo getNtlmUserInfo() {
			return null;
		}
	}

	/**
	 * Immutable identity built once per request from the static settings, with the domain kept as
	 * the realm.
	 */
	private static class MockAuthUser implements AuthUser {

		private String username;
		private String realm;
		private String fullName;

		public MockAuthUser(String username, String realm, String fullName) {
			this.username = username;
			this.realm = realm;
			this.fullName = fullName;
		}

		public String getName() {
			return this.username;
		}

		public String getRealm() {
			return this.realm;
		}

		public String getFullName() {
			return this.fullName;
		}

		/**
		 * Account history is fixed: zero bad passwords and no last-login time.
		 */
		public int getBadPasswordCount() {
			return 0;
		}

		public Date getLastLoginTime() {
			return null;
		}

		/**
		 * Group data is empty: getGroups gives null and isInGroup is false for every name.
		 */
		public String[] getGroups() {
			return null;
		}

		public boolean isInGroup(String groupName) {
			return false;
		}
	}
}
