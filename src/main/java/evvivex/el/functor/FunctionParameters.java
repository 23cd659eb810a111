package evvivex.el.functor;

/**
 * The actual parameters built by the {@code params} functions of {@link TagLibFunctions}
 * for the {@code invoke} functions, held as given.
 */
public class FunctionParameters {

    private final Object[] params;

    public FunctionParameters(Object... params) {
        // The array is kept as given, not copied, so caller changes show through getParams.
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
