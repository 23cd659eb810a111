/*
 * Static helpers for a Faces page: a validator that rejects empty input and a value-change
 * listener that reports each change as a message.
 */
package evvivex.example;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.ValidatorException;

/**
 * Methods that the Facelets page calls through functors where no JDK method fits.
 */
public class FormMethods {

    public static void required(FacesContext context, UIComponent component, Object value) {
        // Trimming makes whitespace-only input, such as "  ", fail the same way as null.
        if (value == null || value.toString().trim().isEmpty())
            throw new ValidatorException(new FacesMessage("A value is required"));
    }

    public static void changed(ValueChangeEvent event) {
        // A null client id makes the message global rather than tied to one component.
        FacesContext.getCurrentInstance().addMessage(null,
                new FacesMessage("Value changed from " + event.getOldValue() + " to " + event.getNewValue()));
    }
}
