/*
 * Sorts a list in place through Collections.sort, which is stable, ordering elements by the
 * subclass's compare method.
 */
package net.brivomex.applet.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class QuickSort<T> {

	final private Comparator<T> comparator = new Comparator<T>(){
		@Override
		public int compare(T t1, T t2){
			return QuickSort.this.compare(t1, t2);
		}
	};

	public void sort(ArrayList<T> ar) {
		Collections.sort(ar, comparator);
	}

	protected abstract int compare(T t1, T t2);
}
