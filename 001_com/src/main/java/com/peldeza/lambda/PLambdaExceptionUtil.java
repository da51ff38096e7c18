package com.peldeza.lambda;

import java.util.function.Function;

/**
 * Lets a lambda that throws a checked exception stand where a {@link Function} is expected: the
 * exception is rethrown unchanged, so the caller can still catch it by its own type.
 */
public final class PLambdaExceptionUtil {

    private PLambdaExceptionUtil() {
    }

    @FunctionalInterface
    public interface FunctionWithExceptions<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    /**
     * @throws E the exception the function throws, declared so that callers may catch it
     */
    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(FunctionWithExceptions<T, R, E> function)
            throws E {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception exception) {
                throwAsUnchecked(exception);
                return null;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAsUnchecked(Exception exception) throws E {
        throw (E) exception;
    }
}
