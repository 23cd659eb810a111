package evvivex.el.functor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.el.ELContext;
import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;

/**
 * This class captures configuration options for the EL Resolvers supporting Functors
 * within EL expressions
 * 
 */
public class FunctorIdentification
{
	/**
	 * Term to identify a functor, also used as a separator between the method name
	 * and the optional parameter count of that functor. In the conventional format
	 * {@code mem$2} the separator is the {@code $} symbol.
	 */
	private final String functorIndicator;
	
	/**
	 * String used to identify the return of a functor when its parameters have been
	 * specified, otherwise the functor itself is returned as a "deferred" functor.
	 * Conventionally this string is {@code _} underscore, so that functor {@code mem$2_}
	 * will always return the Functor for {@code mem$2}, while {@code mem$2} returns
	 * {@code mem$2} applied to its parameters if these have been supplied, and otherwise
	 * the functor itself
	 */
	private final String deferredIndicator;
	
	/**
	 * A string used in place of a class name to denote the implicit
	 * base object for the start of a fully qualified name.
	 */
	private final String implicitClassObjectName;
	
	/**
	 * A string used to identify the name of what is resolved to be a constructor
	 * rather than the name of an existing static method of a java class. When this
	 * name is used as a functor identifier, it is resolved to provide an equivalent
	 * to the java {@literal "new"} operator.
	 */
	private final String constructorName;

	/**
	 * Internal index used for new functor stubs that do not specify the number of
	 * parameters.
	 */
	static final int UnspecifiedParamCount = -1;
	
	/**
	 * Constructor for a functor identification with supplied parameters, defaulting
	 * to default conventional settings for any parameters that are not set (or set
	 * to empty string).
	 * 
	 * @param functorIndicator Substitution string for {@code $} terminator of functor identifier 
	 * @param deferredIndicator Substitution string for {@code _} deferred functor indicator
	 * @param implicitClassObjectName Name of implicit base object for expressions needing access to class names
	 * @param constructorName String to resolve as constructor rather than static method of a class
	 */
	public FunctorIdentification(String functorIndicator, String deferredIndicator, String implicitClassObjectName, String constructorName)
	{
		// Blank or null settings fall back to the conventional values, so "mem$2_" is the default
		// identifier form.
		this.functorIndicator = valueOrDefault(functorIndicator, "$");  
		this.deferredIndicator = valueOrDefault(deferredIndicator, "_");
		this.implicitClassObjectName = valueOrDefault(implicitClassObjectName, "class");
		this.constructorName = valueOrDefault(constructorName, "new");
	}
	
	/**
	 * Constructor for a functor identification with conventional settings for default values 
	 */
	public FunctorIdentification()
	{
		this(null, null, null, null);
	}
	
	/**
	 * Constructor for a functor identification with settings from the servlet init parameters
	 * @param context Faces External Context
	 */
	public FunctorIdentification(ExternalContext context)
	{
		this(FunctorIdentification.class.getPackage().getName()+".", context);
	}
	
	/**
	 * Constructor for a functor identification with settings from the servlet init parameters
	 * @param context Servlet Context
	 */
	public FunctorIdentification(ServletContext context)
	{
		this(FunctorIdentification.class.getPackage().getName()+".", context);
	}

	/**
	 * Private constructor for a functor identification obtaining init parameter values from the
	 * servlet context associated with a faces external context
	 * @param prefix
	 * @param context
	 */
	private FunctorIdentification(String prefix, ExternalContext context)
	{
		this(
			context.getInitParameter(prefix+"FunctorIndicator"),
			context.getInitParameter(prefix+"DeferredIndicator"),
			context.getInitParameter(prefix+"ImplicitClassObjectName"),
			context.getInitParameter(prefix+"ConstructorName"));
	}
	
	/**
	 * Private constructor for a functor identification obtaining init parameter values from
	 * a servlet context
	 * @param prefix
	 * @param context
	 */
	private FunctorIdentification(String prefix, ServletContext context)
	{
		this(
			context.getInitParameter(prefix+"FunctorIndicator"),
			context.getInitParameter(prefix+"DeferredIndicator"),
			context.getInitParameter(prefix+"ImplicitClassObjectName"),
			context.getInitParameter(prefix+"ConstructorName"));
	}
	
	/**
	 * Utility function to set init parameter value if it is valid, otherwise return the default value
	 * @param value init parameter value
	 * @param defaultValue default value to use if the supplied value is null or empty or all blanks
	 * @return init value trimmed, or the default value
	 */
	private static String valueOrDefault(String value, String defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return value.trim();
	}
	
	/**
	 * @param name
	 * @return {@code true} if the name is a valid functor identifier
	 */
	public boolean isFunctorIdentifier(String name)
	{
		int fi = name.lastIndexOf(functorIndicator);
		if (fi >= 0)
		{
			String s = name.substring(fi+functorIndicator.length());
			if (s.endsWith(deferredIndicator))
				s = s.substring(0, s.length()-deferredIndicator.length());
			if (s.length() == 0)
				return true; // case of function object name with no parameters, not matched by parseInt below
			try
			{
				// Negative counts such as "mem$-1" are rejected, while parseInt overflow is
				// reported as not an identifier.
				if (Integer.parseInt(s) >= 0)
					return true;
			}
			catch (NumberFormatException e)
			{
				// the tail is not a parameter count, so this is not a functor identifier
			}
		}
		return false;
	}

