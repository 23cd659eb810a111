/*
 * Checks that the define tag evaluates its deferred value expression and binds the result under
 * its var name, so a later expression can read it. The mocks route the tag's page and JSP
 * application lookups to one shared EL context and factory.
 */
package evvivex.el.tags;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.junit.Test;

import evvivex.el.functor.FunctorELResolver;
import evvivex.el.functor.FunctorIdentification;

public class DefineTagTest {

    @Test
    public void bindsTheEvaluatedValueExpression() throws Exception {
        ExpressionFactory factory = ExpressionFactory.newInstance();
        StandardELContext context = new StandardELContext(factory);
        context.addELResolver(new FunctorELResolver(new FunctorIdentification()));
        PageContext page = mock(PageContext.class);
        when(page.getELContext()).thenReturn(context);
        JspApplicationContext jspContext = mock(JspApplicationContext.class);
        when(jspContext.getExpressionFactory()).thenReturn(factory);
        JspFactory jspFactory = mock(JspFactory.class);
        when(jspFactory.getJspApplicationContext(any())).thenReturn(jspContext);
        // Any servlet context maps to the mocked JSP context, so the tag reaches the same factory.
        JspFactory.setDefaultFactory(jspFactory);

        DefineTag tag = new DefineTag();
        tag.setJspContext(page);
        tag.setVar("side");
        tag.setValue(factory.createValueExpression(context, "#{class.java.lang.Math.hypot$2[3][4]}", Object.class));
        tag.doTag();

        // side yields 5.0, the hypot of 3 and 4 that the deferred expression computes.
        assertEquals(5.0, factory.createValueExpression(context, "${side}", Object.class).getValue(context));
    }
}
