/*
 * Checks that the static single sign-on filter, put alone in a bare TestContainer, wraps each
 * request. The servlet must see the configured user as remote user, NEGOTIATE as the auth type,
 * and an AuthInfo request whose AuthUser reports name, realm and full name.
 */
package it.dalritix.esselunga.auth.mock;

import static org.junit.Assert.assertEquals;

import it.dalritix.esselunga.auth.TestContainer;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.wedgetail.idm.sso.AuthInfo;
import com.wedgetail.idm.sso.AuthUser;

public class StaticVintelaFilterTest {

	/** Scrive quanto la richiesta dice del login. */
	public static class LoginServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Both casts throw ClassCastException if the filter did not wrap the request in an
			// AuthInfo.
			AuthUser user = ((AuthInfo) req).getAuthenticatedUser();
			resp.getWriter().print(req.getRemoteUser() + " " + req.getAuthType() + " " + ((AuthInfo) req).isNegotiate()
					+ " " + user.getName() + " " + user.getRealm() + " " + user.getFullName());
		}
	}

	@Test
	public void requestsCarryTheStaticSingleSignOnUser() throws Exception {
		StaticVintelaFilter filter = new StaticVintelaFilter();
		filter.setUsername("mrossi");
		filter.setDomain("DOM");
		filter.setFullName("Mario Rossi");
		TestContainer web = new TestContainer();
		web.context.addFilter(StaticVintelaFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		web.context.addServlet(LoginServlet.class, "/*");
		web.start();
		// Fields in print order: remote user, auth type, negotiate flag, user name, realm and full
		// name.
		assertEquals("mrossi NEGOTIATE true mrossi DOM Mario Rossi", web.get("/page"));
		web.server.stop();
	}
}
