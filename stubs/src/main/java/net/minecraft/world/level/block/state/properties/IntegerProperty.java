// Stand-in for Minecraft's IntegerProperty: whole numbers from min to max.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    /**
     * There are none of the real class's checks, so a negative min or a max not above min is
     * accepted.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        List<Integer> range = new ArrayList<>();
        for (int value = min; value <= max; value++) {
            range.add(value);
        }
        this.values = List.copyOf(range);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
