package wifi.probe;

/**
 * The send flag of a settings node: activate marks a changed value for the next command burst,
 * flag tells whether one is pending, and deactivate clears it once the encoder has sent it.
 */
public interface Activatable {
    void activate();

    void deactivate();

    boolean flag();
}
