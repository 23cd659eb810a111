package evvivex.el.functor;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.el.ELContext;

/**
 * Formats the exception messages of this package from the {@code Messages} resource
 * bundle beside this class, in the locale of the {@code ELContext} where there is one.
 */
public class MsgUtil {

    static public String getExceptionMessageString(ELContext context, String key, Object... args) {
        Locale      locale = (context != null) ? context.getLocale() : null;
        // Falls back to the JVM default locale when there is no context or the context gives no
        // locale.
        if (locale == null)
            locale = Locale.getDefault();
        ResourceBundle  bundle = ResourceBundle.getBundle(MsgUtil.class.getPackage().getName() + ".Messages", locale);
        // The same locale goes to MessageFormat, so numbers and dates in the arguments match the
        // bundle's language.
        return new MessageFormat(bundle.getString(key), locale).format(args);
    }
}
