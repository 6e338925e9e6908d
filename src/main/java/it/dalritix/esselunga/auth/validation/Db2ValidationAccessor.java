package it.dalritix.esselunga.auth.validation;

import it.dalritix.esselunga.auth.AuthException;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Accede al database di validation per l'applicazione.<br>
 * 
 * <p><strong>Configurazione</strong><br>
 * &lt;validation-accessor class="validation.Db2ValidationAccessor"&gt;<br>
 *  &lt;properties&gt;<br>
 *    &lt;set-property name="dataSourceName" value="jdbc/name"/&gt;<br>
 *  &lt;/properties&gt;<br>
 * &lt;/validation-accessor&gt;<br>
 * 
 * <p><strong>Parametri</strong><br>
 * <ul>
 * <li>dataSourceName: nome data source JNDI
 * </ul>
 */
public class Db2ValidationAccessor implements ValidationAccessor {

	/**
	 * Set only by setDataSourceName, which must be configured before any other method is called.
	 */
	private DataSource dataSource;

  
	/**
	 *  Setta il nome del data source
	 */
	public void setDataSourceName(String dataSourceName) {

		DataSource ds = null;

		try {
			// ottiene un riferimento al DataSource JNDI
			Context initCtx = new InitialContext();
			// The name is resolved under java:comp/env, so it is configured as a resource
			// reference such as jdbc/name.
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
			ds = (DataSource) envCtx.lookup(dataSourceName);
		}
		catch(NamingException e) {

			throw new AuthException("Errore nell'accesso al DB Validation: data source '" + dataSourceName + "' non trovato", e);
		}

		// A lookup that succeeds but yields null is also treated as not found.
		if(ds == null)
			throw new AuthException("Errore nell'accesso al DB Validation: data source '" + dataSourceName + "' non trovato");

		this.dataSource = ds;
	}  


	/**
	 * Ricava l'autorizzazione dal db di validation.<br>
	 * 
	 * @exception UndefinedApplicationException quando il codice applicazione non viene trovato
	 */
	public ValidationData getData(String username, String applicationCode) {

		// statement per il controllo della presenza del codice applicazione
		String applicationSql =
			"SELECT COUNT(*) " +
			"FROM WVAL.TWEBAPP " +
			"WHERE CODAPPL = ?";

		// statement per il calcolo del set di ruoli e parametri
		String roleSql =
			"SELECT AUTRZ.CODRUOAPP AS ROLE, RTRIM(ROLES.DESCRIZIONE) AS ROLE_DESCR, AUTRZ.CODGRUPPO AS PROFILE, RTRIM(PROFILES.DESCRIZIONE) AS PROFILE_DESCR " + 
			"FROM WVAL.TWUG AS UG, WVAL.TWUTE AS UTE, WVAL.TWAUTRZ AS AUTRZ, WVAL.TWRUOAP AS ROLES, WVAL.TWGRUP AS PROFILES " +
			"WHERE UG.UTENTE = ? " +
			"AND AUTRZ.CODAPPL = ?  " +
			"AND AUTRZ.CODGRUPPO = UG.CODGRUPPO " +
			"AND UG.UTENTE = UTE.UTENTE " +
			"AND AUTRZ.CODRUOAPP = ROLES.CODRUOAPP " +
			"AND AUTRZ.CODGRUPPO = PROFILES.CODGRUPPO " +
			"ORDER BY ROLE DESC FOR READ ONLY OPTIMIZE FOR 50 ROWS WITH UR";

		// statement per il calcolo dei parametri di profilo
		String profileSql = 
			"SELECT RTRIM(PARAMETRO) AS PARAM_NAME, RTRIM(VALORE) AS PARAM_VALUE " +
			"FROM WVAL.TWUPAR  " +
			"WHERE UTENTE = ? " +
			"AND CODGRUPPO = ? FOR READ ONLY  " +
			"OPTIMIZE FOR 20 ROWS WITH UR";

		String rolesDescrSql =
			"SELECT A.CODRUOAPP, A.DESCRIZIONE "+
			"FROM WVAL.TWRUOAP A, WVAL.TWAPRA B  "+
			"WHERE A.CODRUOAPP = B.CODRUOAPP " +
			"AND B.CODAPPL= ?"+
			" FOR READ ONLY  "+ 
			"OPTIMIZE FOR 20 ROWS WITH UR ";

		// nel database di validation gli utenti e le applicazioni hanno codici maiuscoli
		username = username.toUpperCase();
		// Both inputs must be non-null. Matching uses upper-case codes; for example, "abc" is
		// looked up as "ABC".
		applicationCode = applicationCode.toUpperCase();
    
		// struttura dei dati di validation da restituire
		Map roles = new HashMap();
		Map rolesDescription = new HashMap();
		Map profiles = new HashMap();
 
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
		}
		catch(Exception e) {
			throw new AuthException("Impossibile connettersi al DB Validation", e);
		}

