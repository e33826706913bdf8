/*
 * One-method callback, so a task can hand back a result of any type.
 */
package util;

/**
 * Takes the result of a task once it is done.
 */
public interface ResultConsumer {
    void accept(Object value);
}
