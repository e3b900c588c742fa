package unnamed;

import java.util.Set;

/**
 * Resolves instances and sets of instances through providers supplied by subclasses.
 */
public abstract class ComponentLocator
{
    /**
     * Returns the provided instance, or null when no provider is found.
     */
    public <T> T getInstance(Class<T> dependencyClass) {
        Provider<T> provider = findProvider(dependencyClass);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    /**
     * Unlike getInstance there is no null check here. findSetProvider must return a provider, or
     * this throws NullPointerException.
     */
    public <T> Set<T> getAll(Class<T> dependencyClass) {
        Provider<Set<T>> setProvider = findSetProvider(dependencyClass);
        return setProvider.get();
    }

    /**
     * Returning null means no provider exists for the class, and getInstance then returns null.
     */
    public abstract <T> Provider<T> findProvider(Class<T> dependencyClass);

    public abstract <T> Provider<Set<T>> findSetProvider(Class<T> dependencyClass);
}
