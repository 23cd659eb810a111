/*
 * Checks that the servlet listener reads the functor indicator and the implicit class object name
 * from context init parameters and adds a matching resolver to the JSP application context. The
 * resolver is captured from the mock and tried in a separate EL context.
 */
package evvivex.el.functor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class InstallFunctorListenerTest {

    @Test
    public void installsAResolverWithTheContextSettings() {
        ServletContext servletContext = mock(ServletContext.class);
        when(servletContext.getInitParameter("evvivex.el.functor.FunctorIndicator")).thenReturn("~");
        when(servletContext.getInitParameter("evvivex.el.functor.ImplicitClassObjectName")).thenReturn("cls");
        JspApplicationContext jspContext = mock(JspApplicationContext.class);
        JspFactory jspFactory = mock(JspFactory.class);
        when(jspFactory.getJspApplicationContext(servletContext)).thenReturn(jspContext);
        // The default JspFactory is static, so the listener finds the mocked JSP context through
        // it.
        JspFactory.setDefaultFactory(jspFactory);

        new InstallFunctorListener().contextInitialized(new ServletContextEvent(servletContext));

        ArgumentCaptor<ELResolver> resolver = ArgumentCaptor.forClass(ELResolver.class);
        verify(jspContext).addELResolver(resolver.capture());
        ExpressionFactory factory = ExpressionFactory.newInstance();
        StandardELContext context = new StandardELContext(factory);
        context.addELResolver(resolver.getValue());
        // With the indicator set to ~, the member name must be quoted as 'hypot~2' because ~
        // cannot appear in an EL identifier, and cls takes the place of the implicit class name.
        assertEquals(5.0, factory.createValueExpression(context, "${cls.java.lang.Math['hypot~2'][3][4]}", Object.class).getValue(context));
    }
}
