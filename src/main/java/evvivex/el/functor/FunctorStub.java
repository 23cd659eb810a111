/*
 * Holds a reflected method or constructor, the object it is bound to, a deferred flag and an
 * optional explicit parameter count, and invokes that member on request. getFunctorParamZero wraps
 * the stub in a Functor with no arguments yet, checkParamType validates one argument against its
 * formal slot, and applyParams coerces all arguments, packs any varargs tail into an array and
 * invokes under doPrivileged. Every invocation failure is rethrown as an ELException. The nested
 * WrapperTypes enum links primitives to their wrappers so coercion can unbox or parse values.
 */
package evvivex.el.functor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * Binds a method or constructor to an optional base object and invokes it
 * with parameters coerced to the formal parameter types.
 */
public class FunctorStub <T> {

    /**
     * Maps each wrapper class to its primitive and to its public String constructor, so
     * coerceValue can rebuild a value from its text, e.g. a Long 5 to an int parameter via new
     * Integer("5").
     */
    private enum  WrapperTypes {
        BooleanType(Boolean.class),
        CharacterType(Character.class),
        ByteType(Byte.class),
        ShortType(Short.class),
        IntegerType(Integer.class),
        LongType(Long.class),
        FloatType(Float.class),
        DoubleType(Double.class),
        VoidType(Void.class);
        
        Class<?>                wrapperType;
        Class<?>                primitiveType;
        Constructor<?>          strCons;
        
        /**
         * primitiveType is read from the wrapper's public static TYPE field before the constructor
         * lookup, so it is set for all nine constants; if getConstructor fails, as for Character
         * and Void which have no String constructor, strCons stays null.
         */
        WrapperTypes(Class<?> wrapperType) {
            this.wrapperType = wrapperType;
            try {
                this.primitiveType = (Class<?>)wrapperType.getField("TYPE").get(null);
                this.strCons = wrapperType.getConstructor(String.class);
            }
            catch (Exception e) {
                // ignore -- just leave null
            }
        }
        
        static public WrapperTypes wrapperForPrimitive(Class<?> type) {
            for (WrapperTypes t : WrapperTypes.values()) {
                // equals is called on primitiveType, so these loops rely on every constant having
                // it set.
                if (t.primitiveType.equals(type))
                    return t;
            }
            return null;
        }
        
        /**
         * Accepts either form, e.g. int.class and Integer.class both give IntegerType; any other
         * class gives null.
         */
        static public WrapperTypes wrapperForType(Class<?> type) {
            for (WrapperTypes t : WrapperTypes.values()) {
                if (t.primitiveType.equals(type) || t.wrapperType.equals(type))
                    return t;
            }
            return null;
        }

        public Class<?> getPrimitiveType() {
            return primitiveType;
        }

        public Constructor<?> getStrCons() {
            return strCons;
        }

        public Class<?> getWrapperType() {
            return wrapperType;
        }
        
        /**
         * A runtime value's getClass() is never primitive, so for values this is true only when c
         * is the wrapper class itself.
         */
        public boolean isAssignableFrom(Class<?> c) {
            if (primitiveType.isAssignableFrom(c) || wrapperType.isAssignableFrom(c))
                return true;
            return false;
        }
    }

    static private final Logger logger = Logger.getLogger(FunctorStub.class.getName());

	private FunctorIdentification       functorIdent;
	private T                           base;
	private Class<? extends T>          baseClass;
	private Member                      member;
	/**
	 * Holds FunctorIdentification.UnspecifiedParamCount when no explicit count was given.
	 */
	private int                         specifiedParamCount;
    private boolean                     isDeferred;

	/**
	 * Resolves the member from methodID through functorIdent, passing whether base is null, and
	 * reads the deferred flag and explicit parameter count from the same identifier.
	 */
	public FunctorStub(ELContext context, FunctorIdentification functorIdent,
			T base, Class<? extends T> baseClass, String methodID) {
		this(context, 
             functorIdent,
			 base, 
			 baseClass, 
			 functorIdent.getMethodForIdentifier(context, baseClass, methodID, (base == null)), 
			 functorIdent.isDeferredMethodIdent(methodID), 
			 functorIdent.getExplicitParamCount(methodID));
	}

