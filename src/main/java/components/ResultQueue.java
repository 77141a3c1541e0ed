package components;

import inject.Supplier;
import java.util.HashSet;
import java.util.Set;

/** A lazy set: suppliers wait in {@code pending} while {@code values} is null. */
public class ResultQueue {
    /**
     * Once set, each new supplier's value is added here, not to pending.
     */
    public Set<Object> values;
    public final Set<Supplier> pending = new HashSet<>();
}
