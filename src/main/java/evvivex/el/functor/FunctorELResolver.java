/*
 * Plugs functors and fully qualified Java names into EL property resolution. getValue starts a
 * name chain when the implicit class object name appears with no base, passes each later component
 * to FullyQualifiedJavaName.resolve, applies each property of a Functor base as its next
 * parameter, and builds a functor stub on any other base when the property is a functor
 * identifier. With default settings, class.java.util.Collections.emptyList$0 runs: null base gives
 * an empty name, "java" and "util" extend it, "Collections" loads the class, and "emptyList$0"
 * gives the method's result or its functor. The other methods treat these inputs as read-only.
 */
package evvivex.el.functor;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;
import javax.faces.context.FacesContext;

public class FunctorELResolver extends ELResolver
{
	private static final Logger logger = Logger.getLogger(FunctorELResolver.class.getName());

	/**
	 * Naming settings used at every step; passed on to FullyQualifiedJavaName.resolve and
	 * FunctorStub.
	 */
	private FunctorIdentification functorIdent;
	
	/**
	 * Top-level constructor step defaults the functor identifier from the context init
	 * parameters
	 */
	public FunctorELResolver()
	{
		// Outside a faces request there is no current instance, so the conventional defaults
		// replace init parameters.
		FacesContext fc = FacesContext.getCurrentInstance();
		if (fc != null)
		{
			functorIdent = new FunctorIdentification(fc.getExternalContext());
			logger.info("FunctorELResolver constructed with FunctorIdentification from faces ExternalContext");
		}
		else
		{
			functorIdent = new FunctorIdentification();
			logger.info("FunctorELResolver constructed with default FunctorIdentification");
		}
	}
	
	public FunctorELResolver(FunctorIdentification functorIdent)
	{
		this.functorIdent = functorIdent;
		logger.info("FunctorELResolver constructed with supplied FunctorIdentification");
	}
	
	/**
	 * Requires a non-null base, so unlike getValue this does not claim the implicit class object
	 * name with a null base.
	 */
	private boolean isSupportedInput(ELContext context, Object base, Object property)
	{
		if (base != null
			&& (base instanceof FullyQualifiedJavaName 
			|| base instanceof Functor
			|| (property instanceof String && functorIdent.isFunctorIdentifier(property.toString()))))
				return true;
		else
			return false;		
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getType(ELContext context, Object obj, Object property)
	{
		if (context == null) {
	        throw new NullPointerException();
	    }
		
		if (isSupportedInput(context, obj, property))
		{
			context.setPropertyResolved(true);
		}
		return null;
	}
	
	/**
	 * Resolves the implicit class object name, components of fully qualified java
	 * names, parameters applied to functors, and functor identifiers on a base object.
	 */
	@Override
	public Object getValue(ELContext context, Object base, Object property)
	{
	    if (context == null) {
	        throw new NullPointerException();
	    }
	    
	    // Default setting for the case where nothing is resolved
		context.setPropertyResolved(false);

		logger.fine("FunctorELResolver.getValue called for base="+base+", property="+property);
		
		// The implicit class object name starts a fully qualified java name
		if (base == null && functorIdent.isImplicitClassObjectName(property))
		{
			context.setPropertyResolved(true);
			return new FullyQualifiedJavaName();
		}
		else if (base != null)
		{
			if (base instanceof FullyQualifiedJavaName && property instanceof String)
			{
				context.setPropertyResolved(true);
				return ((FullyQualifiedJavaName)base).resolve(context, functorIdent, (String)property);
			}
			// Checked before the functor identifier case, so on a Functor base any property, even
			// one like mem$2, is applied as a parameter rather than looked up.
			if (base instanceof Functor)
			{
				context.setPropertyResolved(true);
				return ((Functor<?>)base).applyParam(context, property);
			}
			if (property instanceof String && functorIdent.isFunctorIdentifier(property.toString()))
			{
				context.setPropertyResolved(true);
				try
				{
					// The stub binds the base object as receiver and searches its runtime class.
					return new FunctorStub<Object>(context, functorIdent, base, base.getClass(), property.toString()).getFunctorParamZero(context).getResultOrSelf(context);
				}
				catch (IllegalArgumentException e)
				{
					// An IllegalArgumentException from building the stub, such as a method not
					// found or ambiguous, surfaces as an EL error.
					throw new ELException("IllegalArgument", e);
				}
			}
		}
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object val)
	{
	    if (context == null) {
	        throw new NullPointerException();
	    }
	    
		// Unsupported inputs return without marking the property resolved, leaving them to later
		// resolvers.
		if (isSupportedInput(context, base, property))
			throw new PropertyNotWritableException(MsgUtil.getExceptionMessageString(context, "resolverNotwritable", base.getClass().getName(), property));
	}

	
	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property)
	{
	    if (context == null) {
	        throw new NullPointerException();
	    }
	    
		if (isSupportedInput(context, base, property))
			context.setPropertyResolved(true);

		// Every property reports read-only, including ones this resolver does not claim.
		return true;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object obj)
	{
		if (obj == null) return null;
        // No properties are advertised for a non-null base.
        return new ArrayList<FeatureDescriptor>(0).iterator();
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base)
	{
		if (base == null) return null;
		if (base instanceof FullyQualifiedJavaName)
		{
			context.setPropertyResolved(true);
			return String.class;
		}
		else if (base instanceof Functor)
		{
			context.setPropertyResolved(true);
			return ((Functor<?>)base).getAllowedParamType();
		}
		// Other bases answer Object without marking the property resolved.
		return Object.class;
	}
}
