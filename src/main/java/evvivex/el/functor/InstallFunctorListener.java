/*
 * When the servlet context starts, gets the JSP application context for it and adds a
 * FunctorELResolver built on a FunctorIdentification of that servlet context, so JSP EL evaluation
 * consults it. Shutdown does nothing.
 */
package evvivex.el.functor;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;

/**
 * simple listener class to install the FunctorELResolver as a JspApplicationContext ELResolver
 */
public class InstallFunctorListener implements ServletContextListener {
    
    public InstallFunctorListener() {
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent evt) {
        JspApplicationContext   jspContext = JspFactory.getDefaultFactory()
                                                .getJspApplicationContext(evt.getServletContext());
        
        // JspApplicationContext.addELResolver throws IllegalStateException once the application
        // has served a request, so this must run at context startup.
        jspContext.addELResolver(new FunctorELResolver(new FunctorIdentification(evt.getServletContext())));
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent evt) {
    
    }

}
