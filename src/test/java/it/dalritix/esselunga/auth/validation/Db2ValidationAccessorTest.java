/*
 * Tests the database-backed accessor against an in-memory database in DB2 mode, filled from the
 * shipped schema script and the example data script and bound in JNDI. A single static data source
 * serves every test. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so
 * rows written by the filter can be read back afterwards. Two tests call the accessor directly.
 * The third runs the whole filter with the default accessor over the example webapp and then
 * checks the login log table.
 */
package it.dalritix.esselunga.auth.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.dalritix.esselunga.auth.TestContainer;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import db2.Db2DataSource;

/**
 * Db2ValidationAccessor on the H2 stand-in with the shipped schema and the example's data, bound
 * in JNDI under java:comp/env/jdbc/validation as the example's jetty-env.xml binds it.
 */
public class Db2ValidationAccessorTest {

  private static Db2DataSource dataSource = new Db2DataSource();

  @BeforeClass
  public static void bindDataSource() throws Exception {
    dataSource.setURL("jdbc:h2:mem:wval;MODE=DB2;DB_CLOSE_DELAY=-1");
    dataSource.setScripts("src/main/resources/wval-schema.sql,example/WEB-INF/wval-data.sql");
    ((Context) new InitialContext().lookup("java:comp")).createSubcontext("env").createSubcontext("jdbc").bind("validation", dataSource);
  }

  private static Db2ValidationAccessor accessor() {
    Db2ValidationAccessor accessor = new Db2ValidationAccessor();
    // The name matches the binding made above, relative to java:comp/env.
    accessor.setDataSourceName("jdbc/validation");
    return accessor;
  }

  @Test
  public void getDataReadsRolesProfilesAndParameters() {
    ValidationData data = accessor().getData("mrossi", "demo");
    assertEquals(1, data.getRoles().size());
    ValidationRole role = (ValidationRole) data.getRoles().iterator().next();
    assertEquals("USR Utente", role.getCode() + " " + role.getDescr());
    ValidationProfile profile = (ValidationProfile) role.getProfiles().iterator().next();
    assertEquals("NEG01 Negozio 01 {BADGE=7781, STORE=01}",
        profile.getCode() + " " + profile.getDescr() + " " + new TreeMap(profile.getParameters()));
    // The descriptions cover both ADM and USR although the user holds only USR, so they are not
    // limited to the user's roles.
    assertEquals("{ADM=Amministratore, USR=Utente}", new TreeMap(data.getRolesDescription()).toString());
    try {
      accessor().getData("mrossi", "none");
      fail();
    }
    catch (UndefinedApplicationException e) {
      // The unknown application code comes back upper-cased in the message.
      assertTrue(e.getMessage().contains("'NONE'"));
    }
  }

  @Test
  public void getPrincipalReadsTheUser() {
    ValidationPrincipal principal = accessor().getPrincipal("mrossi");
    assertEquals("mrossi Mario Rossi ESS 0042", principal.getName() + " " + principal.getFirstName() + " "
        + principal.getLastName() + " " + principal.getSoc() + " " + principal.getCodaz());
  }

  @Test
  public void defaultAccessorAuthorizesADomainUserAndLogsTheAccess() throws Exception {
    // A domain-qualified user: the principal name comes back without the domain, and the log
    // stores the user upper-cased without the domain.
    TestContainer.login("DOM\\gbianchi");
    TestContainer web = TestContainer.validation(null, null);
    web.context.setResourceBase("example");
    // Index 1 is the Validation filter, the second one added by validation(), and it receives the
    // JNDI name of the data source.
    web.context.getServletHandler().getFilters()[1].setInitParameter("validationDataSource", "jdbc/validation");
    web.start();
    String page = web.get("/page");
    assertTrue(page, page.contains("postData('ADM','SEDE');\">Amministratore</a>"));
    assertTrue(page.contains("postData('USR','NEG02');\">Utente</a>"));
    page = web.request("POST", "/page", "", "authorizationRole=ADM&authorizationProfile=SEDE")[1];
    assertTrue(page, page.contains("user=DOM\\gbianchi principal=gbianchi\nGiulia Bianchi ESS 0001\n"));
    assertTrue(page.contains("role=ADM (Amministratore)"));
    assertTrue(page.contains("params={CNO=12, STORE=00}"));
    web.get("/other");
    web.server.stop();

    // Exactly one login row is expected, recording the application code, the chosen role, the
    // local host name and the example's note.
    Connection conn = dataSource.getConnection();
    ResultSet rs = conn.createStatement().executeQuery("SELECT UTENTE, CODAPPL, CODRUOAPP, SERVERNAME, NOTE FROM WVAL.TWLOGIN");
    assertTrue(rs.next());
    assertEquals("GBIANCHI demo ADM " + InetAddress.getLocalHost().getHostName() + " esempio",
        rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
    assertFalse(rs.next());
    conn.close();
  }
}
