package org.a.c.a;

/**
 * Plain interface: a callback told of success with a value or of failure.
 */
public interface a_2<T> {

    void a(Throwable failure);

    void a(T value);
}
