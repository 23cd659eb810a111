/*
 * Calls the static tag-library functions directly, without EL, for methods, fields, constructors
 * and the params and invoke pairs, and checks the message for an unknown class name.
 */
package evvivex.el.functor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;

public class TagLibFunctionsTest {

    @Test
    public void callsMethodsFieldsAndConstructors() {
        // With false, applyParams returns the call's value directly; with true, as for Locale
        // below, it returns a functor whose result is read through applyParam.
        Object hypot = TagLibFunctions.staticMethod("java.lang.Math", "hypot", 2, false);
        assertEquals(5.0, ((Functor<?>) hypot).applyParams(null, 3, 4));
        assertEquals(Math.PI, TagLibFunctions.staticField("java.lang.Math", "PI"));
        assertEquals("ABC", TagLibFunctions.dynamicMethod("abc", "toUpperCase", 0, false));
        assertEquals(5.0, TagLibFunctions.invokeStatic("java.lang.Math", "hypot", TagLibFunctions.params(3, 4)));
        // params1 and params2 take a fixed count of arguments and pack them for an invoke
        // function.
        assertEquals("abcdef", TagLibFunctions.invokeDynamic("abc", "concat", TagLibFunctions.params1("def")));
        Object locale = ((Functor<?>) TagLibFunctions.constructor("java.util.Locale", 2, true)).applyParams(null, "en", "GB");
        assertEquals(new Locale("en", "GB"), ((Functor<?>) locale).applyParam(null, "result"));
        assertEquals(new Locale("en", "GB"), TagLibFunctions.invokeConstructor("java.util.Locale", TagLibFunctions.params2("en", "GB")));
    }

    @Test
    public void unknownClassGivesItsMessage() {
        try {
            TagLibFunctions.staticField("no.such.Type", "X");
            fail();
        }
        catch (IllegalArgumentException e) {
            assertEquals("Class no.such.Type not found", e.getMessage());
        }
    }
}
