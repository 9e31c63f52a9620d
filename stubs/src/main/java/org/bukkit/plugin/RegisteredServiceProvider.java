// Stand-in for the Paper API (stubs/): one registered service, not Paper's own code.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.provider = provider;
    }

    public T getProvider() { return provider; }
}
