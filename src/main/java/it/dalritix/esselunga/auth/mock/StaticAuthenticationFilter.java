/*
 * Wraps each request so that the rest of the filter chain sees one fixed user. getRemoteUser
 * returns the configured username, and getUserPrincipal returns a single shared principal whose
 * name is read from the same static field. setUsername must run before requests arrive; until then
 * both return null.
 */
package it.dalritix.esselunga.auth.mock;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Simula l'autenticazione impostando uno username statico.<br>
 * <br>
 * <p><strong>Configurazione</strong><br>
 * &lt;authentication-filter username="..."/&gt;
 * <p><strong>Parametri</strong><br>
 * username: username statico
 */
public class StaticAuthenticationFilter implements Filter {

	/**
	 * Static, so every filter instance shares this value and the last setUsername call wins.
	 */
	private static String username;
	/**
	 * One principal object serves every request. Its name is read from username on each call
	 * rather than copied, so it follows later setUsername calls.
	 */
	private static MockPrincipal principal = new MockPrincipal();


	/**
	 *  Setta lo username statico
	 */
	public void setUsername(String username) {
		this.username = username;
	}


	/**
	 * No credentials are ever checked, so each request passing here continues as the static user.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// rimpiazza la request con una mock che ritorna lo username statico
		chain.doFilter(new MockAuthRequest(request), response); 
	}


	public void init(FilterConfig config) throws ServletException {}

	public void destroy() {}


	private static class MockAuthRequest extends HttpServletRequestWrapper {

		public MockAuthRequest(ServletRequest request) {
			// The cast requires an HTTP request; any other ServletRequest throws
			// ClassCastException here.
			super((HttpServletRequest)request);
		}

		public String getRemoteUser() {
			return username;
		}

		public Principal getUserPrincipal() {
			return StaticAuthenticationFilter.principal;
		}
	}

	private static class MockPrincipal implements Principal {

		MockPrincipal() {}

		public String getName() {
			return StaticAuthenticationFilter.username;
		}
	}
}