	/**
	 * Check whether the supplied string is an implicit class object name
	 * @param name
	 * @return {@code true} iff the supplied string is the implicit class object name
	 */
	public boolean isImplicitClassObjectName(Object name)
	{
		return implicitClassObjectName.equals(name);
	}
	
	/**
	 * @param methodID
	 * @return true if the supplied method identifier represents a deferred functor
	 */
	public boolean isDeferredMethodIdent(String methodID)
	{
		return methodID.endsWith(deferredIndicator);
	}
	
	/**
	 * Extract the explicit parameter count for a method identifier
	 * @param methodID
	 * @return explicit number of parameters specified in the identifier, or
	 * 		   {@code UnspecifiedParamCount} if not specified. 
	 */
	public int getExplicitParamCount(String methodID)
	{
		int fi = methodID.lastIndexOf(functorIndicator);
		if (fi >= 0)
		{
			String s = methodID.substring(fi+functorIndicator.length());
			if (s.endsWith(deferredIndicator))
				s = s.substring(0, s.length()-deferredIndicator.length());
			if (s.length() > 0)
			{
				try
				{
					// Any integer is returned here, including negatives; only isFunctorIdentifier
					// rejects those.
					return Integer.parseInt(s);
				}
				catch (NumberFormatException e)
				{
					// the tail is not a parameter count
					return UnspecifiedParamCount;
				}
			}
		}
		return UnspecifiedParamCount;
	}
	
	/**
	 * @param methodID
	 * @return {@code true} if the supplied method identifier represents a constructor
	 */
	public boolean isConstructorIdent(String methodID)
	{
		if (!isFunctorIdentifier(methodID))
			return false;
		// The method name is everything before the last indicator, so "new$2" gives "new" and is
		// matched against the constructor name.
		String methodName = methodID.substring(0, methodID.lastIndexOf(functorIndicator));
		if (constructorName.equals(methodName))
			return true;
		return false;
	}
	
	/*
	 * Find the first public class in the inheritance hierarchy of the base
	 * class. This method is used to ensure that Methods and Constructors are
	 * obtained from a public class or interface enabling them to be called
	 * without error.
	 */
	private static Method getMethod(Class<?> cl, Method method) {
        // A method found through a public class can be invoked reflectively, while one reached
        // through a non-public class may fail with an access error.
        if (Modifier.isPublic(cl.getModifiers())) {
            return method;
        }
        /*
         *  Check the implemented interfaces and sub-interfaces
         */
        for (Class<?> iface : cl.getInterfaces()) {
            Method m = null;
            try {
                m = iface.getMethod(method.getName(), method.getParameterTypes());
				// The lookup recurses from the declaring class of the interface method, climbing
				// until a public declaring type is found or none remains.
				m = getMethod(m.getDeclaringClass(), m);
                if (m != null)
                    return m;
            } catch (NoSuchMethodException ns) {
                // not declared by this interface, try the next one
            }
        }
        /*
         * Check the super class
         */
        Class<?> sup = cl.getSuperclass();
        if (sup != null) {
			try {
				Method m = sup.getMethod(method.getName(), method.getParameterTypes());
				m = getMethod(m.getDeclaringClass(), m);
				if (m != null)
					return m;
			} catch (NoSuchMethodException ns) {
				// not found in the super class
			}
        }
        
        // Null means no public declaring type was found, and the caller keeps the originally found
        // method.
        return null;
    }
	
