// Stand-in for the Paper API (stubs/): an event's handler list; the stand-in server dispatches by
// parameter type, so this holds nothing. Not Paper's own code.
package org.bukkit.event;

public class HandlerList {
}