	public FunctorStub(ELContext context, FunctorIdentification functorIdent,
			T base, Class<? extends T> baseClass, Member method, boolean isDeferred, int specifiedParamCount) {
		this.functorIdent = functorIdent;
		this.base = base;
		this.baseClass = baseClass;
		this.member = method;
		this.isDeferred = isDeferred;
		this.specifiedParamCount = specifiedParamCount;
	}

    /**
     * coerce value to type. return null if couldn't, otherwise return the new value
     */
    private Object coerceValue(Class<?> toType, Object value) {
        // Attempts run in order: plain cast, primitive/wrapper match, wrapper String constructor,
        // then a public constructor of toType taking the value's exact runtime class. A null
        // result means failure only for non-null input.
        if (value != null) {
            try  {
                // if assignable, cast to the target type
                if (toType.isAssignableFrom(value.getClass())) {
                    return toType.cast(value);
                }

                // For toType int and an Integer value, the Integer is returned unchanged and
                // reflection unboxes it at invoke time; for the String "12" a new Integer("12") is
                // built; "abc" makes that constructor throw, which lands in the catch and yields
                // null.
                WrapperTypes    wt = WrapperTypes.wrapperForType(toType);
                if (wt != null) {
                    if (wt.isAssignableFrom(value.getClass()))
                        return value;
                    if (wt.getStrCons() != null)
                        return wt.getStrCons().newInstance(value.toString());
                }
                
                // getConstructor needs an exact parameter-type match and throws
                // NoSuchMethodException when none exists, which the catch below turns into a
                // warning and null.
                Constructor<?> cons = toType.getConstructor(value.getClass());
                if (cons != null)
                    return cons.newInstance(value);
                // couldn't find coercion method, so get out w/ error
                logger.log(Level.WARNING,
                        "Can't coerce value (" + value + ") from type " + value.getClass()
                                + " to type " + toType.getName());
                return null;
            }
            catch (Exception e) {
                logger.log(Level.WARNING,
                        "Can't coerce value (" + value + ") from type " + value.getClass()
                                + " to type " + toType.getName(),
                                        e);
                // may have thrown exception trying to coerce, so bail
                return null;
            }

        }
        // null is assignable to anything
        return value;
    }
    
	/**
	 * Null passes for any type; a non-null value passes only if coerceValue produces a non-null
	 * result. The coerced value is discarded, and coerceParams coerces again at call time.
	 */
	private boolean isAssignableWithCoercion(Class<?> paramType, Object paramValue) {
		if (paramValue != null)
			if (coerceValue(paramType, paramValue) == null)
				return false;
		return true;
	}

    private Class<?> getFormalParamType(int paramIndex) {
      // Any index at or past the last formal maps to the varargs component type, e.g. formals
      // (int, String...) give String for indexes 1, 2, 3 and on; on a member without varargs, an
      // index past its formals throws ArrayIndexOutOfBoundsException.
      if (hasVarArgs() && (paramIndex >= (getParameterTypes().length-1))) {
          Class<?> paramType = getParameterTypes()[getParameterTypes().length-1];
          if (paramType.isArray()) {
              paramType = paramType.getComponentType();
          }
          return paramType;
      }

      return getParameterTypes()[paramIndex];
    }
	
    /**
     * Returns null for any other Member kind, which getParamCountRequired checks for.
     */
    Class<?>[] getParameterTypes() {
        if (member instanceof Method)
            return ((Method)member).getParameterTypes();
        if (member instanceof Constructor)
            return ((Constructor<?>)member).getParameterTypes();
        return null;
    }

