/*
 * Tests the choice page the filter shows when the user's data offers more than one role or
 * profile, and the form post-back that settles the choice. The post-back carries authorizationRole
 * and authorizationProfile. With the default descriptor the filter writes its own HTML of postData
 * links. With /WEB-INF/j2ee.xml the links go to /menu.jsp, where MenuServlet prints them, and
 * every role is granted through the chosen profile. start() must run first in each test, because
 * tearDown stops the server it creates.
 */
package it.dalritix.esselunga.auth;

import static it.dalritix.esselunga.auth.TestContainer.data;
import static it.dalritix.esselunga.auth.TestContainer.login;
import static it.dalritix.esselunga.auth.TestContainer.profile;
import static it.dalritix.esselunga.auth.TestContainer.role;
import static it.dalritix.esselunga.auth.TestContainer.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.dalritix.esselunga.auth.mock.StaticValidationAccessor;
import it.dalritix.esselunga.auth.validation.BeLinkSecelta;
import it.dalritix.esselunga.auth.validation.ValidationProfile;
import it.dalritix.esselunga.auth.validation.ValidationRole;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class ChoicePageTest {

	/**
	 * SEDE and FILIALE carry the same parameter names with different values, so the printed params
	 * show which profile was chosen.
	 */
	private static final ValidationProfile SEDE = profile("P1", "Sede", new String[] { "STORE", "1", "CNO", "2" });
	private static final ValidationProfile NEGOZIO = profile("P2", "Negozio", new String[] { "STORE", "5" });
	private static final ValidationProfile FILIALE = profile("P4", "Filiale", new String[] { "STORE", "7", "CNO", "8" });

	private TestContainer web;

	/** La JSP di menu: scrive i link ricevuti nell'attributo links. */
	public static class MenuServlet extends HttpServlet {
		/**
		 * Prints one label=link line per BeLinkSecelta in the links request attribute, which lets
		 * a test count the links.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			for (Iterator i = ((List) req.getAttribute("links")).iterator(); i.hasNext(); ) {
				BeLinkSecelta link = (BeLinkSecelta) i.next();
				resp.getWriter().println(link.getLabel() + "=" + link.getLink());
			}
		}
	}

	/**
	 * Sets the logged user and the served roles, then adds the menu servlet at /menu.jsp before
	 * the server is started.
	 */
	private void start(String configLocation, ValidationRole[] roles) throws Exception {
		login("mrossi");
		serve(data(roles), null);
		web = TestContainer.validation(configLocation, StaticValidationAccessor.class.getName());
		web.context.addServlet(MenuServlet.class, "/menu.jsp");
		web.start();
	}

	@After
	public void tearDown() throws Exception {
		web.server.stop();
	}

	@Test
	public void severalRolesGetTheChoiceAndThePostBackAuthorizes() throws Exception {
		start(null, new ValidationRole[] { role("ADM", "Amministratore", new ValidationProfile[] { SEDE }),
				role("USR", "Utente", new ValidationProfile[] { NEGOZIO }) });
		// With two roles of one profile each, there is one link per role. Each link is labelled
		// with the role description and posts the role and profile codes.
		String page = web.get("/page");
		assertTrue(page, page.contains("Profili disponibili:"));
		assertTrue(page.contains("<a href=\"javascript:postData('ADM','P1');\">Amministratore</a>"));
		assertTrue(page.contains("<a href=\"javascript:postData('USR','P2');\">Utente</a>"));
		// After the post-back picks USR, a request to another path still shows USR, so the choice
		// is kept in the session.
		page = web.request("POST", "/page", "", "authorizationRole=USR&authorizationProfile=P2")[1];
		assertTrue(page, page.contains("role=USR (Utente) ADM=false USR=true"));
		assertTrue(page.contains("params={STORE=5}"));
		assertTrue(web.get("/other").contains("role=USR"));
	}

	@Test
	public void roleWithSeveralProfilesIsLabelledWithTheProfile() throws Exception {
		start(null, new ValidationRole[] { role("ADM", "Amministratore", new ValidationProfile[] { SEDE, FILIALE }),
				role("USR", "Utente", new ValidationProfile[] { NEGOZIO }) });
		String page = web.get("/page");
		// A role reached through several profiles gets one link per profile, labelled "role -
		// profile".
		assertTrue(page, page.contains("postData('ADM','P4');\">Amministratore - Filiale</a>"));
		assertTrue(page.contains("postData('USR','P2');\">Utente</a>"));
		page = web.request("POST", "/page", "", "authorizationRole=ADM&authorizationProfile=P4")[1];
		assertTrue(page, page.contains("role=ADM (Amministratore)"));
		assertTrue(page.contains("params={CNO=8, STORE=7}"));
	}

	@Test
	public void singleRoleWithSeveralProfilesChoosesTheProfile() throws Exception {
		start(null, new ValidationRole[] { role("ADM", "Amministratore", new ValidationProfile[] { SEDE, FILIALE }) });
		String page = web.get("/page");
		// With a single role, the links post an empty role code and are labelled by profile alone;
		// posting an empty role with P1 still yields ADM.
		assertTrue(page, page.contains("<a href=\"javascript:postData('','P1');\">Sede</a>"));
		assertTrue(page.contains("<a href=\"javascript:postData('','P4');\">Filiale</a>"));
		page = web.request("POST", "/page", "", "authorizationRole=&authorizationProfile=P1")[1];
		assertTrue(page, page.contains("role=ADM (Amministratore)"));
		assertTrue(page.contains("params={CNO=2, STORE=1}"));
	}

	@Test
	public void postBackWithoutAChoicePageInTheSessionAuthorizesNothing() throws Exception {
		start(null, new ValidationRole[] { role("USR", "Utente", new ValidationProfile[] { NEGOZIO }) });
		// With no choice page pending in the session, the post-back returns an empty body. The
		// following GET then authorizes the single USR role as usual.
		String[] r = web.request("POST", "/page", "", "authorizationRole=USR&authorizationProfile=P2");
		assertEquals("", r[1]);
		assertTrue(web.get("/page").contains("role=USR"));
	}

	@Test
	public void j2eeModeGrantsEveryRoleWhenTheProfileIsOne() throws Exception {
		// Both roles come through the same NEGOZIO profile, so no choice is offered: the role is
		// null and the user is in both roles.
		start("/WEB-INF/j2ee.xml", new ValidationRole[] { role("ADM", "Amministratore", new ValidationProfile[] { NEGOZIO }),
				role("USR", "Utente", new ValidationProfile[] { NEGOZIO }) });
		String page = web.get("/page");
		assertTrue(page, page.contains("role=null (null) ADM=true USR=true"));
		assertTrue(page.contains("params={STORE=5}"));
	}

	@Test
	public void menuJspGetsTheLinksOfTheDistinctProfiles() throws Exception {
		// SEDE and NEGOZIO are two distinct profiles, so there are exactly two links, and NEGOZIO
		// appears once even though both roles hold it.
		start("/WEB-INF/j2ee.xml", new ValidationRole[] { role("ADM", "Amministratore", new ValidationProfile[] { SEDE, NEGOZIO }),
				role("USR", "Utente", new ValidationProfile[] { NEGOZIO }) });
		String page = web.get("/page");
		assertFalse(page, page.contains("Profili disponibili:"));
		assertTrue(page.contains("Sede=javascript:postData('','P1');"));
		assertTrue(page.contains("Negozio=javascript:postData('','P2');"));
		assertEquals(2, page.trim().split("\n").length);
		page = web.request("POST", "/page", "", "authorizationRole=&authorizationProfile=P2")[1];
		// Choosing P2 grants both ADM and USR, because both roles hold NEGOZIO.
		assertTrue(page, page.contains("ADM=true USR=true"));
		assertTrue(page.contains("params={STORE=5}"));
	}
}
