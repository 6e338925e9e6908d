package it.dalritix.esselunga.auth;

import it.dalritix.esselunga.auth.config.Configuration;
import it.dalritix.esselunga.auth.config.ConfigurationParser;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Un filtro per l'autorizzazione all'accesso a una risorsa protetta di
 * un'applicazione dopo che la componente di autenticazione ha riconosciuto un
 * utente collegato. Il compito del{@code AuthFilter} &egrave; quello di
 * recuperare i dati di autorizzazione che sono associati all'identit&agrave;
 * dell'utente e quindi reperire le configurazioni relative alla sicurezza
 * dell'applicazione specificati nel cosidetto 
 * <i>Deployment Descriptor Aggiuntivo</i> per consentire o negare
 * l'accesso a una applicazione e ai sui servizi/pagine. 
 * <p>
 * Il {@code AuthFilter} agisce in modo trasparente alle applicazioni 
 * web rispettando i contenuti definiti nel descrittore aggiuntivo 
 * anch'esso destinato ad essere usato in modo trasparente alle
 * applicazioni:
 * <ul> 
 * <li>permette l'accesso alle pagine solo a degli utenti autenticati;
 * <li> autorizza l'accesso alle pagine solo ad utenti che sono
 * stati riconosciuti dai servizi di autenticazione ed autorizzati a 
 * svolgere un determinato ruolo, ad esempio utenti appartenenti alla
 * struttura composta da Store Manager, CAT Manager regionali e utenti della
 * Direzione
 * <li>in base al ruolo, inizializza e rende disponibili dei parametri
 * relativi all'utente. Tali
 * parametri sono quelli necessari per svolgere l'applicazione come,
 * per esempio, il codice di filiale del promotore che collabora
 * con il cliente, il codice di cno del cliente autenticato, etc.
 * <li>memorizza nella sessione gli eventuali dati di autorizzazione 
 * ottenuti per poterli riusare nelle richieste successive.
 * </ul>
 * <p>
 * Tale componente di autorizzazione definisce la configurazione
 * alle risorse delle applicazioni attraverso il cosiddetto 
 * Deployment Descriptor Aggiuntivo.
 * 
 */

public abstract class AuthFilter implements Filter {

	/**
	 * Package name plus a dot, so AUTHDATA_SESSION_ATTR is
	 * "it.dalritix.esselunga.auth.authorizationData".
	 */
	private static final String PREFIX = new StringBuffer(AuthFilter.class.getPackage().getName()).append(".").toString();
	
	/**
	 * Chiave nella sessione di lavoro del componente di autorizzazione che
	 * identifica l'oggetto contenente la lista di parametri e la lista
	 * di ruoli specifici dell'utente ricevuti dal componente che implementa
	 * la funzionalit&agrave; di autorizzazione.
	 * @see AuthorizationData
	 */
	public static final String AUTHDATA_SESSION_ATTR = new StringBuffer(PREFIX).append("authorizationData").toString();

        /**
         * Chiave nella sessione di lavoro del componente di autorizzazione che
         * identifica l'indirizzo della pagina di provenienza
         */
	public static final String REFERR_SESSION_ATTR = "it.esselunga.wso.home";
        /**
         * Parametro della richiesta che identifica l'indirizzo della pagina di provenienza
        */
        public final static String REFERR_REQUEST_ATTR = "wsoHome";
	
	private static final String FORBIDDEN_MSG = 
			"Non si dispone delle autorizzazioni necessarie per l'accesso alla risorsa"  
			+ " richiesta.";
	private static final String CONFIG_LOCATION_PARAM = "configLocation";
	private static final String DEFAULT_CONFIG_LOCATION = "/WEB-INF/authConfig.xml";
	
	
	/**
	 * Chiave del {@code servletContext} della web application che identifica
	 * l'oggetto <code>Configuration</code> che contiene i dati
	 * di autorizzazione contenuti nel 
	 * <i>Deployment Descriptor Aggiuntivo</i>.
	 * @see Configuration
	 */
	public static final String CONFIG_CONTEXT_ATTR = "configuration";
	
	
	
