/*
 * Last-in, first-out store of ints in an array fixed at construction; clear() only resets the
 * count, leaving old values to be overwritten.
 */
package com.cylatra.uniclient.utils;

public class FixedIntStack {

    private final int[] values;
    private int size;

    public FixedIntStack(int capacity)
    {
        values = new int[capacity];
    }

    public void push(int value)
    {
        values[size++] = value;
    }

    public int pop()
    {
        return values[--size];
    }

    public int peek()
    {
        return values[size - 1];
    }

    public int size()
    {
        return size;
    }

    public void clear()
    {
        size = 0;
    }
}
