package ru.pelraro.mailbox.arbiter;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandController;

/**
 * Holds one controller per controller class for an arbiter, so every command naming a class is
 * watched by the same instance.
 */
public class CommandProvider {

    private final Map<Class<? extends CommandController>, CommandController> controllers = new HashMap<>();

    /**
     * The controller of the class, made with its no-argument constructor on first use.
     */
    public synchronized <T extends CommandController> T createController(Class<T> controllerClass) {
        CommandController controller = controllers.get(controllerClass);
        if (controller == null) {
            try {
                controller = controllerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create controller " + controllerClass.getName(), e);
            }
            controllers.put(controllerClass, controller);
        }
        return controllerClass.cast(controller);
    }

    public <T extends CommandController> T getController(Class<T> controllerClass) {
        return createController(controllerClass);
    }
}
