package components;

import inject.Supplier;

/** A value provided later, once; its handler is told when it comes. */
public class Provider {
    /** What {@code delegate} holds until a value is provided. */
    public static final Object UNSET = new Object();

    /**
     * Holds the provided Supplier after the one allowed provide; a second provide throws.
     */
    public Object delegate = UNSET;
    public Handler handler;

    public Provider(Handler handler) {
        this.handler = handler;
    }

    public interface Handler {
        void onProvided(Supplier value);
    }
}
