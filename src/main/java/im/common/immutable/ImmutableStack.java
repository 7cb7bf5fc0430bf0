/*
 * A persistent singly linked stack in which every push returns a new node that points at the stack
 * it was called on. Older stacks stay valid and share their tails with newer ones, because no node
 * is ever changed after it is built. Iteration runs from the most recent push down to the bottom:
 * each node yields its own value, then everything beneath it. writeTo uses that same top-first
 * order to write the stack as a JSON array.
 */
package im.common.immutable;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.IteratorEx;
import im.common.json.JsonSerialize;
import im.common.json.JsonWriterGood;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is a quick implementation of immutable stacks
 **/
public abstract class ImmutableStack<T> implements Iterable<T>, JsonSerialize
{
    public static <T> ImmutableStack<T> empty()
    {
        return new ImmutableStackEmpty<>();
    }

    /**
     * Top value, meaning the one pushed last; the empty stack throws NoSuchElementException.
     */
    public abstract T current();

    public abstract boolean isEmpty();

    /**
     * Returns the stack beneath the top without changing this one; popping the empty stack throws
     * ProgramError.
     */
    public abstract ImmutableStack<T> pop();

    public abstract ImmutableStack<T> push(T value);

    @Override
    public void writeTo(JsonWriterGood write)
    {
        write.beginArray();
        for (T value : this)
        {
            // Each element passes through Ensure.notNull before it is written.
            write.value(Ensure.notNull(value));
        }
        write.endArray();
    }

    /**
     * Bottom of every stack. It holds no state, so empty() can build a fresh one on each call.
     */
    private static class ImmutableStackEmpty<T> extends ImmutableStack<T>
    {
        @Override
        public T current()
        {
            throw new NoSuchElementException();
        }

        @Override
        public boolean isEmpty()
        {
            return true;
        }

        @Override
        public Iterator<T> iterator()
        {
            return IteratorEx.empty();
        }

        @Override
        public ImmutableStack<T> pop()
        {
            throw ProgramError.withMessage("can't pop from an empty list");
        }

        @Override
        public ImmutableStack<T> push(T value)
        {
            return new ImmutableStackNode<>(this, value);
        }
    }

    private static class ImmutableStackNode<T> extends ImmutableStack<T>
    {
        private final ImmutableStack<T> _restOfStack;
        private final T _value;

        public ImmutableStackNode(ImmutableStack<T> restOfStack, T value)
        {
            _restOfStack = restOfStack;
            _value = value;
        }

        @Override
        public T current()
        {
            return _value;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public Iterator<T> iterator()
        {
            // Yields this node's value, then the rest of the stack, which chains in turn. For
            // example, pushing 1, 2 and 3 iterates as 3, 2, 1.
            return IteratorEx.chain(_value, _restOfStack);
        }

        @Override
        public ImmutableStack<T> pop()
        {
            return _restOfStack;
        }

        @Override
        public ImmutableStack<T> push(T value)
        {
            // The new node keeps this node as its rest, so this stack and anything else sharing it
            // stay unchanged.
            return new ImmutableStackNode<>(this, value);
        }
    }
}