	protected Configuration configuration;
	
        /**
         * Esegue il filtro di autorizzazione per l'accesso alle risorse di
         * un'applicazione. Le richieste DMZ non vengono processate e passano
         * direttamente al filtro successivo nella catena. Per le altre richieste
         * i dati di autorizzazione vengono letti dalla sessione; se assenti,
         * vengono recuperati a partire dalla richiesta, verificati rispetto alla
         * configurazione e salvati in sessione. Se i vincoli di sicurezza
         * dichiarativi sono soddisfatti la richiesta prosegue nella catena,
         * altrimenti viene restituito un errore 403.
         */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Creates a session when none exists; authorization data is cached in it across requests.
		HttpSession session = request.getSession();
		String username = request.getRemoteUser();
		
		// Checked before anything else, so close-session and DMZ requests also need an
		// authenticated user. The unchecked exception leaves the filter and goes to the container.
		if (username == null) //autenticazione fallita
			throw new UserNotAuthenticatedException();
		
		// Matched on the raw request URI, not the context-relative path. It is handled before the
		// DMZ check, so a close request never goes down the chain.
		if(request.getRequestURI().endsWith("/closeSession.do")) { //richiesta di chiusura sessione
			closeSession(request, response);		
			return;
		}
        // DMZ paths skip authorization entirely: no lookup, no session caching, and the chain gets
        // the unwrapped request.
        if (passesDmzSecurity(request)) {            
            chain.doFilter(request, response);
            return;
        }
		AuthorizationData authorizationData = 
			(AuthorizationData)session.getAttribute(AUTHDATA_SESSION_ATTR);
		// Resolved on every request, including when the data comes from the session.
		Principal principal = retrieveUserPrincipal(request);
		if (principal == null)
			//se la retrieveUserPrincipal non e' stata sovrascritta uso quello del container
			//per poi annidarlo nella HttpServletRequest che verra' passata al livello superiore
			principal = request.getUserPrincipal();
		// Runs once per session. After a successful load the data is cached, so roles and
		// parameters are not refreshed until the session ends.
		if (authorizationData == null) { //cioe' se i dati non sono ancora in sessione
            setRefererHome(request);
           
			// recupero i parametri e i ruoli
            authorizationData = retrieveAuthorizationData(request, response);
            
			// Nothing is cached here, so the next request retries the retrieval.
			if (authorizationData == null) //dati di autorizzazione non disponibili
				return; // si assume che la pagina di errore sia gia' stata scritta
			// Throws UserProfilationException before the session attribute is set, so incompatible
			// data is never cached. Access logging happens only on this path, once per session.
			checkCompatible(authorizationData);
			// loggo l'accesso se richiesto
			if (configuration.isLogEnabled())
				logAccess(username, authorizationData, 
						configuration.getLogNote());
			
			// recupero correttamente i dati di autorizzazione
			// quindi li metto in sessione
			session.setAttribute(AUTHDATA_SESSION_ATTR, authorizationData);

		} 
		
