package evvivex.el.functor;

import java.util.Arrays;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ELException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.ValidatorException;

/**
 * This class represents a Functor object that has a list of zero or more actual
 * parameters. Once the required number of actual parameters specified by the
 * underlying {@link FunctorStub} associated with the {@code Functor} have been
 * supplied, the result of the method represented by the stub applied to these
 * parameters can be computed and returned.
 * 
 * @param <T> the (return) type of the underlying method represented by the functor
 */
public class Functor<T> 
{
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(Functor.class.getName());
	
	/**
	 * The underlying {@link FunctorStub} for which this class represents a list
	 * of actual parameters 
	 */
	private final FunctorStub<T> functor;
	
	/**
	 * The preceding {@code Functor} in the linked list of parameters. The first
	 * parameter (parameter zero) has a null predecessor. 
	 */
	private Functor<T> preceding;
	
	/**
	 * The current parameter represented by this step of the linked list
	 */
	private Object param;
	
	/**
	 * The total size of the linked parameter list, which is also an identifier for
	 * the actual parameter specified by this link (parameter indexes are zero based)
	 */
	private int count;
	
	/**
	 * Constructor for the initial link in the linked list of actual parameters
	 * @param context
	 *        EL context used for validating parameter types
	 * @param functor
	 *        The functor for which parameters are represented by this linked list
	 */
	public Functor(ELContext context, FunctorStub<T> functor)
	{
		this.functor = functor;
		this.count = 0;
	}
	
	/**
	 * Constructor for all links in the linked list except for the initial parameter
	 * 
	 * @param context
	 *        EL context used for validating parameter types
	 * @param functor
	 *        The functor for which parameters are represented by this linked list
	 * @param preceding
	 *        The predecessor in the linked list
	 * @param param
	 *        The actual parameter represented by this link
	 */
	public Functor(ELContext context, FunctorStub<T> functor, Functor<T> preceding, Object param)
	{
		this.functor = functor;
		this.preceding = preceding;
		this.param = param;
		// The count is this link's one-based position in the chain, so the parameter it holds is
		// at index count-1; a chain of three links has count 3 and holds parameters 0, 1 and 2.
		this.count = 1;
		if (preceding != null)
			this.count += preceding.getParamCount();
		if (param != null)
			// don't do the strict type compatibility checking with nulls
			functor.checkParamType(context, this.count-1, param);
	}

	/**
	 * @return the underlying functor method stub
	 */
	public FunctorStub<T> getFunctor()
	{
		return functor;
	}

	/**
	 * @return the preceding {@code Functor} link in the chain of parameters
	 */
	public Functor<T> getPreceding()
	{
		return preceding;
	}

	/**
	 * @return this actual parameter
	 */
	public Object getParam()
	{
		return param;
	}

	/**
	 * @return the total number of actual parameters specified by this linked
	 *         list
	 */
	public int getParamCount()
	{
		return count;
	}
	
	/**
	 * @return an array of all this link's actual parameters
	 */
	public Object[] getParams()
	{
		// The chain is walked from the newest link back towards parameter zero, filling the array
		// from the end so it comes out in call order; the parameter-zero link has count 0 and is
		// never copied.
		Object[] params = new Object[count];
		int i = count;
		for (Functor<T> p = this; i > 0 && p != null; p = p.getPreceding())
		{
			params[--i] = p.getParam();
		}
		return params;
	}

	/**
	 * @return the number of parameters required by the underlying functor method
	 */
	public int getParamCountRequired()
	{
		return functor.getParamCountRequired();
	}

	/**
	 * @return {@code true} when the underlying functor has enough actual parameters
	 *         to allow the method call to be executed
	 */
	public boolean hasSufficientParams()
	{
		if (this.getParamCount() >= this.getParamCountRequired())
			return true;
		return false;
	}

	/**
	 * @return {@code true} when the underlying functor method has a varargs
	 *         parameter list, in which case it can accept a variable number of parameters
	 */
	public boolean hasVarArgs()
	{
		return functor.hasVarArgs();
	}
	
	/**
	 * @return {@code false} if the underlying functor method has varargs and no
	 *         explicit number of parameters was specified, otherwise {@code true}
	 */
	public boolean hasFixedArgs()
	{
		// Only a varargs method named without an explicit count, such as "fmt$", is open ended;
		// "fmt$3" on the same method takes a fixed number of arguments.
		if (functor.hasVarArgs() && functor.getSpecifiedParamCount() == FunctorIdentification.UnspecifiedParamCount)
			return false;
		return true;
	}

	/**
	 * @return {@code true} when the method represented by the linked functor
	 *         list is deferred
	 */
	public boolean isDeferred()
	{
		return functor.isDeferred();
	}

	/**
	 * Returns the result of the underlying functor, given that sufficient
	 * actual parameters have been specified to allow the underlying method
	 * to be called. If there are insufficient parameters, this function
	 * returns {@code null}
	 * 
	 * @param context
	 *        {@code ELContext} for this expression evaluation
	 * @return result of functor for the current parameters, or {@code null}
	 *         if insufficient parameters have been specified to call the
	 *         underlying method
	 */
	public Object getResult(ELContext context)
	{
		if (hasSufficientParams())
		{
			return functor.applyParams(context, getParams());
		}
		else
		{
			logger.warning("getResult called on functor "+functor.functionIdent()+" with insufficient parameters");
			return null;
		}
			
	}
	
