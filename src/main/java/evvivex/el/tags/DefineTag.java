/*
 * Binds a value to a named variable in the EL context's variable mapper when the tag runs, so EL
 * expressions evaluated later can resolve that name. If the value is a ValueExpression, doTag
 * evaluates it first and binds the result. A non-null value is wrapped in a literal
 * ValueExpression typed by the expected type if one is set, otherwise by the value's runtime
 * class. A null value sets the mapping to null, and nothing happens until var has been set.
 */
package evvivex.el.tags;

import java.io.IOException;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag that binds a value to an EL variable in the current variable mapper.
 */
public class DefineTag extends SimpleTagSupport {

	/**
	 * Class loaded reflectively when the JSP context is not a PageContext; it must have a public
	 * (Object, Class) constructor.
	 */
	private static final String DefaultValueExpressionLiteralClass =
			"com.sun.el.ValueExpressionLiteral";

	private String var;
	private Object value;
	private Class<?> expectedType;

	public DefineTag() {

	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		if (var == null) {
			throw new NullPointerException();
		}
		this.var = var;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Class<?> getExpectedType() {
		return expectedType;
	}

	public void setExpectedType(Class<?> expectedType) {
		this.expectedType = expectedType;
	}

	public String getExpectedTypeName() {
		if (expectedType != null) {
			return expectedType.getName();
		} else {
			return null;
		}
	}

	/**
	 * A null name clears the expected type; an unknown name makes Class.forName throw before the
	 * setter runs, so the previous type stays in place.
	 */
	public void setExpectedTypeName(String expectedTypeName)
			throws ClassNotFoundException {
		if (expectedTypeName == null) {
			setExpectedType(null);
		} else
			setExpectedType(Class.forName(expectedTypeName));
	}

	/**
	 * For an Integer value with no expected type this gives Integer.class, and for a null value
	 * with none it gives Object.class.
	 */
	private Class<?> getTypeForObject(Object value) {
		if (expectedType != null) {
			return expectedType;
		} else if (value != null) {
			return value.getClass();
		} else {
			return Object.class;
		}
	}

	private void mapValue(Object value) throws JspException {
		final JspContext jspContext = getJspContext();
		final ELContext elContext = jspContext.getELContext();
		VariableMapper vm = elContext.getVariableMapper();
		// Without a variable mapper the tag binds nothing and reports no error.
		if (vm != null) {
			if (value == null) {
				vm.setVariable(var, null);
			} else {
				ValueExpression ve;
				// Only a PageContext exposes the servlet context needed to reach the application's
				// ExpressionFactory.
				if (jspContext instanceof PageContext) {
					ExpressionFactory ef = JspFactory.getDefaultFactory()
							.getJspApplicationContext(
									((PageContext) jspContext)
											.getServletContext())
							.getExpressionFactory();
					ve = ef.createValueExpression(value,
							getTypeForObject(value));
				} else {
					// Fall back to creating a ValueExpressionLiteral reflectively.
					try {
						Class<?> vel = Class
								.forName(DefaultValueExpressionLiteralClass);
						ve = (ValueExpression) vel.getConstructor(
								new Class[] { Object.class, Class.class })
								.newInstance(new Object[] { value,
										getTypeForObject(value) });
					} catch (ClassNotFoundException e) {
						throw new JspException(
								"Unable to get ExpressionFactory from JspContext, and "
										+ "unable to load class for "
										+ DefaultValueExpressionLiteralClass,
								e);
					} catch (Exception e) {
						throw new JspException(
								"Unable to get ExpressionFactory from JspContext, and "
										+ "unable to instantiate "
										+ DefaultValueExpressionLiteralClass,
								e);
					}
				}
				// An existing mapping for the same name is replaced by the new expression.
				vm.setVariable(var, ve);
			}
		}
	}

	public void doTag() throws JspException, IOException {
		if (var != null) {
			// The evaluated result is bound rather than the expression itself, so the expression
			// is not re-evaluated each time the variable is read.
			if (value instanceof ValueExpression) {
				mapValue(((ValueExpression) value).getValue(getJspContext()
						.getELContext()));
			} else {
				mapValue(value);
			}
		}
	}

}
