/*
 * Holds a per-thread push limit, 12 unless changed. resolveWithLimit swaps a value in for one
 * operation and restores the old one in a finally block, so nested calls and thrown exceptions
 * leave the outer value in place.
 */
package com.ixtero.adjustablepistons;

import java.util.function.BooleanSupplier;

public final class EchoPushLimitContext {
    private static final ThreadLocal<Integer> CURRENT_LIMIT = ThreadLocal.withInitial(() -> 12);

    private EchoPushLimitContext() {
    }

    public static int currentLimit() {
        return CURRENT_LIMIT.get();
    }

    public static boolean resolveWithLimit(final int limit, final BooleanSupplier operation) {
        final int previous = CURRENT_LIMIT.get();
        CURRENT_LIMIT.set(limit);
        try {
            return operation.getAsBoolean();
        } finally {
            CURRENT_LIMIT.set(previous);
        }
    }
}
