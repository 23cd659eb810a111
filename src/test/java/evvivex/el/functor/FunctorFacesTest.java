/*
 * Checks that a functor can stand in for a Faces validator, value-change listener and action
 * method. A mocked FacesContext is made current and returns the shared EL context, and the test
 * registers its own resolver; the After method clears the current instance so no mock leaks into
 * other tests. Calls are recorded in a list that EL sees as the variable calls.
 */
package evvivex.el.functor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.ValidatorException;

import org.junit.After;
import org.junit.Test;

public class FunctorFacesTest {

    /** Gives the test access to the protected setter of the current FacesContext. */
    static abstract class CurrentFacesContext extends FacesContext {
        static void set(FacesContext facesContext) {
            setCurrentInstance(facesContext);
        }
    }

    /**
     * Named in EL as a three-argument validator; its ValidatorException must reach the caller with
     * its message, as the last check shows.
     */
    public static void reject(FacesContext facesContext, UIComponent component, Object value) {
        throw new ValidatorException(new FacesMessage("rejected " + value));
    }

    private final ExpressionFactory factory = ExpressionFactory.newInstance();

    private final StandardELContext context = new StandardELContext(factory);

    private Functor<?> functor(String expression) {
        return (Functor<?>) factory.createValueExpression(context, expression, Object.class).getValue(context);
    }

    @After
    public void clearFacesContext() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void validateValueChangeAndActionCallTheMethod() {
        context.addELResolver(new FunctorELResolver(new FunctorIdentification()));
        List<Object> calls = new ArrayList<Object>();
        context.getVariableMapper().setVariable("calls", factory.createValueExpression(calls, List.class));
        FacesContext facesContext = mock(FacesContext.class);
        when(facesContext.getELContext()).thenReturn(context);
        CurrentFacesContext.set(facesContext);
        UIComponent input = mock(UIComponent.class);

        // addAll$ is filled with calls only, so validate supplies the remaining arguments, and all
        // three land in the list in order.
        functor("${class.java.util.Collections.addAll$[calls]}").validate(facesContext, input, "v");
        assertEquals(Arrays.asList(facesContext, input, "v"), calls);

        ValueChangeEvent event = new ValueChangeEvent(input, "v", "w");
        // add$1_ leaves its one slot free, so the event itself becomes the fourth list element, at
        // index 3.
        functor("${calls.add$1_}").processValueChange(event);
        assertEquals(event, calls.get(3));

        // action turns the result 5.0 into its string form.
        assertEquals("5.0", functor("${class.java.lang.Math.hypot$2_[3][4]}").action());

        try {
            functor("${class.evvivex.el.functor.FunctorFacesTest.reject$3_}").validate(facesContext, input, "");
            fail();
        }
        catch (ValidatorException e) {
            assertEquals("rejected ", e.getFacesMessage().getSummary());
        }
    }
}
