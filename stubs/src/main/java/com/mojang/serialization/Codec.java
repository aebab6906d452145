// Stand-in for Mojang's DataFixerUpper Codec: two-way conversion between a value and a Gson JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = create(JsonPrimitive::new, json -> {
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new IllegalArgumentException("Not a string: " + json);
        }
        return primitive.getAsString();
    });

    /**
     * This stub throws on fractional numbers such as 1.5 and on values beyond the int range, where
     * DataFixerUpper's INT reads any number and cuts it down with Number.intValue.
     */
    Codec<Integer> INT = create(JsonPrimitive::new, json -> {
        try {
            return integral(json).intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not an int: " + json, e);
        }
    });

    /**
     * The same holds here: the real LONG truncates with Number.longValue instead of rejecting.
     */
    Codec<Long> LONG = create(JsonPrimitive::new, json -> {
        try {
            return integral(json).longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not a long: " + json, e);
        }
    });

    /** A number reads as a boolean too, true when its low byte is not zero, as saved bytes do in the game. */
    Codec<Boolean> BOOL = create(JsonPrimitive::new, json -> {
        if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return primitive.getAsNumber().byteValue() != 0;
        }
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw new IllegalArgumentException("Not a boolean: " + json);
        }
        return primitive.getAsBoolean();
    });

    /** Turns a value into JSON; throws IllegalArgumentException if the value cannot be written. */
    JsonElement encode(A value);

    /** Reads a value back from JSON; throws IllegalArgumentException on any malformed input. */
    A decode(JsonElement json);

    /** A map written as a JSON object; the key codec must write strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return create(map -> {
            JsonObject object = new JsonObject();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                JsonElement key = keyCodec.encode(entry.getKey());
                if (!(key instanceof JsonPrimitive primitive) || !primitive.isString()) {
                    throw new IllegalArgumentException("Map key is not written as a string: " + key);
                }
                object.add(primitive.getAsString(), valueCodec.encode(entry.getValue()));
            }
            return object;
        }, json -> {
            if (!(json instanceof JsonObject object)) {
                throw new IllegalArgumentException("Not a JSON object: " + json);
            }
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(keyCodec.decode(new JsonPrimitive(entry.getKey())), valueCodec.decode(entry.getValue()));
            }
            return Collections.unmodifiableMap(map);
        });
    }

    /** Decoding tries the first codec and falls back to the second; encoding uses whichever side is present. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return create(value -> {
            if (value.left().isPresent()) {
                return first.encode(value.left().get());
            }
            return second.encode(value.right().orElseThrow());
        }, json -> {
            try {
                return Either.left(first.decode(json));
            } catch (RuntimeException firstError) {
                try {
                    return Either.right(second.decode(json));
                } catch (RuntimeException secondError) {
                    secondError.addSuppressed(firstError);
                    throw secondError;
                }
            }
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return create(value -> self.encode(from.apply(value)), json -> to.apply(self.decode(json)));
    }

    /** A list written as a JSON array. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return create(list -> {
            JsonArray array = new JsonArray();
            for (A element : list) {
                array.add(self.encode(element));
            }
            return array;
        }, json -> {
            if (!(json instanceof JsonArray array)) {
                throw new IllegalArgumentException("Not a JSON array: " + json);
            }
            List<A> list = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                list.add(self.decode(element));
            }
            return Collections.unmodifiableList(list);
        });
    }

    /**
     * Failures here are thrown as IllegalArgumentException, while the real Codec returns them
     * inside an error DataResult from encode and decode.
     */
    private static <A> Codec<A> create(Function<? super A, ? extends JsonElement> encoder,
                                       Function<? super JsonElement, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                if (value == null) {
                    throw new IllegalArgumentException("Cannot encode null");
                }
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                if (json == null) {
                    throw new IllegalArgumentException("Cannot decode missing value");
                }
                return decoder.apply(json);
            }
        };
    }

    /** The exact value of a JSON number that has no fractional part. */
    private static BigDecimal integral(JsonElement json) {
        if (!(json instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            throw new IllegalArgumentException("Not a number: " + json);
        }
        BigDecimal number;
        try {
            number = primitive.getAsBigDecimal();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + json, e);
        }
        if (number.signum() != 0 && number.stripTrailingZeros().scale() > 0) {
            throw new IllegalArgumentException("Not a whole number: " + json);
        }
        return number;
    }
}
