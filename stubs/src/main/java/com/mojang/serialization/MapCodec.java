// Stand-in for Mojang's DataFixerUpper MapCodec: here only a named marker returned by block codec() methods.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> of(Supplier<String> description) {
        return new MapCodec<>() {
            @Override
            public String toString() {
                return description.get();
            }
        };
    }
}
