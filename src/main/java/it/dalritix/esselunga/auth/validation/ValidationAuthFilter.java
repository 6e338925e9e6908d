package it.dalritix.esselunga.auth.validation;

import it.dalritix.esselunga.auth.AuthException;
import it.dalritix.esselunga.auth.AuthFilter;
import it.dalritix.esselunga.auth.AuthorizationData;
import it.dalritix.esselunga.auth.Parameters;
import it.dalritix.esselunga.auth.Roles;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements a filter for authentication/authorization to be used for web
 * application protection.
 * Authentication and authorization are performed through Validation<br>
 * <br>
 * Besides the parameters handled by <code>AuthFilter</code>, this filter reads
 * the following parameters from the configuration file of the web application.
 * <ul>
 * <li><b>validationAccessorClass</b>
 * (optional, default is "Db2ValidationAccessor") allows users to provide a custom
 * implementation of the ValidationAccessor interface to access the Validation
 * infrastructure.
 * It states the fully qualified class name of an implementation of the
 * it.dalritix.esselunga.auth.validation.ValidationAccessor interface.</li>
 * <li><b>validationDataSource</b>
 * (optional, used only if Db2ValidationAccessor is used)
 * states the name of the Datasource used by the accessor.</li>
 * </ul>
 */

public class ValidationAuthFilter extends AuthFilter {
  /**
   * These fields are filled once in init and then only read while requests are filtered.
   */
  private ValidationAccessor validationAccessor;
  private String applicationCode;
  private String menuJsp;
  private boolean j2eeMode;

  private static final String DATA_SESSION_ATTR = "validationData";
  private static final String VALIDATION_ACCESSOR_CONFIG_PARAM =
      "validationAccessorClass";
  private static final String VALIDATION_DATASOURCE_CONFIG_PARAM =
      "validationDataSource";
  // Resolved once when the class loads. If the default accessor class is absent, loading this
  // filter fails with NoClassDefFoundError, before init is ever reached.
  private static final Class DEFAULT_VALIDATION_ACCESSOR = Db2ValidationAccessor.class;

  private static final String BOUNCE_MSG = "Profili disponibili:";
  private static final String ROLE_REQ_PARAM = "authorizationRole";
  private static final String PROFILE_REQ_PARAM = "authorizationProfile";
  private static final String LINKS_REQUEST_ATTR = "links";

 /**
  * <p> This method is inherited from  AuthFilter. For specific information
  * refer to the AuthFilter class documentation. <br>
  * @param request the servlet request containing details about the accessing
  *                user.
  * @return a principal containing user information
  */
  protected Principal retrieveUserPrincipal(HttpServletRequest request) {
    //manually stripping domain name from username
    String username = request.getRemoteUser();
    // Keeps only the text after the first backslash, so "DOM\\jdoe" becomes "jdoe" and "A\\B\\c"
    // becomes "B\\c". The same stripping is used in retrieveAuthorizationData and logAccess, so
    // lookups and log entries use the same id.
    if(username.indexOf("\\")!=-1) username = username.substring(username.indexOf("\\")+1);
    return validationAccessor.getPrincipal(username);
  }

