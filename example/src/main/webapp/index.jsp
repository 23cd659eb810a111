<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="e" uri="urn:evvivex:el" %>
<!DOCTYPE html>
<html>
<head><title>evvivex-el in JSP</title></head>
<body>
<h1>Functor expressions</h1>
<table border="1">
  <tr><td>static method</td><td>\${class.java.lang.Math.hypot$2[3][4]}</td><td>${class.java.lang.Math.hypot$2[3][4]}</td></tr>
  <tr><td>static field</td><td>\${class.java.lang.Math.PI}</td><td>${class.java.lang.Math.PI}</td></tr>
  <tr><td>class</td><td>\${class.java.lang.String.class}</td><td>${class.java.lang.String.class}</td></tr>
  <tr><td>constructor</td><td>\${class.java.util.Locale.new$2['en']['GB']}</td><td>${class.java.util.Locale.new$2['en']['GB']}</td></tr>
  <tr><td>method on an object</td><td>\${'abc'.toUpperCase$0}</td><td>${'abc'.toUpperCase$0}</td></tr>
  <tr><td>deferred</td><td>\${class.java.lang.Math.hypot$2_[3][4].result}</td><td>${class.java.lang.Math.hypot$2_[3][4].result}</td></tr>
  <tr><td>varargs</td><td>\${class.java.util.Arrays.asList$['a']['b'].result}</td><td>${class.java.util.Arrays.asList$['a']['b'].result}</td></tr>
</table>
<h1>EL functions</h1>
<table border="1">
  <tr><td>\${e:staticMethod('java.lang.Math', 'hypot', 2, false)[3][4]}</td><td>${e:staticMethod('java.lang.Math', 'hypot', 2, false)[3][4]}</td></tr>
  <tr><td>\${e:staticField('java.lang.Math', 'PI')}</td><td>${e:staticField('java.lang.Math', 'PI')}</td></tr>
  <tr><td>\${e:dynamicMethod('abc', 'toUpperCase', 0, false)}</td><td>${e:dynamicMethod('abc', 'toUpperCase', 0, false)}</td></tr>
  <tr><td>\${e:constructor('java.util.Locale', 2, true)['en']['GB'].result}</td><td>${e:constructor('java.util.Locale', 2, true)['en']['GB'].result}</td></tr>
  <tr><td>\${e:invokeStatic('java.lang.Math', 'hypot', e:params(3, 4))}</td><td>${e:invokeStatic('java.lang.Math', 'hypot', e:params(3, 4))}</td></tr>
  <tr><td>\${e:invokeDynamic('abc', 'length', e:params0())}</td><td>${e:invokeDynamic('abc', 'length', e:params0())}</td></tr>
  <tr><td>\${e:invokeDynamic('abc', 'concat', e:params1('def'))}</td><td>${e:invokeDynamic('abc', 'concat', e:params1('def'))}</td></tr>
  <tr><td>\${e:invokeConstructor('java.util.Locale', e:params2('en', 'GB'))}</td><td>${e:invokeConstructor('java.util.Locale', e:params2('en', 'GB'))}</td></tr>
</table>
<h1>The define tag</h1>
<e:define var="side" value="${class.java.lang.Math.hypot$2[6][8]}"/>
<e:define var="later" value="#{class.java.lang.Math.hypot$2[5][12]}"/>
<p>&lt;e:define var="side" value="\${class.java.lang.Math.hypot$2[6][8]}"/&gt; then \${side}: ${side}</p>
<p>&lt;e:define var="later" value="\#{class.java.lang.Math.hypot$2[5][12]}"/&gt; then \${later}: ${later}</p>
<p><a href="faces.xhtml">The JSF page</a></p>
</body>
</html>
