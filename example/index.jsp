<%@ page import="java.util.TreeMap, it.dalritix.esselunga.auth.AuthServletRequest, it.dalritix.esselunga.auth.validation.ValidationPrincipal" %>
<%
	AuthServletRequest auth = (AuthServletRequest) request;
	ValidationPrincipal principal = (ValidationPrincipal) auth.getUserPrincipal();
%>
<html>
<head><title>Security example</title></head>
<body>
<h1>Security example</h1>
<table>
<tr><td>principal</td><td><%= principal.getName() %></td></tr>
<tr><td>name</td><td><%= principal.getFirstName() %> <%= principal.getLastName() %></td></tr>
<tr><td>company / unit</td><td><%= principal.getSoc() %> / <%= principal.getCodaz() %></td></tr>
<tr><td>role</td><td><%= auth.getRole() %> (<%= auth.getRoleDescription() %>)</td></tr>
<tr><td>parameters</td><td><%= new TreeMap(auth.getUserParameterMap()) %></td></tr>
<tr><td>isUserInRole("ADM")</td><td><%= auth.isUserInRole("ADM") %></td></tr>
</table>
<p><a href="admin/index.html">admin area</a> | <a href="pub/index.html">public area</a> | <a href="closeSession.do">close session</a></p>
</body>
</html>
