/*
 * Evaluates EL strings through a context whose resolver is a FunctorELResolver and checks what the
 * functor syntax yields for static methods, fields, class objects, constructors, instance methods,
 * nested classes and varargs, and which messages failures carry. A number after the dollar fixes
 * the argument count, a trailing underscore returns the filled Functor instead of its result, and
 * a bare dollar keeps taking arguments until result is read.
 */
package evvivex.el.functor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;

import org.junit.Test;

public class FunctorExpressionTest {

    private final ExpressionFactory factory = ExpressionFactory.newInstance();

    private final FunctorELResolver resolver = new FunctorELResolver(new FunctorIdentification());

    private final StandardELContext context = new StandardELContext(factory);

    public FunctorExpressionTest() {
        // Registered once here so that every eval call sees functor names.
        context.addELResolver(resolver);
    }

    private Object eval(String expression) {
        return factory.createValueExpression(context, expression, Object.class).getValue(context);
    }

    @Test
    public void resolvesEachKindOfFunctor() {
        // The two bracketed arguments, 3 and 4, fill hypot$2, which then calls Math.hypot and
        // gives 5.0.
        assertEquals(5.0, eval("${class.java.lang.Math.hypot$2[3][4]}"));
        assertEquals(Math.PI, eval("${class.java.lang.Math.PI}"));
        assertEquals(String.class, eval("${class.java.lang.String.class}"));
        assertEquals(new Locale("en", "GB"), eval("${class.java.util.Locale.new$2['en']['GB']}"));
        assertEquals("ABC", eval("${'abc'.toUpperCase$0}"));
        assertTrue(eval("${class.java.lang.Math.hypot$2_[3][4]}") instanceof Functor);
        assertEquals(5.0, eval("${class.java.lang.Math.hypot$2_[3][4].result}"));
        assertEquals(Arrays.asList("a", "b"), eval("${class.java.util.Arrays.asList$['a']['b'].result}"));
        assertEquals(double.class, resolver.getCommonPropertyType(context, eval("${class.java.lang.Math.hypot$2}")));
    }

    @Test
    public void resolvesNestedClasses() {
        assertEquals(Character.UnicodeBlock.BASIC_LATIN, eval("${class.java.lang.Character.UnicodeBlock.BASIC_LATIN}"));
    }

    @Test
    public void packsVarargsIntoTheDeclaredArrayType() {
        assertEquals(Paths.get("a", "b", "c"), eval("${class.java.nio.file.Paths.get$3['a']['b']['c']}"));
    }

    @Test
    public void failsWithTheBundleMessage() {
        try {
            eval("${'abc'.noSuchMethod$0}");
            fail();
        }
        catch (ELException e) {
            // A missing method arrives as an ELException that wraps the message, while the
            // mistyped argument below escapes as a bare IllegalArgumentException.
            assertEquals("No public method noSuchMethod with 0 parameters in class java.lang.String", e.getCause().getMessage());
        }
        try {
            eval("${class.java.lang.Math.hypot$2['x']}");
            fail();
        }
        catch (IllegalArgumentException e) {
            assertEquals("Parameter 0 of java.lang.Math.hypot$2 takes double, not x of type java.lang.String", e.getMessage());
        }
    }
}
