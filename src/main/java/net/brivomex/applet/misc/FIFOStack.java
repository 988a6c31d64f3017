package net.brivomex.applet.misc;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * FIFOStack is a modification of Java's original Stack utilty to give
 * stack-like behavior, but with a first-in-first-out mechanism
 */
public class FIFOStack<T> extends ArrayList<T>{

	public Object push(T item) {
		add(item);
		return item;
	}

	/**
	 * Removes and returns the oldest item, so items leave in push order; throws
	 * EmptyStackException when empty.
	 */
	public T pop() {
		T obj;

		obj = peek();
		remove(0);

		return obj;
	}

	public T peek() {
		if (size() == 0)
			throw new EmptyStackException();
		return get(0);
	}

	public boolean empty() {
		return size() == 0;
	}

	public int search(Object o) {
		int i = lastIndexOf(o);

		if (i >= 0) {
			return size() - i;
		}
		return -1;
	}
}
