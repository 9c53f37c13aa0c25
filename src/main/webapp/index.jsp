<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fmt" uri="jakarta.tags.fmt" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><fmt:message key="index.title"/></title></head>
<body>
<h1><fmt:message key="index.heading"/></h1>
<p><fmt:message key="index.intro"/></p>
<ul>
  <li><a href="${pageContext.request.contextPath}/mcf-api-service/swagger-ui.html"><fmt:message key="index.apidocs"/></a></li>
  <li><a href="${pageContext.request.contextPath}/api/v2/health"><fmt:message key="index.apiv2"/></a></li>
</ul>
</body>
</html>