 /**
  * <p> This method is inherited from  AuthFilter. For specific information
  * refer to the AuthFilter class documentation. <br>
  * It performs the logic needed to obtain user authorization data for the
  * application  through Validation. This implementation
  * uses the remote user of the request (without domain name)
  * to retrieve roles/profiles from Validation.<br>
  * If multiple distinct roles of profiles are associated to the retrieved user
  * a selection page is generated.<br>
  * @param request the http request containing role or profile data (browser
  *                redirections)
  * @param response the http response used for the selection page
  * @return the authorization data for the user, or <code>null</code> if a
  *         selection page has been generated or no selection data is available
  */
  protected AuthorizationData retrieveAuthorizationData(HttpServletRequest request,HttpServletResponse response) {
    //nessuna scelta di ruolo/profilo in richiesta (scelta dalla pagina di menu)
    if(request.getParameter(ROLE_REQ_PARAM)==null && request.getParameter(PROFILE_REQ_PARAM)==null) {
      //recupero i dati di autorizzazione da Validation
      //getting requesting user id
      String username = request.getRemoteUser();
      if(username.indexOf("\\")!=-1) username = username.substring(username.indexOf("\\")+1);
      // Reached only when neither selection parameter is in the request, i.e. on a first access
      // rather than a post back from the selection page.
      ValidationData data = validationAccessor.getData(username,applicationCode);

      //deciding whether to bounce
      if(j2eeMode) {
        // In j2ee mode all roles are granted anyway, so only distinct profiles matter. Two roles
        // sharing one profile do not produce a selection page.
        Set profiles = data.getFlattenedProfiles();
        if (profiles.size() > 1) {
          // A null return means the response already holds the selection page. The user's choice
          // comes back as a post carrying the two request parameters.
          generateBounce(request,response,data);
          return null;
        }
      }
      else {
        //if data contains multiple roles or multiple profiles
        if (data.containsMultipleRoles() || data.containsMultipleProfiles()) {
          // Outside j2ee mode, a single role with several profiles also forces a choice.
          generateBounce(request,response,data);
          return null;
        }

      }
      return getAuthData(data);
    }
    else {
      // Either parameter being present, even as an empty string, routes the request here.
      return handleBounce(request);
    }
  }

 /**
  * Generates a page in the response that allows the user to select the desired
  * profile/role when filtered application is requested.
  * @param request the servlet request
  * @param response the servlet response
  * @param data user authorization data retrieved from Validation
  */
 private void generateBounce(HttpServletRequest request,HttpServletResponse response,ValidationData data) {
  List links = new ArrayList();
  // Stored before rendering so the post back can resolve the chosen codes. Without it,
  // handleBounce returns null.
  request.getSession().setAttribute(DATA_SESSION_ATTR,data);

  response.setContentType("text/html");
  // The selection page must not be cached. Expires 0 is the epoch, so it is already stale.
  response.setHeader("Cache-Control", "no-cache");
  response.setHeader("Pragma", "no-cache");
  response.setDateHeader("Expires", 0);
  //generating html
  StringBuffer html = new StringBuffer();
  html.append("<html><head>");
  html.append("<script language=\"javaScript\">");
  // The anchors call postData, which fills the hidden fields and submits. The form has no action,
  // so it posts back to the same URL and passes through this filter again.
  html.append("function postData(role,profile){");
  html.append("authForm.authorizationRole.value=role;");
  html.append("authForm.authorizationProfile.value=profile;");

  html.append("authForm.submit();}");
  html.append("</script></head>");
  html.append("<body><form name=\"authForm\" method=\"post\">");
  html.append("<input type=\"hidden\" name=\"authorizationRole\" value=\"\">");
  html.append("<input type=\"hidden\" name=\"authorizationProfile\" value=\"\">");
  html.append(BOUNCE_MSG).append("<br><br>");

  // A role-level choice is offered only outside j2ee mode, with one link per role/profile pair.
  if(!j2eeMode && data.containsMultipleRoles()) {
    //actual choice has to be made between roles
    Iterator r = data.getRoles().iterator();
    while (r.hasNext()) {
      ValidationRole role = (ValidationRole) r.next();
      Iterator p = role.getProfiles().iterator();
      //loop on profiles
      while (p.hasNext()) {
        StringBuffer link = new StringBuffer();
        StringBuffer label = new StringBuffer();

        ValidationProfile profile = (ValidationProfile) p.next();
        html.append("<a href=\"");
        link.append("javascript:postData('");
        link.append(role.getCode()).append("','").append(profile.getCode());
        link.append("');");
        html.append(link);
        html.append("\">");

        //if multiple profiles--> print both role descr and profile descr
        label.append(role.getDescr());
        // Example label: "Admin" for a role with one profile, "Admin - Sede" when the role has
        // several.
        if (role.containsMultipleProfiles()) {
          label.append(" - ").append(profile.getDescr());
        }
        html.append(label);
        html.append("</a><br>");
        //generating bean for jstl
        BeLinkSecelta beLink = new BeLinkSecelta(link.toString(), label.toString());
        links.add(beLink);
      }
    }
  }
  else {
    //different profiles of same role (or j2ee mode)--> choice is made between profiles only
    Iterator p = data.getFlattenedProfiles().iterator();
    //loop on profiles
    while (p.hasNext()) {
      ValidationProfile profile = (ValidationProfile) p.next();
      StringBuffer link = new StringBuffer();
      StringBuffer label = new StringBuffer();

      html.append("<a href=\"");
      link.append("javascript:postData('','");
      link.append(profile.getCode());
      link.append("');");
      html.append(link);
      html.append("\">");

      label.append(profile.getDescr());
      html.append(label);
      html.append("</a><br>");
      //generating bean for jstl
      BeLinkSecelta beLink = new BeLinkSecelta(link.toString(), label.toString());
      links.add(beLink);
    }
  }

  html.append("</body></html>");
  try {
    // With menuJsp configured, the HTML built above is discarded and only the links list is used.
    if (menuJsp == null) {
      //if custom view is not specified, use plain html
      response.getWriter().write(html.toString());
      response.flushBuffer();
    }
    else {
      //forward request to jsp
      RequestDispatcher disp = request.getRequestDispatcher(menuJsp);
      // Must be set before forward, since the JSP reads it during the forward.
      request.setAttribute(LINKS_REQUEST_ATTR, links);
      disp.forward(request, response);
    }
  }
  catch (Exception e) {
    // Any write or forward failure is rethrown as AuthException.
    throw new AuthException("Errore nella generazione della pagina di selezione", e);
  }
 }