		// Evaluated on every request, because the constraints depend on path and method.
		if (passesDeclarativeSecurity(request, authorizationData)) {
			chain.doFilter(new AuthServletRequest(request, principal, authorizationData),
					servletResponse);
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, FORBIDDEN_MSG);
		}
	}

    private void setRefererHome(HttpServletRequest request) {       
        HttpSession session = request.getSession();
        String ret = (String) session.getAttribute(REFERR_SESSION_ATTR);
        //se il referer e' gia' in sessione non lo sostituisco
        if (ret==null) {//altrimenti uso l'header, il parametro della richiesta o, in mancanza di entrambi, NULL
            String refererRequest = request.getParameter(REFERR_REQUEST_ATTR);
            //se e' pervenuto nel Header leggo quello
            ret = (request.getHeader("Referer")!=null) ? request.getHeader("Referer") : ((refererRequest!=null) ? refererRequest : "NULL");
            session.setAttribute(REFERR_SESSION_ATTR, ret);
        } 
    }
    
	/**
	 * L'{@code AuthFilter} non recupera il <code>Principal</code>,
	 * cioè le informazioni circa l'utente loggato, se non espressamente 
	 * sovrascritto da una sottoclasse.
	 * @param request La richiesta di autorizzazione che la specializzazione
	 * utilizza per reperire i dati relativi all'utente.
	 * @return Il <code>Principal</code> dell'utente loggato.
	 */
	protected Principal retrieveUserPrincipal(HttpServletRequest request) {
	    return null;
	}
	
	
	/**
	 * Recupera i dati di autorizzazione relativi all'utente della richiesta
	 * passata a parametro. <br>
	 * Ogni implementazione del componente deve utilizzare i propri servizi per
	 * recuperare i dati di autorizzazione
	 * di ogni utente identificato dall'informazione 
	 * {@code Remote_User} (principale) della richiesta.
	 * @param request La richiesta del client.
	 * @param response La risposta che viene restituita al client.
	 * @return I dati di autorizzazione.
	 * @see AuthorizationData
	 *
	 */
	protected abstract AuthorizationData retrieveAuthorizationData(HttpServletRequest request, HttpServletResponse response);
	
	
	private boolean passesDeclarativeSecurity(HttpServletRequest request, AuthorizationData authorizationData) {
		String requestURL = getRequestPath(request);
		String method = request.getMethod();
                
		Roles roles = authorizationData.getRoles();

		// la lista e' gia' ordinata
		for (Iterator i = configuration.getSecurityConstraints().iterator(); i.hasNext(); ) {
			SecurityConstraint sc = (SecurityConstraint) i.next();
			String urlPattern = sc.getUrlPattern();
			String httpMethod = sc.getHttpMethod();
			if (
					(urlPattern.equals(requestURL) || 
							(urlPattern.endsWith("/*") && 
									requestURL.startsWith(urlPattern.substring(0, urlPattern.length() - 2)))) && 
									(httpMethod == null || httpMethod.equalsIgnoreCase(method))) {
				for (Iterator i2 = sc.getAllowedRoles().iterator(); i2.hasNext();) {
					String roleName = (String) i2.next();					
					// "*" admits any user holding at least one role. A user with no roles never
					// passes a matching constraint.
					if (roles.contains(roleName) || (!roles.isEmpty() && "*".equals(roleName)))
						return true;
				}
				// A matching constraint with no allowed roles, or none the user holds, denies
				// access.
				return false;
			}
		}
		return true; //l'URL richiesto non era controllato
	}
	
    private boolean passesDmzSecurity(HttpServletRequest request) {
        String requestURL = getRequestPath(request);

        Iterator dmzIt = configuration.getDmzConstraints().iterator();
        while (dmzIt.hasNext()) {
            String dmzUrl = (String) dmzIt.next();
            if (dmzUrl.endsWith("/*") && requestURL.startsWith(dmzUrl.substring(0, dmzUrl.length() - 1)))
                return true;
        }
        return false;
    }

    /**
     * Percorso della richiesta relativo al contesto, decodificato e
     * normalizzato dal container (servlet path + path info).
     */
    private static String getRequestPath(HttpServletRequest request) {
        // The context path is left out, so configured patterns are relative to the application.
        // For "/ctx/app/x" with servlet path "/app", the result is "/app/x".
        String path = request.getServletPath();
        String pathInfo = request.getPathInfo();
        if (path == null)
            path = "";
        if (pathInfo != null)
            path = path + pathInfo;
        return path;
    }
    
	/**
	 * Elimina la sessione HTTP dell'utente loggato e restituisce al 
	 * suo browser una pagina in cui invita il cliente a ricominciare
	 * la navigazione.
	 * @param request La richiesta del client.
	 * @param response La risposta che viene restituita al client.
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void closeSession(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {	
//  Gestione della sessione
        HttpSession session = request.getSession();
        // Invalidated before the page is written; the link then starts a new session at the
        // context root.
        session.invalidate();
        response.setContentType("text/html");
        //disabilito la cache della pagina
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache"); //per compatibilita' con HTTP/1.0
        // 0 is the epoch, so every cache treats the page as already expired.
        response.setDateHeader ("Expires", 0); //pagina gia' scaduta
        String url = request.getContextPath() + "/";
        final StringBuffer html = new StringBuffer();
        html.append("<html>\n")
            .append("<head>\n")
            .append("</head>\n")
            .append("<body>");

            html.append("<CENTER>");
            html.append("\n<H1>Sessione terminata</H1>");            
            html.append("\n<BR><BR><BR>");                        
            html.append("\n<A href='").append(url).append("'>Rientra...</A>");
            html.append("</CENTER>");

        html.append("\n</body>\n")
            .append("</html>");

        response.getWriter().write(html.toString());
        response.flushBuffer();
	}

	/**
	 * Verifica se il <i>Deployment Descriptor Aggiuntivo</i> possa
	 * funzionare con i dati di autorizzazione ricevuti
	 * dall'utente loggato.
	 * @param authorizationData I dati di autorizzazione relativi all'utente loggato.
	 * @see AuthorizationData
	 */
	private void checkCompatible(AuthorizationData authorizationData) {

		// pulisco eliminando tutti i parametri non dichiarati
		Parameters parameters = authorizationData.getParameters();
		Roles roles = authorizationData.getRoles();

		// Names are collected first and removed after the enumeration ends. parameters is the same
		// object that gets pruned.
		List discardedParams = new ArrayList();
		for (Enumeration e = parameters.getNames(); e.hasMoreElements(); ) {
			String paramName = (String) e.nextElement();
			if (!configuration.getDeclaredParameters().contains(paramName))
				discardedParams.add(paramName);
		}
		authorizationData.getParameters().remove(discardedParams);

		// Checked after pruning, against the parameters that remain.
		for (Iterator i = configuration.getRequiredParameters().iterator(); i.hasNext(); ) {
			String paramName = (String) i.next();
			if (!parameters.contains(paramName))
				throw new UserProfilationException(
						"il parametro obbligatorio " + paramName + " non è stato ricevuto");
		}
		for (Iterator i = roles.iterator(); i.hasNext(); ) {
			String roleName = (String) i.next();
			// Every received role must be declared; one undeclared role rejects the whole data
			// set.
			if (!configuration.getDeclaredRoles().contains(roleName))
				throw new UserProfilationException(
						"il ruolo " + roleName + " non è definito");
			Set requiredParameters = configuration.getRequiredParameters(roleName);
			for (Iterator i2 = requiredParameters.iterator(); i2.hasNext(); ) {
				String paramName = (String) i2.next();
				if (!parameters.contains(paramName))
					throw new UserProfilationException(
							"il parametro obbligatorio "+ paramName + " per il ruolo "
							+ roleName + " non è stato ricevuto");
			}
		}
	}


	/**
	 * Una specializzazione pu&ograve; sovrascrivere il metodo per agganciare
	 * le applicazioni a un proprio sistema di logging
	 * @param username Il nome dell'utente autenticato.
	 * @param authorizationData I dati di autorizzazione dell'utente.
	 * @param note La nota di log indicata nella configurazione.
	 */
	protected void logAccess(String username, AuthorizationData authorizationData,
			String note) {
	}

	
	
	public void init(FilterConfig filterConfig) throws ServletException {
		String configLocation = filterConfig.getInitParameter(CONFIG_LOCATION_PARAM);
		if (configLocation == null)
		  configLocation = DEFAULT_CONFIG_LOCATION;				
		// The path is relative to the web application root.
		InputStream is = filterConfig.getServletContext().getResourceAsStream(configLocation);
		ConfigurationParser p = new ConfigurationParser(is);
		p.parse();
		configuration = p.getConfiguration();
		// Must happen before any request, because passesDeclarativeSecurity stops at the first
		// match.
		configuration.sortSecurityConstraints();
		// Published under "configuration" so other components of the application can read it.
		filterConfig.getServletContext().setAttribute(CONFIG_CONTEXT_ATTR, configuration);
	}

	
	public void destroy() {
	}
	
}
