// Stand-in for the Paper API (stubs/): keyed registries, not Paper's own code.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Registry<T extends Keyed> extends Iterable<T> {
    /**
     * Only three sounds are registered here; Paper's sound registry holds every sound in the game.
     */
    Registry<Sound> SOUNDS = of(List.of("entity.player.levelup", "block.note_block.pling", "entity.item.break"),
            Sound::new);

    T get(NamespacedKey key);

    static <T extends Keyed> Registry<T> of(List<String> keys, Function<NamespacedKey, T> make) {
        Map<NamespacedKey, T> map = new LinkedHashMap<>();
        for (String k : keys) {
            NamespacedKey key = NamespacedKey.minecraft(k);
            map.put(key, make.apply(key));
        }
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) { return map.get(key); }

            @Override
            public java.util.Iterator<T> iterator() { return map.values().iterator(); }
        };
    }
}
