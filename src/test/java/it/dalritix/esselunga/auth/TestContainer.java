/*
 * Runs Jetty in-process with a LocalConnector, so tests send raw HTTP/1.0 text and read raw
 * responses without a socket. validation() builds the usual chain: the static authentication
 * filter, then the Validation filter, then EchoServlet. Filters and servlets must be added before
 * start(). request() stores the JSESSIONID from each response and sends it back, so consecutive
 * requests from one container share a session. login() and serve() call setters on fresh
 * instances, and the tests depend on those values reaching the instances Jetty creates.
 */
package it.dalritix.esselunga.auth;

import it.dalritix.esselunga.auth.mock.StaticAuthenticationFilter;
import it.dalritix.esselunga.auth.mock.StaticValidationAccessor;
import it.dalritix.esselunga.auth.validation.ValidationAuthFilter;
import it.dalritix.esselunga.auth.validation.ValidationData;
import it.dalritix.esselunga.auth.validation.ValidationPrincipal;
import it.dalritix.esselunga.auth.validation.ValidationProfile;
import it.dalritix.esselunga.auth.validation.ValidationRole;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Jetty con una LocalConnector e il contesto /app su src/test/resources/webapp:
 * {@code StaticAuthenticationFilter}, poi {@code ValidationAuthFilter}, poi
 * {@link EchoServlet}, come li unisce un web.xml.
 */
public class TestContainer {

	public final Server server = new Server();
	/**
	 * SESSIONS turns on HttpSession support, which the filter needs to cache data between
	 * requests.
	 */
	public final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	private final LocalConnector connector = new LocalConnector(server);
	/** Il cookie di sessione, riportato dalle richieste successive. */
	private String cookie = "";

	public TestContainer() {
		server.addConnector(connector);
		context.setContextPath("/app");
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		context.setResourceBase("src/test/resources/webapp");
		server.setHandler(context);
	}

	/**
	 * Il contenitore di base: autenticazione statica e filtro di Validation con
	 * la classe di accesso data.
	 */
	public static TestContainer validation(String configLocation, String accessorClass) {
		TestContainer c = new TestContainer();
		// Filters run in the order they are added, so authentication sets the remote user before
		// the Validation filter reads it.
		c.context.addFilter(StaticAuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder auth = c.context.addFilter(ValidationAuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// A null argument leaves the init parameter unset, so the filter falls back to its own
		// default.
		if (configLocation != null)
			auth.setInitParameter("configLocation", configLocation);
		if (accessorClass != null)
			auth.setInitParameter("validationAccessorClass", accessorClass);
		c.context.addServlet(EchoServlet.class, "/*");
		return c;
	}

	public TestContainer start() throws Exception {
		server.start();
		return this;
	}

	/**
	 * @return { stato, corpo } della risposta
	 */
	public String[] request(String method, String uri, String headers, String form) throws Exception {
		StringBuffer sb = new StringBuffer(method).append(" /app").append(uri).append(" HTTP/1.0\r\n");
		// The stored cookie line comes first, then the caller's headers, each of which must end
		// with CRLF.
		sb.append(cookie).append(headers);
		if (form != null)
			sb.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ")
			  .append(form.length()).append("\r\n\r\n").append(form);
		else
			sb.append("\r\n");
		String response = connector.getResponse(sb.toString());
		// Copies the first JSESSIONID name=value pair, up to its semicolon, into a Cookie header
		// for the next request.
		int i = response.indexOf("JSESSIONID=");
		if (i >= 0)
			cookie = "Cookie: " + response.substring(i, response.indexOf(';', i)) + "\r\n";
		// The status is read from fixed columns: in "HTTP/1.1 403 Forbidden" the nine characters
		// before column 9 are "HTTP/1.1 ", so columns 9 to 12 give "403". The body is everything
		// after the first blank line.
		return new String[] { response.substring(9, 12), response.substring(response.indexOf("\r\n\r\n") + 4) };
	}

	public String get(String uri) throws Exception {
		return request("GET", uri, "", null)[1];
	}

	public static void login(String username) {
		new StaticAuthenticationFilter().setUsername(username);
	}

	public static void serve(ValidationData data, ValidationPrincipal principal) {
		StaticValidationAccessor accessor = new StaticValidationAccessor();
		accessor.setData(data);
		accessor.setPrincipal(principal);
	}

	public static ValidationProfile profile(String code, String descr, String[] parameters) {
		ValidationProfile profile = new ValidationProfile(code, descr);
		// Parameters are read as alternating name/value pairs: {"STORE","1","CNO","2"} gives
		// STORE=1 and CNO=2.
		for (int i = 0; i < parameters.length; i += 2)
			profile.addParameter(parameters[i], parameters[i + 1]);
		return profile;
	}

	public static ValidationRole role(String code, String descr, ValidationProfile[] profiles) {
		ValidationRole role = new ValidationRole(code, descr);
		for (int i = 0; i < profiles.length; i++)
			role.addProfile(profiles[i]);
		return role;
	}

	public static ValidationData data(ValidationRole[] roles) {
		// The map of role codes to descriptions is passed together with the role set.
		Map descriptions = new HashMap();
		for (int i = 0; i < roles.length; i++)
			descriptions.put(roles[i].getCode(), roles[i].getDescr());
		ValidationData data = new ValidationData();
		data.setRoles(new HashSet(Arrays.asList(roles)), descriptions);
		return data;
	}

	/**
	 * Scrive quanto l'applicazione legge dalla richiesta che riceve.
	 */
	public static class EchoServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			PrintWriter out = resp.getWriter();
			Principal p = req.getUserPrincipal();
			out.println("user=" + req.getRemoteUser() + " principal=" + (p == null ? null : p.getName()));
			if (p instanceof ValidationPrincipal) {
				ValidationPrincipal vp = (ValidationPrincipal) p;
				out.println(vp.getFirstName() + " " + vp.getLastName() + " " + vp.getSoc() + " " + vp.getCodaz());
			}
			// Role and parameter lines are printed only for requests wrapped as
			// AuthServletRequest. TreeMap and TreeSet sort the output, giving a stable form such
			// as {CNO=2, STORE=1}.
			if (req instanceof AuthServletRequest) {
				AuthServletRequest r = (AuthServletRequest) req;
				out.println("role=" + r.getRole() + " (" + r.getRoleDescription() + ")"
						+ " ADM=" + r.isUserInRole("ADM") + " USR=" + r.isUserInRole("USR"));
				out.println("params=" + new TreeMap(r.getUserParameterMap()) + " STORE=" + r.getUserParameter("STORE")
						+ " names=" + new TreeSet(Collections.list(r.getUserParameterNames())));
				// getSession() creates a session if none exists, so this line never fails for lack
				// of one.
				out.println("home=" + req.getSession().getAttribute(AuthFilter.REFERR_SESSION_ATTR));
			}
		}
	}
}