 /**
  * Handles forwarded request when choice is needed between profiles.
  *
  * @param request the servlet request
  * @return if present, authorization data explicitly chosen by user
  */
  private AuthorizationData handleBounce(HttpServletRequest request) {
    //retrieving data from session
    ValidationData data = (ValidationData)request.getSession().getAttribute(DATA_SESSION_ATTR);
    // No data in session, for example after the session was lost, yields no authorization.
    if(data==null) return null;

    //retrieving data from request
    String selectedRole = request.getParameter(ROLE_REQ_PARAM);
    String selectedProfile = request.getParameter(PROFILE_REQ_PARAM);
    // Hidden fields posted empty are treated as absent.
    if("".equals(selectedRole)) selectedRole = null;
    if("".equals(selectedProfile)) selectedProfile = null;

    Set roleSet = new HashSet();
    ValidationProfile validationProfile = null;
    //without a selected role, every role holding the selected profile is adopted
    Iterator r = data.getRoles().iterator();
    while(r.hasNext()) {
      ValidationRole role = (ValidationRole)r.next();
      String roleCode = role.getCode();
      if(selectedRole!=null) {
        //skipping wrong roles
        if(!roleCode.equals(selectedRole)) continue;
      }
      Iterator p = role.getProfiles().iterator();
      while(p.hasNext()) {
        ValidationProfile profile = (ValidationProfile)p.next();
        // With no profile selected, equals(null) is false, so roleSet stays empty.
        if(profile.getCode().equals(selectedProfile)) {
          //selected profile belongs to this role
          roleSet.add(roleCode);
        }
      }
    }

    if (selectedProfile != null) { //choice between profiles
      //looking for the selected profile
      Iterator p = data.getFlattenedProfiles().iterator();
      while(p.hasNext()){
        ValidationProfile profile = (ValidationProfile)p.next();
        // If codes repeat, the last match in iteration order wins.
        if(profile.getCode().equals(selectedProfile)){
          validationProfile = profile;
        }
      }
    }
    else { //no profile selected: adopting the first profile
      // "First" follows HashSet iteration order, which is not defined by the data.
      validationProfile = (ValidationProfile)data.getFlattenedProfiles().iterator().next();
    }
    // A profile code that is not among the stored profiles yields no authorization either.
    if(validationProfile==null) return null;
    return new AuthorizationData(new Roles(roleSet, data.getRolesDescription()),
                                     new Parameters(validationProfile.getParameters()));

  }

