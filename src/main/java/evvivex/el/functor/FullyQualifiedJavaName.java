package evvivex.el.functor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * Resolver scratchpad for resolving fully qualified java names. Each intermediate
 * resolution step is simply returned as an instance of this class; the final
 * resolution step returns the appropriate java {@code Class} instance if the name
 * resolves to a class, a functor if the name resolves to a method, or the value
 * of a static field of the class as appropriate.
 * 
 * This method of resolution using a sequence of successive {@code .xxx} components
 * gives the class resolver repeated opportunities to interpret the individual
 * name components.
 * 
 */
public class FullyQualifiedJavaName
{
	/** The dotted name built so far (null at the initial resolution step) */
	private String name;
	
	/** 
	 * Special flag if we have resolved the name as far as it resolves to an actual
	 * java class, in which case {@code resolvedClass} contains the resolved class
	 * instance.
	 */
	private Class<?> resolvedClass;
	
	/**
	 * Default constructor only used to initiate resolution at the start of a
	 * dotted expression sequence. 
	 */
	public FullyQualifiedJavaName() 
	{
	}
	
	/**
	 * Constructor used during resolution to record partial name resolution results
	 * 
	 * @param part1 String representing the first component of the name
	 * @param part2 String representing the second component of the name
	 */
	public FullyQualifiedJavaName(String part1, String part2)
	{
		// A null first part means this is the first component after the implicit class object, so
		// the name is just that component, e.g. null and "java" give "java", then "java" and
		// "util" give "java.util".
		if (part1 != null) this.name = part1+"."+part2;
		else this.name = part2;
		// if the part we've used to extend the name begins with upper case assume it's a class name
		if (Character.isUpperCase(part2.charAt(0)))
		{
			// try resolving it immediately as a class
			try
			{
				// Only components starting with upper case are tried as classes, so
				// "java.util.List" resolves at "List" while the package steps "java" and
				// "java.util" are never looked up.
				this.resolvedClass = Class.forName(this.name);
			}
			catch (ClassNotFoundException e)
			{
				// a nested class is named after its enclosing class with a '$', e.g. "java.util.Map$Entry"
				try
				{
					this.resolvedClass = Class.forName(part1+"$"+part2);
					this.name = part1+"$"+part2;
				}
				catch (ClassNotFoundException e2)
				{ /* silently ignored */ }
			}
		}
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Utility function to resolve a name component of a long chain of {@code .xxx}
	 * components at the end of which we ultimately either wind up with the required
	 * java Class instance, or a functor stub for the required method. At some intermediate
	 * stage we will start including the {@code .xxx} component within the fully
	 * qualified java name.
	 * 
	 * @param context the {@code ELContext} for this expression resolution
	 * @param functorIdent the {@code FunctorIdentification} used in resolving functor method names
	 * @param part the property to resolve as a static field or functor method
	 * @return resolved object
	 * @throws ELException
	 */
	public Object resolve(ELContext context, FunctorIdentification functorIdent, String part)
		throws ELException
	{
		/**
		 * We can be reasonably confident that the name we have resolved might be a class name
		 * if the class has resolved to a java Class instance. Otherwise, have a look at the
		 * form of the new component to resolve
		 */
		if (this.resolvedClass != null)
		{
			try
			{
				// Functor identifiers are tested before "class" and fields, so a field whose name
				// looks like a functor identifier cannot be reached through this path.
				if (functorIdent.isFunctorIdentifier(part)) // does the new component look like a functor method identifier?
				{
					// Attempt to construct a functor stub on the specified method
					return new FunctorStub<Object>(context, functorIdent, null, this.resolvedClass, part).getFunctorParamZero(context).getResultOrSelf(context);
				}
				// "class" returns the resolved class itself, so a chain ending in ".class" yields
				// the Class instance rather than looking up a field named "class".
				if ("class".equals(part))
				{
					return this.resolvedClass;
				}
				// getField only sees public fields, including inherited ones, and throws
				// NoSuchFieldException rather than returning null when none matches.
				Field f = this.resolvedClass.getField(part);  // look for a public static field of this class with that name
				// Instance fields are skipped and fall through to extending the name, since there
				// is no instance to read them from.
				if (f != null && Modifier.isStatic(f.getModifiers()))
					// if it's there then return the value of the static field
					return f.get(null); 
			}
			catch (NoSuchFieldException e)
			{ /* it really is not an error if the member is not a field, it may still be a nested class or a method */ }
			catch (IllegalArgumentException e)
			{
				// Both access failures are reported with the same message key, carrying the
				// component, the name so far and the exception class.
				throw new ELException(MsgUtil.getExceptionMessageString(context, "accessException", part, this.name, e.getClass().getName()), e);
			}
			catch (IllegalAccessException e)
			{
				// fields can be inaccessible...
				throw new ELException(MsgUtil.getExceptionMessageString(context, "accessException", part, this.name, e.getClass().getName()), e);
			}
		} 
		// Otherwise resolve the name within an extended fully qualified java name.
		return new FullyQualifiedJavaName(this.name, part);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// A resolved class reports its binary class name; otherwise the dotted name built so
		// far is shown.
		if (this.resolvedClass != null)
			return "FullyQualifiedClassName("+this.resolvedClass.getName()+")";
		return "FullyQualifiedJavaName("+this.name+")";
	}
}
