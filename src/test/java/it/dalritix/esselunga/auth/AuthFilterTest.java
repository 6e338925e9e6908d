/*
 * Runs the authorization filter end to end through TestContainer. Static setters fix the
 * authenticated user and the data the accessor returns, and they can be changed between requests.
 * setUp serves an ADM role that holds STORE, CNO and EXTRA, then starts the default container with
 * no configLocation. The tests then swap the served data to show what the filter keeps per
 * session, which data it refuses, and how the descriptor's constraints turn into status codes.
 */
package it.dalritix.esselunga.auth;

import static it.dalritix.esselunga.auth.TestContainer.data;
import static it.dalritix.esselunga.auth.TestContainer.login;
import static it.dalritix.esselunga.auth.TestContainer.profile;
import static it.dalritix.esselunga.auth.TestContainer.role;
import static it.dalritix.esselunga.auth.TestContainer.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.dalritix.esselunga.auth.config.Configuration;
import it.dalritix.esselunga.auth.mock.StaticValidationAccessor;
import it.dalritix.esselunga.auth.validation.ValidationData;
import it.dalritix.esselunga.auth.validation.ValidationPrincipal;
import it.dalritix.esselunga.auth.validation.ValidationProfile;
import it.dalritix.esselunga.auth.validation.ValidationRole;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthFilterTest {

	private TestContainer web;

	/**
	 * Builds role ADM with a single profile P1; parameters are given as flat name/value pairs.
	 */
	private static ValidationRole adm(String[] parameters) {
		return role("ADM", "Amministratore", new ValidationProfile[] { profile("P1", "Sede", parameters) });
	}

	private static ValidationRole usr() {
		return role("USR", "Utente", new ValidationProfile[] { profile("P2", "Negozio", new String[] { "STORE", "5" }) });
	}

	private static ValidationData single(ValidationRole role) {
		return data(new ValidationRole[] { role });
	}

	@Before
	public void setUp() throws Exception {
		login("mrossi");
		ValidationPrincipal principal = new ValidationPrincipal();
		principal.setUsername("mrossi");
		principal.setFirstName("Mario");
		principal.setLastName("Rossi");
		principal.setSoc("ESS");
		principal.setCodaz("0042");
		// EXTRA is not declared in the descriptor, so the tests expect it to be dropped from the
		// user's parameters.
		serve(single(adm(new String[] { "STORE", "1", "CNO", "2", "EXTRA", "3" })), principal);
		// A null configLocation leaves the init parameter unset, so the filter reads its default
		// descriptor.
		web = TestContainer.validation(null, StaticValidationAccessor.class.getName()).start();
	}

	@After
	public void tearDown() throws Exception {
		web.server.stop();
	}

	@Test
	public void configurationIsReadSortedAndPublished() {
		// The filter publishes the parsed Configuration as the servlet context attribute
		// "configuration".
		Configuration c = (Configuration) web.context.getServletContext().getAttribute("configuration");
		assertEquals("test", c.getApplicationCode());
		assertFalse(c.isJ2eeMode());
		assertNull(c.getMenuJsp());
		assertTrue(c.isLogEnabled());
		assertEquals("prova", c.getLogNote());
		assertEquals(new HashSet(Arrays.asList(new String[] { "STORE", "CNO" })), c.getDeclaredParameters());
		assertEquals(new HashSet(Arrays.asList(new String[] { "STORE" })), c.getRequiredParameters());
		assertEquals(new HashSet(Arrays.asList(new String[] { "CNO" })), c.getRequiredParameters("ADM"));
		assertTrue(c.getRequiredParameters("USR").isEmpty());
		assertEquals(new HashSet(Arrays.asList(new String[] { "ADM", "USR" })), c.getDeclaredRoles());
		StringBuffer constraints = new StringBuffer();
		for (Iterator i = c.getSecurityConstraints().iterator(); i.hasNext(); ) {
			SecurityConstraint sc = (SecurityConstraint) i.next();
			constraints.append(sc.getUrlPattern()).append(' ').append(sc.getHttpMethod()).append(' ').append(sc.getAllowedRoles()).append(';');
		}
		assertEquals("/orders POST [ADM];/admin/open.do null [*];/admin/ null [*];/admin/* null [ADM];", constraints.toString());
		assertEquals(Arrays.asList(new String[] { "/x/*" }), c.getDmzConstraints());
	}

	@Test
	public void badDescriptorOrAccessorFailsInit() throws Exception {
		// The first setup uses a malformed descriptor and the second a class name that cannot be
		// loaded. Each must make start() throw an AuthException with its own message prefix.
		String[][] setups = { { "/WEB-INF/malformed.xml", StaticValidationAccessor.class.getName() }, { null, "no.such.Accessor" } };
		for (int i = 0; i < setups.length; i++) {
			TestContainer bad = TestContainer.validation(setups[i][0], setups[i][1]);
			try {
				bad.start();
				fail();
			}
			catch (AuthException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(i == 0 ? "Errore nella lettura" : "Errore nell'istanziare"));
			}
			// Each bad container owns its own server, so each one is stopped inside the loop.
			bad.server.stop();
		}
	}

	@Test
	public void noRemoteUserFails() throws Exception {
		// A null username means the request reaches the filter without a remote user, which
		// produces a 500 naming UserNotAuthenticatedException.
		login(null);
		String[] r = web.request("GET", "/page", "", null);
		assertEquals("500", r[0]);
		assertTrue(r[1].contains("UserNotAuthenticatedException"));
	}

	@Test
	public void closeSessionEndsIt() throws Exception {
		assertTrue(web.get("/page").contains("role=ADM"));
		// The new data is ignored while the session lives, so the next page still shows ADM. Only
		// closeSession.do drops the cached data, after which USR is loaded.
		serve(single(usr()), null);
		assertTrue(web.get("/page").contains("role=ADM"));
		String[] r = web.request("GET", "/closeSession.do", "", null);
		assertTrue(r[1].contains("<H1>Sessione terminata</H1>"));
		assertTrue(r[1].contains("<A href='/app/'>"));
		assertTrue(web.get("/page").contains("role=USR"));
	}

	@Test
	public void dmzPassesWithoutLookupCarryingTheStaticUser() throws Exception {
		serve(null, null);
		String[] r = web.request("GET", "/x/page", "", null);
		assertEquals("200", r[0]);
		assertEquals("user=mrossi principal=mrossi", r[1].trim());
	}

	@Test
	public void firstAccessPrunesChecksAndKeepsTheData() throws Exception {
		// The Referer of the first request becomes the session's home, and the undeclared EXTRA
		// parameter is dropped.
		String page = web.request("GET", "/page", "Referer: http://portal/home\r\n", null)[1];
		assertTrue(page, page.contains("params={CNO=2, STORE=1}"));
		assertTrue(page.contains("home=http://portal/home"));
		// Clearing the served data afterwards changes nothing, because the session already holds
		// both the data and the home.
		serve(null, null);
		page = web.get("/page");
		assertTrue(page, page.contains("params={CNO=2, STORE=1}"));
		assertTrue(page.contains("home=http://portal/home"));
	}

	@Test
	public void refererHomeFromParameterOrNull() throws Exception {
		// The wsoHome query parameter also sets the home. After the session is closed, a request
		// with neither wsoHome nor Referer leaves the home as NULL.
		assertTrue(web.get("/page?wsoHome=http://wso/").contains("home=http://wso/"));
		web.get("/closeSession.do");
		assertTrue(web.get("/page").contains("home=NULL"));
	}

	@Test
	public void refusesIncompatibleDataWithoutKeepingIt() throws Exception {
		// Three refusals, in order: GUEST is not a declared role; ADM lacks STORE, which every
		// role requires; and ADM lacks CNO, which ADM itself requires.
		ValidationData[] refused = {
				single(role("GUEST", "Ospite", new ValidationProfile[] { profile("P3", "Altro", new String[] { "STORE", "1" }) })),
				single(adm(new String[] { "CNO", "2" })),
				single(adm(new String[] { "STORE", "1" })) };
		String[] messages = { "il ruolo GUEST non", "il parametro obbligatorio STORE non", "il parametro obbligatorio CNO per il ruolo ADM" };
		for (int i = 0; i < refused.length; i++) {
			serve(refused[i], null);
			String[] r = web.request("GET", "/page", "", null);
			assertEquals("500", r[0]);
			assertTrue(r[1], r[1].contains("UserProfilationException") && r[1].contains(messages[i]));
		}
		// The refused data was not cached, so a valid USR role is still loaded on the next
		// request.
		serve(single(usr()), null);
		assertTrue(web.get("/page").contains("role=USR"));
	}

	@Test
	public void constraintsAdmitOnlyAllowedRoles() throws Exception {
		serve(single(usr()), null);
		String[] r = web.request("GET", "/admin/page", "", null);
		assertEquals("403", r[0]);
		assertTrue(r[1].contains("Non si dispone delle autorizzazioni necessarie"));
		assertEquals("200", web.request("GET", "/admin/open.do", "", null)[0]);
		assertEquals("200", web.request("GET", "/admin/", "", null)[0]);
		assertEquals("403", web.request("POST", "/orders", "", "a=1")[0]);
		assertEquals("200", web.request("GET", "/orders", "", null)[0]);
		assertEquals("200", web.request("POST", "/other", "", "a=1")[0]);
		// The session is closed first so that the ADM data is loaded fresh instead of reusing the
		// cached USR data.
		web.get("/closeSession.do");
		serve(single(adm(new String[] { "STORE", "1", "CNO", "2" })), null);
		assertEquals("200", web.request("GET", "/admin/page", "", null)[0]);
		assertEquals("200", web.request("POST", "/orders", "", "a=1")[0]);
	}

	@Test
	public void applicationReadsTheStaticValidationData() throws Exception {
		String page = web.get("/page");
		// The name fields come from the ValidationPrincipal served at setUp, while the remote user
		// stays the one logged in.
		assertTrue(page, page.contains("user=mrossi principal=mrossi\nMario Rossi ESS 0042\n"));
		assertTrue(page.contains("role=ADM (Amministratore) ADM=true USR=false"));
		assertTrue(page.contains("params={CNO=2, STORE=1} STORE=1 names=[CNO, STORE]"));
	}
}
