package com.ibm.voice.server.utils;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * This is a fast implementation of the stack where an ArrayList is used as the
 * backing data structure. It is not synchronized. As a result, it is not thread
 * safe, and should be used as a substitute to a Vector based Stack only if the
 * implementation guarantees that a single thread will be using the stack at any
 * one time.
 */
public final class FastStack extends ArrayList {
    /**
     * Construct a FastStack
     */
    public FastStack() { super(); }

    /**
     * Construct a FastStack with specified initial capacity
     * @param initialCapacity Initial capacity
     */
    public FastStack(int initialCapacity) { super(initialCapacity); }

    /**
     * Adds the specified element to the top of this stack.
     * @param data stack data
     * @return Object which is pushed onto the stack.
     */
    public Object push(Object data) {
        // The data is returned unchanged, which allows push(x) to be used inside an expression, as
        // with java.util.Stack.
        add(data);
        return data;
    }

    /**
     * Removes the element from the top of this stack.
     * @return Object which is removed from the top of the stack.
     */
    public Object pop() {
        // On an empty stack this throws the IndexOutOfBoundsException from remove(-1), not
        // EmptyStackException as peek does.
        return remove(size() - 1);
    }

    /**
     * Gets the element from the top of this stack.
     * @return Object which is on top of the stack.
     */
    public Object peek() {
        try {
            // On an empty stack, get(-1) fails and the error is turned into EmptyStackException to
            // match java.util.Stack.
            return get(size() - 1);
        } catch(IndexOutOfBoundsException iobe) {
            throw new EmptyStackException();
        }
    }

    /**
     * Returns the distance of an Object from the top of the stack.
     * @param data Object to be relatively positioned
     * @return 1-based position of the Object from the top of the stack (i.e.
     * top element is at 1); a -1 if the element does not exist on the stack.
     */
    public int search(Object data) {
        // lastIndexOf finds the copy nearest the top and compares with equals, and null is
        // allowed. With size 5 and a match at index 3, the result is 2.
        int objectLocation = lastIndexOf(data);
        if (objectLocation >= 0) {
            return (size() - objectLocation);
        }
        return -1;
    }
}
