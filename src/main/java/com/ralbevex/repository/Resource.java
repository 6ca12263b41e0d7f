/*
 * Pairs a value with a status of success, error or loading, and the three factories fix which
 * fields are set, so only an error carries a message. Value equality over all three fields lets an
 * observer tell a new resource from one it already holds.
 */
package com.ralbevex.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

/**
 * A value with its fetch status. Two resources are equal when status, data and message are, so
 * the resources skip a value equal to the one already set.
 */
public final class Resource<T> {
    @NonNull
    public final Status status;
    @Nullable
    public final T data;
    @Nullable
    public final String message;

    /**
     * Private, so every instance comes from a factory and status is always one of the three
     * constants.
     */
    private Resource(@NonNull Status status, @Nullable T data, @Nullable String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> success(@Nullable T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(String msg, @Nullable T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> loading(@Nullable T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Resource<?> resource = (Resource<?>) o;
        // Statuses compare by identity; Objects.equals treats two null data or two null messages
        // as equal.
        return status == resource.status && Objects.equals(data, resource.data)
                && Objects.equals(message, resource.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, data, message);
    }
}