		PreparedStatement applicationPstmt = null;
		PreparedStatement rolePstmt = null;
		PreparedStatement rolesDescrPstmt = null;
		PreparedStatement profilePstmt = null;

		try {
			applicationPstmt = conn.prepareStatement(applicationSql);
			rolePstmt = conn.prepareStatement(roleSql);
			profilePstmt = conn.prepareStatement(profileSql);
      
			// controllo sull'applicazione
			applicationPstmt.setString(1, applicationCode);
			ResultSet applicationRs = applicationPstmt.executeQuery();
			// COUNT(*) always returns exactly one row, so the result of next() is not checked.
			applicationRs.next();
			// UndefinedApplicationException is not an SQLException, so it passes the catch below
			// and the finally block still runs.
			if(applicationRs.getInt(1) == 0)
				throw new UndefinedApplicationException(applicationCode);

			// query ruoli e profili
			rolePstmt.setString(1, username);
			rolePstmt.setString(2, applicationCode);

			ResultSet roleRs = rolePstmt.executeQuery();

			// A profile can appear under several roles. Each profile code is built once, and the
			// same object is attached to every role. For rows (R1,P1) and (R2,P1), the parameter
			// query runs once and both roles share P1.
			while(roleRs.next()) {

				// codice e descrizione del ruolo focalizzato
				String roleCode = roleRs.getString("ROLE");
				String roleDescr = roleRs.getString("ROLE_DESCR");

				// codice e descrizione del profilo focalizzato
				String profileCode = roleRs.getString("PROFILE");
				String profileDescr = roleRs.getString("PROFILE_DESCR");

				// individua il ruolo focalizzato
				ValidationRole role = (ValidationRole)roles.get(roleCode);
				if(role == null) {

					// se il ruolo focalizzato non e' ancora stato individuato,
					// crea un nuovo oggetto intermedio e aggiunge il ruolo alla struttura
					role = new ValidationRole(roleCode, roleDescr);
					roles.put(roleCode, role);
				}

				// individua il profilo focalizzato
				ValidationProfile profile = (ValidationProfile)profiles.get(profileCode);
				if(profile == null) {

					// se il profilo focalizzato non e' ancora stato individuato,
					// crea un nuovo oggetto intermedio e aggiunge il profilo alla struttura
					profile = new ValidationProfile(profileCode, profileDescr);

					// recupera i parametri associati al profilo focalizzato
					profilePstmt.setString(1, username.toUpperCase());
					profilePstmt.setString(2, profileCode);
					ResultSet profileRs = profilePstmt.executeQuery();
					while(profileRs.next()) {
						String paramName = profileRs.getString("PARAM_NAME");
						String paramValue = profileRs.getString("PARAM_VALUE");
						profile.addParameter(paramName, paramValue);
					}

					// aggiunge il profilo alla struttura
					profiles.put(profileCode, profile);
				}

				// associa il profilo focalizzato al ruolo focalizzato
				role.addProfile(profile);
			}

			// This is prepared late, so if an earlier step fails, this statement is still null in
			// the finally block.
			rolesDescrPstmt = conn.prepareStatement(rolesDescrSql);
			rolesDescrPstmt.setString(1, applicationCode);
			ResultSet rolesDescrRs = rolesDescrPstmt.executeQuery();
			while(rolesDescrRs.next()){
				String roleCode = rolesDescrRs.getString("CODRUOAPP");
				String roleDescr = rolesDescrRs.getString("DESCRIZIONE");
				rolesDescription.put(roleCode, roleDescr);
			}

		}
		catch(SQLException e) {
			throw new AuthException("Errore nell'accesso al DB Validation", e);
		}
		finally {
			// A statement that was never prepared is null here. The exception from close is
			// swallowed like any other close failure.
			try { applicationPstmt.close(); } catch(Exception ignored) {}
			try { rolePstmt.close(); } catch(Exception ignored) {}
			try { rolesDescrPstmt.close(); } catch(Exception ignored) {}
			try { profilePstmt.close(); } catch(Exception ignored) {}
			try { conn.close(); } catch(Exception ignored) {}
		}

