// Stand-in for the Paper API (stubs/): marks a listener, not Paper's own code.
package org.bukkit.event;

public interface Listener {
}
