// Stand-in (stubs/): the stand-in's item metas (plain, spawner, spawn egg), not Paper's own code.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class Meta implements ItemMeta {
    private Component displayName;
    private List<Component> lore = new ArrayList<>();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private DataContainer data = new DataContainer();

    /**
     * Only spawners and spawn eggs get a special meta; every other material gets plain Meta,
     * whereas Paper's item factory gives type-specific metas such as potion or book meta.
     */
    public static ItemMeta forMaterial(Material type) {
        if (type == Material.SPAWNER) return new Spawner();
        if (type.name().endsWith("_SPAWN_EGG")) return new Egg();
        return new Meta();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component name) { displayName = name; }

    @Override
    public List<Component> lore() { return lore.isEmpty() ? null : List.copyOf(lore); }

    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }

    @Override
    public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    /**
     * Any level is stored and true is returned, ignoring the restriction flag; Bukkit refuses a
     * level outside the enchantment's range unless restrictions are ignored, and returns false
     * then.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        enchants.put(enchantment, level);
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && m.lore.equals(lore) && m.enchants.equals(enchants) && m.data.equals(data)
                && Objects.equals(m.mob(), mob());
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, data); }

    EntityType mob() { return null; }

    /** One line for the console: type, amount, mob, name, lore, enchantments and data keys. */
    public static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "air";
        StringBuilder sb = new StringBuilder(item.getType().name().toLowerCase(Locale.ROOT)).append(" x").append(item.getAmount());
        Meta m = (Meta) item.getItemMeta();
        if (m.mob() != null) sb.append(" mob=").append(m.mob().name().toLowerCase(Locale.ROOT));
        if (m.hasDisplayName()) sb.append(" name=\"").append(StandinServer.plain(m.displayName)).append('"');
        if (!m.lore.isEmpty()) {
            sb.append(" lore=\"").append(m.lore.stream().map(StandinServer::plain).collect(Collectors.joining(" | "))).append('"');
        }
        m.enchants.forEach((e, l) -> sb.append(" enchant=").append(e.getKey().getKey()).append(':').append(l));
        if (!m.data.getKeys().isEmpty()) sb.append(" data=").append(m.data.getKeys());
        return sb.toString();
    }

    /** A spawner item's meta: holds a spawner block state. */
    public static final class Spawner extends Meta implements BlockStateMeta {
        private SpawnerState state = new SpawnerState(null, null, new DataContainer());

        @Override
        public BlockState getBlockState() { return state.copy(null); }

        @Override
        public void setBlockState(BlockState state) { this.state = ((SpawnerState) state).copy(null); }

        @Override
        public Spawner clone() {
            Spawner copy = (Spawner) super.clone();
            copy.state = state.copy(null);
            return copy;
        }

        @Override
        EntityType mob() { return state.getSpawnedType(); }
    }

    /** A spawn egg's meta. */
    public static final class Egg extends Meta implements SpawnEggMeta {
        private EntityType custom;

        @Override
        public EntityType getCustomSpawnedType() { return custom; }

        @Override
        public void setCustomSpawnedType(EntityType type) { custom = type; }

        @Override
        EntityType mob() { return custom; }
    }
}
