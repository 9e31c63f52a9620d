// Stand-in for the Paper API (stubs/): services that plugins provide, not Paper's own code.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);

    void unregister(Object provider);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