	void checkParamType(ELContext context, int paramIndex, Object paramValue) {
        // paramValue must be non-null, since getClass on null throws NullPointerException.
        Class<?> actualParamType = paramValue.getClass();
	    Class<?> paramType = getFormalParamType(paramIndex);
        if (!paramType.isAssignableFrom(actualParamType)) {
            // The exception message carries the index, formal type, function identifier, actual
            // type and value.
            if (!isAssignableWithCoercion(paramType, paramValue)) {
                throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context,
                        "paramNotAssignable",
                        paramIndex, 
                        paramType.getName(), 
                        functionIdent(), 
                        actualParamType.getName(),
                        paramValue));
            }
        }
	}
	
	/**
	 * creates a new Functor using this function with no parameters applied yet
	 */
	public Functor<T> getFunctorParamZero(ELContext context) {
		return new Functor<T>(context, this);
	}

	public T getBase() {
		return base;
	}

	public Class<? extends T> getBaseClass() {
		return baseClass;
	}

	public Member getMember() {
		return member;
	}

	/**
	 * An explicit count wins; without one the varargs slot is not counted as required, so a
	 * (String, Object...) method requires 1.
	 */
	public int getParamCountRequired() {
		if (specifiedParamCount != FunctorIdentification.UnspecifiedParamCount)
			return specifiedParamCount;
		if (getParameterTypes() == null)
			return 0;
		
		return getParameterTypes().length - (hasVarArgs() ? 1 : 0);
	}
	
  /**
   * Assumes member is a Method or Constructor; the else branch casts anything else to Constructor.
   */
  public boolean hasVarArgs() {
    if (member instanceof Method) 
      return ((Method)member).isVarArgs();
    else
      return ((Constructor<?>)member).isVarArgs();
  }

	/**
	 * Mutates the caller's array: each non-null element that coerces is replaced, while a failed
	 * coercion keeps the original value, leaving the mismatch for invoke to report. Without
	 * varargs the same array is returned.
	 */
	private Object[] coerceParams(Object[] params) {
		// -- try to coerce the parameters to the appropriate type (elementwise coercion)
		for (int i=0; i < params.length; ++i) {
			if (params[i] != null) {
        Object v = coerceValue(getFormalParamType(i), params[i]);
        if (v != null)
          params[i] = v;
			}
		}

		if (hasVarArgs()) {
      int lastidx = getParameterTypes().length - 1;
      // Packs trailing arguments into an array of the varargs slot's component type. For formals
      // (int, String...) and 4 params, lastidx is 1 and last is a String[] of 3 elements. With
      // fewer params than lastidx the array length goes negative and this throws.
      Object last = Array.newInstance(getFormalParamType(lastidx), params.length - lastidx);
      for (int i=0; i < Array.getLength(last); ++i)
        Array.set(last, i, params[lastidx + i]);
			// Copies the fixed leading arguments and puts the packed array in the last slot, so
			// the result has exactly one entry per formal, as invoke and newInstance require.
			Object[] p = new Object[getParameterTypes().length];
			System.arraycopy(params, 0, p, 0, lastidx);
			p[lastidx] = last;
			return p;
		}
		return params;
	}
	
	public Object applyParams(ELContext context, final Object[] params) throws ELException {
		try {
			final Object[] _params = coerceParams(params);
	    // Checked exceptions thrown from run, including InvocationTargetException from invoke,
	    // come back wrapped in PrivilegedActionException.
	    return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws Exception {
		        // base is ignored for constructors and may be null for a static method; a null
		        // base on an instance method makes invoke throw NullPointerException, which the
		        // Throwable catch reports.
		        if (member instanceof Method) 
              return ((Method)member).invoke(base, _params);
		        else 
              return ((Constructor<?>)member).newInstance(_params);
				}
			});
		}
		catch (PrivilegedActionException pae) {
			// Walks to the root cause so the message names the exception the target itself threw
			// rather than the reflection wrappers around it.
			Throwable 		e = pae;
			while (e.getCause() != null)
				e = e.getCause();
			throw new ELException(MsgUtil.getExceptionMessageString(context,
					"invokeFailure", 
					functionIdent(), 
					(base != null ? "(" + base.getClass().getName() + ")" : ""), 
					base, 
					Arrays.asList(params),
					e.getClass().getName(),
					e.getMessage()), e);
		}
		catch (Throwable t) {
			// Unchecked failures land here without wrapping, e.g. NegativeArraySizeException from
			// packing too few varargs or IllegalArgumentException from invoke. The params listed
			// are the caller's array, possibly already coerced in place.
			throw new ELException(MsgUtil.getExceptionMessageString(context,
					"invokeFailure", 
					functionIdent(), 
          (base != null ? "(" + base.getClass().getName() + ")" : ""), 
					base, 
					Arrays.asList(params),
					t.getClass().getName(),
					t.getMessage()), t);
		}
	}
	
	public boolean isDeferred() {
		return isDeferred;
	}
	
	public int getSpecifiedParamCount() {
		return specifiedParamCount;
	}
	
	/**
	 * Any member that is not a Method is treated as a Constructor.
	 */
	public String functionIdent() {
	    if (member instanceof Method)
            return functorIdent.functionIdent((Method)member, isDeferred());
        return functorIdent.functionIdent((Constructor<?>)member, isDeferred());
	}
}
