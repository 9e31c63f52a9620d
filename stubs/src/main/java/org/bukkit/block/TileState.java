// Stand-in for the Paper API (stubs/): a block state with stored data, not Paper's own code.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
