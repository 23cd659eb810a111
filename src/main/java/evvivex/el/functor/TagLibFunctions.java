/*
 * Static functions that look up a method, constructor or static field by class name or base
 * object. The method and constructor lookups go through FunctorIdentification by name and
 * parameter count. dynamicMethod, constructor and staticMethod wrap the member in a FunctorStub
 * with no arguments applied and return the Functor's getResultOrSelf. The invoke functions apply
 * their arguments at once through applyParams. The paramsN helpers bundle several arguments into
 * one FunctionParameters value. The ELContext comes from the current FacesContext and is null
 * outside a JSF request, and one FunctorIdentification is cached in a static field for all calls.
 */
package evvivex.el.functor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.el.ELContext;
import javax.faces.context.FacesContext;

public class TagLibFunctions {

    /**
     * Built on first use by getFunctorIdent and then reused, so whether it wraps an external
     * context depends only on whether a FacesContext existed at that first call.
     */
    static private FunctorIdentification         functorIdent;

    /**
     * Returns null when no FacesContext is current; that null is then passed on to
     * FunctorIdentification, FunctorStub and MsgUtil.
     */
    static private ELContext getELContext() {
        ELContext   ec = null;
        
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc != null) {
            ec = fc.getELContext();
        }
        return ec;
    }

    static private FunctorIdentification getFunctorIdent() {
        if (functorIdent == null) {
            FacesContext    fc = FacesContext.getCurrentInstance();
            if (fc != null) 
                functorIdent = new FunctorIdentification(fc.getExternalContext());
            else
                functorIdent = new FunctorIdentification();
                
        }
        return functorIdent;
    }

    /**
     * base must be non-null because its runtime class drives the lookup; the false flag asks for
     * an instance method. Returns null when no method with that name and parameter count is found.
     */
    static public <T> Object dynamicMethod(T base, String methodName, int paramCount, boolean deferred) {
        ELContext         ec = getELContext();
        Method          method;
        
        @SuppressWarnings("unchecked")
        Class<T>          baseClass = (Class<T>) base.getClass();

        method = FunctorIdentification.getMethodFor(ec, baseClass, methodName, false, paramCount);
        if (method != null) 
            return new FunctorStub<T>(ec, getFunctorIdent(), base, baseClass, method, deferred, paramCount)
                            .getFunctorParamZero(ec).getResultOrSelf(ec);
        return null;
    }

    /**
     * Class.forName(String) resolves the name with the class loader that defined TagLibFunctions,
     * not the thread context loader.
     */
    static public Object constructor(String className, int paramCount, boolean deferred) {
        ELContext               ec = getELContext();
        try {
            Class<?> t = Class.forName(className);
            Constructor<?> method;
            method = FunctorIdentification.getConstructorFor(ec, t, paramCount);
            if (method == null) 
                return null;
            return new FunctorStub<Object>(ec, getFunctorIdent(), null, t, method, deferred, paramCount)
                            .getFunctorParamZero(ec).getResultOrSelf(ec);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "classNotFound", className), e);
        }
    }
    
    static public Object staticMethod(String className, String methodName, int paramCount, boolean deferred) {
        ELContext               ec = getELContext();
        
        try {
            Class<?> t = Class.forName(className);
            Method method = FunctorIdentification.getMethodFor(ec, t, methodName, true, paramCount);
            if (method == null)
                return null;
            return new FunctorStub<Object>(ec, getFunctorIdent(), null, t, method, deferred, paramCount)
                            .getFunctorParamZero(ec).getResultOrSelf(ec);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "classNotFound", className), e);
        }
    }

    /**
     * getField sees only public fields, including inherited ones; an unknown name throws
     * NoSuchFieldException, reported below as fieldNotFound. A non-static field gives null, and a
     * primitive field's value comes back boxed.
     */
    static public Object staticField(String className, String fieldName) {
        ELContext               ec = getELContext();

        try {
            Class<?> resolvedClass = Class.forName(className);
            Field       f = resolvedClass.getField(fieldName);
            
            if ((f == null) || !Modifier.isStatic(f.getModifiers()))
                return null;

            return f.get(null);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "classNotFound", className), e);
        }
        catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "fieldNotFound", fieldName, className), e);
        }
        catch (SecurityException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, 
                    "accessException", 
                    fieldName, 
                    className, 
                    e.getClass().getName()), e);
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, 
                    "accessException", 
                    fieldName, 
                    className, 
                    e.getClass().getName()), e);
        }
    }

    /**
     * Takes any number of arguments as varargs, while params0 to params4 have fixed arity, each
     * wrapping its arguments in a FunctionParameters.
     */
    static public FunctionParameters params(Object... params) {
        return new FunctionParameters(params);
    }
    
    static public FunctionParameters params0() {
        return new FunctionParameters();
    }

    static public FunctionParameters params1(Object a) {
        return new FunctionParameters(a);
    }
    
    static public FunctionParameters params2(Object a, Object b) {
        return new FunctionParameters(a, b);
    }
    
    static public FunctionParameters params3(Object a, Object b, Object c) {
        return new FunctionParameters(a, b, c);
    }

    static public FunctionParameters params4(Object a, Object b, Object c, Object d) {
        return new FunctionParameters(a, b, c, d);
    }

    /**
     * A FunctionParameters supplies its whole array; any other value, including null, becomes a
     * single argument, e.g. 5 gives args [5] and a lookup for one parameter. Arguments are applied
     * immediately, and an ELException from applyParams propagates to the caller.
     */
    static public <T> Object invokeDynamic(T base, String methodName, Object params) {
        Object[]            args;
        if (params instanceof FunctionParameters)
            args = ((FunctionParameters)params).getParams();
        else
            args = new Object[] { params };

        ELContext         ec = getELContext();
        Method          method;
        
        @SuppressWarnings("unchecked")
        Class<T>          baseClass = (Class<T>) base.getClass();

        // The argument count serves both as the lookup key and as the stub's explicit parameter
        // count.
        method = FunctorIdentification.getMethodFor(ec, baseClass, methodName, false, args.length);
        if (method != null) 
            return new FunctorStub<T>(ec, getFunctorIdent(), base, baseClass, method, false, args.length)
                            .applyParams(ec, args);
        return null;
    }
    
    static public Object invokeStatic(String className, String methodName, Object params) {
        Object[]            args;
        if (params instanceof FunctionParameters)
            args = ((FunctionParameters)params).getParams();
        else
            args = new Object[] { params };

        ELContext               ec = getELContext();
        
        try {
            Class<?> t = Class.forName(className);
            // Same flow as invokeDynamic, but with a null base and a lookup restricted to static
            // methods by the true flag.
            Method method = FunctorIdentification.getMethodFor(ec, t, methodName, true, args.length);
            if (method == null)
                return null;
            return new FunctorStub<Object>(ec, getFunctorIdent(), null, t, method, false, args.length)
                            .applyParams(ec, args);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "classNotFound", className), e);
        }
    }

    static public Object invokeConstructor(String className, Object params) {
        Object[]            args;
        if (params instanceof FunctionParameters)
            args = ((FunctionParameters)params).getParams();
        else
            args = new Object[] { params };

        ELContext               ec = getELContext();
        try {
            Class<?> t = Class.forName(className);
            // Constructors are looked up by argument count only, so the argument types are checked
            // and coerced later, by applyParams.
            Constructor<?> method = FunctorIdentification.getConstructorFor(ec, t, args.length);
            if (method == null) 
                return null;
            return new FunctorStub<Object>(ec, getFunctorIdent(), null, t, method, false, args.length)
                            .applyParams(ec, args);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(ec, "classNotFound", className), e);
        }
    }

}