	/**
	 * If this functor is not deferred, has a fixed number of arguments and has
	 * sufficient parameters specified, return the computed result.
	 * Otherwise return this functor
	 * 
	 * @param context {@code ELContext} for this expression evaluation
	 * @return the result or this functor
	 */
	public Object getResultOrSelf(ELContext context)
	{
		// A deferred, open-ended or incomplete functor is returned unchanged so further parameters
		// or "result" can still be applied.
		if (isDeferred() || !hasFixedArgs() || !hasSufficientParams())
		{
			return this;
		}
		else
		{
			return getResult(context);
		}
	}

	/**
	 * Add a new actual parameter to this functor, or if sufficient parameters
	 * are already in place, return the underlying functor applied to the
	 * actual parameters in a new linked list.
	 * 
	 * @param context
	 *        {@code ELContext} for this expression evaluation
	 * @param param
	 *        new actual parameter for the functor method
	 * @return a new {@code Functor} instance comprising this functor extended
	 *         with the new actual parameter, or the result of applying the
	 *         underlying method to the actual parameters if sufficient
	 *         parameters are already available.
	 */
	public Object applyParam(ELContext context, Object param)
	{
		// For open-ended varargs functors every property except "result" is taken as another
		// argument, so "result" cannot be passed as a literal argument; "result" falls through and
		// applies the parameters gathered so far.
		if (!hasFixedArgs() && !"result".equals(param))
		{
			// don't jump the gun on varargs methods, we still don't know how many
			// params we might need to supply. The exception is the "result"
			// property, which computes the result of the underlying functor
			// method with the current parameters.
			return new Functor<T>(context, functor, this, param).getResultOrSelf(context);
		}
		else if (hasSufficientParams())
		{
			// Once enough parameters are held, the incoming property is not added; the method is
			// called with the existing parameters and the property is discarded.
			return functor.applyParams(context, getParams());
		}
		else
		{
			return new Functor<T>(context, functor, this, param).getResultOrSelf(context);
		}
	}
	
	/**
	 * Sequentially apply a series of one or more parameters to the functor in
	 * successive applications of {@code applyParam}.
	 * 
	 * @see #applyParam
	 * 
	 * @param context
	 *        {@code ELContext} for this expression evaluation
	 * @param params
	 *        List of parameters to apply sequentially (to support method call
	 *        format {@code funx(p0,p1,p2)}).
	 * @return the resulting functor, or the first result that is not a functor
	 */
	public Object applyParams(ELContext context, Object... params)
	{
		Functor<?> f = this;
		for (Object param : params)
		{
			Object r = f.applyParam(context, param);
			// Stops at the first value that is not a Functor, so any remaining parameters are not
			// applied.
			if (r == null || ! (r instanceof Functor))
				return r;
			f = (Functor<?>)r;
		}
		return f;
	}
	
	/**
	 * Return the java {@code Class} of the type of parameter that can be applied
	 * to this functor at the current invocation step. This will be {@code Object} for
	 * varargs methods with sufficient parameters, and otherwise the type taken from
	 * the functor's parameter types at the current parameter count.
	 * 
	 * @return The java class of parameter that can be applied to this functor at
	 *         its current state of partial actual parameter specifications.
	 */
	public Class<?> getAllowedParamType()
	{
		// The next parameter to apply is at index count, the number of parameters held so far.
		if (hasSufficientParams() && hasVarArgs())
			return Object.class;
		else
			return this.functor.getParameterTypes()[this.count];
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Functor(");
		sb.append(this.getFunctor().functionIdent());
		for (Object p : this.getParams())
		{
			sb.append(", ");
			if (p != null)
			{
				sb.append("(");
				sb.append(p.getClass().getName());
				sb.append(") ");
			}
			sb.append(p);
		}
		sb.append(")");
		return sb.toString();
	}
	
	//
	// UIComponent support 
	//
	
	public String action()
	{
		logger.info("Functor.action invoked for "+this.functor.functionIdent()+" with parameters "+Arrays.asList(this.getParams()));
		Object res = this.getResult(FacesContext.getCurrentInstance().getELContext());
		if (res == null)
			return null;
		return res.toString();
	}
	
	public void validate(FacesContext context, UIComponent toValidate, Object value) 
	{
		logger.info("Functor.validate invoked for "+this.functor.functionIdent()+" with parameters "+Arrays.asList(this.getParams()));
		try
		{
			// The faces context, component and value are applied as three successive parameters,
			// matching a method of the form (FacesContext, UIComponent, Object).
			Object r = this.applyParams(context.getELContext(), context, toValidate, value);
			if (r != null && r instanceof Functor)
				r = ((Functor<?>)r).getResult(context.getELContext());
		}
		catch (ELException e)
		{
			// A value rejected by the method reaches JSF as the ValidatorException it threw.
			if (e.getCause() instanceof ValidatorException)
				throw (ValidatorException)e.getCause();
			throw e;
		}
	}

	public void processValueChange(ValueChangeEvent event) throws AbortProcessingException
	{
		logger.info("Functor.processValueChange invoked for "+this.functor.functionIdent()+" with parameters "+Arrays.asList(this.getParams()));
		FacesContext fctxt = FacesContext.getCurrentInstance();
		// The event is applied as a single parameter, and a functor still short of parameters is
		// forced to evaluate through getResult.
		Object r = this.applyParams(fctxt.getELContext(), event);
		if (r != null && r instanceof Functor)
			r = ((Functor<?>)r).getResult(fctxt.getELContext());
	}
}