		ValidationData validationData = new ValidationData();
		// Role order from the query is not kept, because roles are collected in a HashMap and
		// passed as a HashSet. A user with no rows gets an empty role set rather than an error.
		validationData.setRoles(new HashSet(roles.values()), rolesDescription);

		return validationData;
	}



	public ValidationPrincipal getPrincipal(String username) {

		String sql =
			"SELECT RTRIM(NOME) AS FIRST_NAME, RTRIM(COGNOME) AS LAST_NAME, SOC, RTRIM(CODAZ) AS CODAZ " +
			"FROM WVAL.TWUTE " +
			"WHERE UTENTE = ?";

		ValidationPrincipal validationPrincipal = new ValidationPrincipal();
		// Stores the username in its original case; only the query uses the upper-case form.
		validationPrincipal.setUsername(username);
		username = username.toUpperCase();

		Connection conn = null;
		try {
			conn = dataSource.getConnection();
		}
		catch(Exception e) {
			throw new AuthException("Impossibile connettersi al DB Validation", e);
		}

		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(sql);

			// nome e cognome dell'utente
			pstmt.setString(1, username);
			ResultSet rs = pstmt.executeQuery();
      
			// imposta il nome e cognome nell'oggetto intermedio restituito
			if(rs.next()) {
				validationPrincipal.setFirstName(rs.getString("FIRST_NAME"));
				validationPrincipal.setLastName(rs.getString("LAST_NAME"));
				validationPrincipal.setSoc(rs.getString("SOC"));
				validationPrincipal.setCodaz(rs.getString("CODAZ"));
			}
		}
		catch(SQLException e) {
			throw new AuthException("Errore nell'accesso al DB Validation", e);
		}
		finally {
			try { pstmt.close(); } catch(Exception ignored) {}
			try { conn.close(); } catch(Exception ignored) {}
		}

		return validationPrincipal;
	}


	public void logAccess(String username, String appCode, String role, String note) {
		
		String sql =
			"INSERT INTO WVAL.TWLOGIN (UTENTE, CODAPPL, CODRUOAPP, SERVERNAME , NOTE) " + 
			"VALUES(? , ? , ? , ? , ?)";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		// A failed host name lookup does not prevent the insert.
		String hostName = "";
		
		try {
			InetAddress inet = InetAddress.getLocalHost();
			hostName = inet.getHostName();
		}
		catch(Exception e) { /*inet error*/ }
		
		try {
			conn = dataSource.getConnection();
			pstmt = conn.prepareStatement(sql);
			
			// Only the username is upper-cased here; appCode and role are stored as given.
			pstmt.setString(1,username.toUpperCase());
			pstmt.setString(2,appCode);
			pstmt.setString(3,role);
			pstmt.setString(4,hostName);
			pstmt.setString(5,note);
			
			pstmt.executeUpdate();
			
		}
		catch(Exception e) { /*insertLog*/ }
		finally {
			try { pstmt.close(); } catch(Exception ignored) {}
			try { conn.close(); } catch(Exception ignored) {}
		}		
	}
}