	/**
	 * This function returns the method of the supplied baseClass that matches the name
	 * of the method, staticness, parameter count. 
	 * 
	 * TODO In case this java {@code Method} is returned subject to resolution that
	 * TODO requires a type parameter match, the function should check for type equality
	 * TODO rather than just equality of numbers of parameters when multiple methods
	 * TODO that match the parameter count are found.
	 * 
	 * @param context 
	 * @param baseClass
	 * @param methodName
	 * @param isStatic
	 * @param paramCount
	 * @return matching method
	 * @throws IllegalArgumentException
	 *         (EL-ME) Method is not found or ambiguous
	 */
	static Method getMethodFor(ELContext context, Class<?> baseClass, String methodName, boolean isStatic, int paramCount)
	{
		Method method = null;
		int matches = 0;
		for (Method m : baseClass.getMethods())
		{
			if (methodName.equals(m.getName())
				&& Modifier.isStatic(m.getModifiers()) == isStatic
				&& (paramCount == UnspecifiedParamCount
						|| (!m.isVarArgs() && paramCount == m.getParameterTypes().length)
						|| (m.isVarArgs() && paramCount >= m.getParameterTypes().length-1)) )
			{
				method = m;
				matches += 1;
			}
		}
		
		if (matches == 0)
		{
			throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context, isStatic ? "staticMethodNotFound" : "methodNotFound", methodName, paramCount, baseClass.getName()));
		}
		else if (matches > 1)
		{
			throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context, isStatic ? "staticMethodAmbiguous" : "methodAmbiguous", methodName, paramCount, baseClass.getName(), matches));
		}
		
		/* elevate the method to one public in the inheritance hierarchy */ 
		Method m = getMethod(baseClass, method);
		if (m != null)
			return m;
		return method;
	}

	/**
	 * This function returns the constructor of the supplied baseClass that matches the number
	 * of parameters in the supplied {@code paramCount}. 
	 * 
	 * TODO In case this java {@code Constructor} is returned subject to resolution that
	 * TODO requires a type parameter match, the function should check for type equality
	 * TODO rather than just equality of numbers of parameters when multiple methods
	 * TODO that match the parameter count are found.
	 * 
	 * @param context 
	 * @param baseClass
	 * @param paramCount
	 * @return matching constructor
	 * @throws IllegalArgumentException
	 *         (EL-ME) Constructor is not found or ambiguous
	 */
	static Constructor<?> getConstructorFor(ELContext context, Class<?> baseClass, int paramCount)
	{
		Constructor<?> method = null;
		int matches = 0;
		for (Constructor<?> m : baseClass.getConstructors())
		{
			// Constructors are matched by count alone, so an unspecified count is ambiguous for
			// any class with more than one public constructor.
			if ((paramCount == UnspecifiedParamCount
						|| (!m.isVarArgs() && paramCount == m.getParameterTypes().length)
						|| (m.isVarArgs() && paramCount >= m.getParameterTypes().length-1)) )
			{
				method = m;
				matches += 1;
			}
		}
		
		if (matches == 0)
		{
			throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context, "constructorNotFound", paramCount, baseClass.getName()));
		}
		else if (matches > 1)
		{
			throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context, "constructorAmbiguous", paramCount, baseClass.getName(), matches));
		}
		return method;
	}
	
	/**
	 * Return the {@code Method} or {@code Constructor} corresponding to the method identifier
	 * in the supplied baseClass. This function returns the method of the supplied baseClass that matches the name
	 * of the method, staticness, parameter count (which is in the identifier). 
	 * 
	 * TODO In case this java {@code Method} is returned subject to resolution that
	 * TODO requires a type parameter match, the function should check for type equality
	 * TODO rather than just equality of numbers of parameters when multiple methods
	 * TODO that match the parameter count are found.
	 * 
	 * @param context
	 * @param baseClass
	 * @param methodIdent
	 * @param isStatic
	 * @return the matching method
	 * @throws IllegalArgumentException
	 *         (EL-ME) Method is not found or ambiguous
	 */
	Member getMethodForIdentifier(ELContext context, Class<?> baseClass, String methodIdent, boolean isStatic)
	{
		int fi = methodIdent.lastIndexOf(functorIndicator);
		// The identifier is assumed to contain the indicator; the count follows it, as in
		// isFunctorIdentifier.
		String tail = methodIdent.substring(fi+functorIndicator.length());
		String methodName = methodIdent.substring(0, fi);
		int params = UnspecifiedParamCount;
		if (tail.endsWith(deferredIndicator))
			tail = tail.substring(0, tail.length()-deferredIndicator.length());
		if (tail.length() > 0)
		{
			try
			{
				params = Integer.parseInt(tail);
			}
			catch (NumberFormatException nfe)
			{
				// this is an unexpected outcome
				throw new IllegalArgumentException(MsgUtil.getExceptionMessageString(context, "malformedMethodIdent", methodIdent, tail, baseClass.getName()));
			}
		}
		// The constructor name takes precedence over any method of that name, so a static method
		// called "new" cannot be reached.
		if (constructorName.equals(methodName))
		{
			return getConstructorFor(context, baseClass, params);
		}
		return getMethodFor(context, baseClass, methodName, isStatic, params);
	}

	/**
	 * Construct a string ident that will identify a particular functor method/applied arguments
	 * @param method
	 * @param isDeferred
	 * @return method identifier string
	 */
	public String functionIdent(Method method, boolean isDeferred)
	{
		String id = method.getDeclaringClass().getName()+"."+method.getName()+functorIndicator;
		if (!method.isVarArgs())
			// varargs methods are identified as "xxx$" rather than "xxx$2" etc.
			id += method.getParameterTypes().length;
		if (isDeferred)
			id += deferredIndicator;
		return id;
	}
	
	/**
	 * Construct a string ident that will identify a particular functor constructor/applied arguments
	 * @param constructor
	 * @param isDeferred
	 * @return constructor identifier string
	 */
	public String functionIdent(Constructor<?> constructor, boolean isDeferred)
	{
		String id = constructor.getDeclaringClass().getName()+"."+constructorName+functorIndicator;
		if (!constructor.isVarArgs())
			// varargs constructors are identified as "xxx$" rather than "xxx$2" etc.
			id += constructor.getParameterTypes().length;
		if (isDeferred)
			id += deferredIndicator;
		return id;
	}
}
