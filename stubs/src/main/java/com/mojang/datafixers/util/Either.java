// Stand-in for Mojang's DataFixerUpper Either: holds exactly one of a left or a right value.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Offers only construction, ifLeft/ifRight and left/right; DataFixerUpper's Either also has map,
 * mapLeft and more.
 */
public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    /** Runs the action when this holds a left value; returns this either way. */
    public abstract Either<L, R> ifLeft(Consumer<? super L> action);

    /** Runs the action when this holds a right value; returns this either way. */
    public abstract Either<L, R> ifRight(Consumer<? super R> action);

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        private Left(L value) {
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public Either<L, R> ifLeft(Consumer<? super L> action) {
            action.accept(value);
            return this;
        }

        @Override
        public Either<L, R> ifRight(Consumer<? super R> action) {
            return this;
        }

        @Override
        public Optional<L> left() {
            return Optional.of(value);
        }

        @Override
        public Optional<R> right() {
            return Optional.empty();
        }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        private Right(R value) {
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public Either<L, R> ifLeft(Consumer<? super L> action) {
            return this;
        }

        @Override
        public Either<L, R> ifRight(Consumer<? super R> action) {
            action.accept(value);
            return this;
        }

        @Override
        public Optional<L> left() {
            return Optional.empty();
        }

        @Override
        public Optional<R> right() {
            return Optional.of(value);
        }
    }
}