 /**
  * Returns authorization data (obtained from Validation) corresponding to the
  * "first" role/profile associated to the user.
  * @param data data obtained from validation
  * @return the role and profile data of the user
  */
  private AuthorizationData getAuthData(ValidationData data) {
    Set roleSet = new HashSet();
    Map paramMap = new HashMap();
    // j2ee mode grants every role code and takes parameters from one flattened profile. Otherwise
    // only one role and one of its profiles are used. Either way, "first" is set iteration order.
    if(j2eeMode) {
      //constructing map and collection
      Iterator r = data.getRoles().iterator();
      while (r.hasNext()) {
        ValidationRole validationRole = (ValidationRole) r.next();
        roleSet.add(validationRole.getCode());

      }
      // A user without profiles gets roles but an empty parameter map.
      if(!data.getFlattenedProfiles().isEmpty()) {
        ValidationProfile profile = (ValidationProfile)data.getFlattenedProfiles().iterator().next();
        paramMap.putAll(profile.getParameters());
      }
    }
    else {
      //MODALITA USO PROFILO UNICO...
      if (!data.getRoles().isEmpty()) {
        // With no roles, both the role set and the parameters stay empty.
        ValidationRole validationRole = (ValidationRole) data.getRoles().iterator().next();
        roleSet.add(validationRole.getCode());
        if (!validationRole.getProfiles().isEmpty()) {
          ValidationProfile profile = (ValidationProfile) validationRole.getProfiles().
              iterator().next();
          paramMap.putAll(profile.getParameters());
        }
      }
    }
    return new AuthorizationData(new Roles(roleSet, data.getRolesDescription()), new Parameters(paramMap));
  }

 /**
  * Writes in authorization log that user has been authorized to perform the
  * filtered request with the given authorization data.
  * @param username the accessing user's id
  * @param authorization an object containing details about the user's authorization association
  * @param note a note describing the request
  */
  protected void logAccess(String username,AuthorizationData authorization,String note) {
    Roles roles = authorization.getRoles();
    String role = null;
    if(username.indexOf("\\")!=-1) username = username.substring(username.indexOf("\\")+1);
    // Log role: "" for none, "j2ee" for several, else the single role code.
    if(roles.isEmpty()) role = "";
    else if(roles.isMultiple()) role = "j2ee";
    else role = roles.getSingleRole();
    validationAccessor.logAccess(username,applicationCode,role,note);
  }

 /**
  * Initializer method.
  * @param config attributes provided in configuration file
  * @throws ServletException if the superclass initialization fails
  */
  public void init(FilterConfig config) throws ServletException{
    // The values below are read from configuration only after super.init has run.
    super.init(config);
    applicationCode = configuration.getApplicationCode();
    j2eeMode = configuration.isJ2eeMode();
    menuJsp = configuration.getMenuJsp();

    String validationAccessorClass = config.getInitParameter(VALIDATION_ACCESSOR_CONFIG_PARAM);
    String dataSource = config.getInitParameter(VALIDATION_DATASOURCE_CONFIG_PARAM);
    // A missing validationAccessorClass parameter falls back to Db2ValidationAccessor.
    if(validationAccessorClass==null)
      validationAccessorClass = DEFAULT_VALIDATION_ACCESSOR.getName();
    try{
      //instantiating accessor
      validationAccessor = (ValidationAccessor)Class.forName(validationAccessorClass).newInstance();
      // Only this accessor receives validationDataSource, possibly null when unconfigured. Other
      // implementations ignore the parameter.
      if(validationAccessor instanceof Db2ValidationAccessor) { //connection handling depends upon implementation
        ((Db2ValidationAccessor)validationAccessor).setDataSourceName(dataSource);
      }
    }
    catch(Exception e) {
      // Covers a missing class, a failed instantiation or a class of the wrong type, reporting the
      // configured class name.
      throw new AuthException(new StringBuffer("Errore nell'istanziare la classe di accesso a Validation: ").
                              append(validationAccessorClass).toString(),e);
    }
  }

}
