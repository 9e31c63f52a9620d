// Stand-in for the Paper API (stubs/): an event that can be cancelled, not Paper's own code.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
