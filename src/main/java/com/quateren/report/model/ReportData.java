/*
 * A List of report rows that forwards the List operations to an inner ArrayList, guarding each
 * call against that list being null. ReportService.getReportData returns one through
 * FetchReportDataHandler.
 */
package com.quateren.report.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReportData implements List {

	/**
	 * Package-visible and filled on construction; it becomes null only if code in the same package
	 * assigns null.
	 */
	List dataList = new ArrayList();


	public int size() {
		// With a null inner list, size is 0 and isEmpty is true.
		return dataList == null ? 0 : dataList.size();
	}

	public void clear() {
		if(dataList != null) {
			dataList.clear();
		}
	}

	public boolean isEmpty() {
		if(dataList != null) {
			return dataList.isEmpty();
		}
		return true;
	}

	public Object[] toArray() {
		if(dataList != null) {
			return dataList.toArray();
		}
		// With no inner list, accessors such as toArray, get, iterator, subList and set return
		// null instead of throwing; indexOf returns -1 and the boolean queries return false.
		return null;
	}

	public Object get(int index) {
		if(dataList != null) {
			// Index checks are left to ArrayList, so an out-of-range index throws
			// IndexOutOfBoundsException.
			return dataList.get(index);
		}
		return null;
	}

	public Object remove(int index) {
		if(dataList != null) {
			return dataList.remove(index);
		}
		return null;
	}


	public void add(int index, Object element) {
		// The two add methods are the only ones that recreate a missing inner list. On a null
		// list, addAll returns false and adds nothing.
		if(dataList == null) {
			dataList = new ArrayList();
		}
		dataList.add(index, element);
	}


	public int indexOf(Object o) {
		if(dataList != null) {
			return dataList.indexOf(o);
		}
		return -1;
	}

	public int lastIndexOf(Object o) {
		if(dataList != null) {
			return dataList.lastIndexOf(o);
		}
		return -1;
	}

	public boolean add(Object o) {
		if(dataList == null) {
			dataList = new ArrayList();
		}
		return dataList.add(o);
	}

	public boolean contains(Object o) {
		if(dataList != null) {
			return dataList.contains(o);
		}
		return false;
	}

	public boolean remove(Object o) {
		if(dataList != null) {
			return dataList.remove(o);
		}
		return false;
	}

	public boolean addAll(int index, Collection c) {
		if(dataList != null) {
			return dataList.addAll(index,c);
		}
		return false;
	}

	public boolean addAll(Collection c) {
		if(dataList != null) {
			return dataList.addAll(c);
		}
		return false;
	}

	public boolean containsAll(Collection c) {
		if(dataList != null) {
			return dataList.containsAll(c);
		}
		return false;
	}

	public boolean removeAll(Collection c) {
		if(dataList != null) {
			return dataList.removeAll(c);
		}
		return false;
	}


	public boolean retainAll(Collection c) {
		if(dataList != null) {
			return dataList.retainAll(c);
		}
		return false;
	}

	public Iterator iterator() {
		if(dataList != null) {
			return dataList.iterator();
		}
		return null;
	}

	public List subList(int fromIndex, int toIndex) {
		if(dataList != null) {
			return dataList.subList(fromIndex,toIndex);
		}
		return null;
	}

	public ListIterator listIterator() {
		if(dataList != null) {
			return dataList.listIterator();
		}
		return null;
	}

	public ListIterator listIterator(int index) {
		if(dataList != null) {
			return dataList.listIterator(index);
		}
		return null;
	}

	public Object set(int index, Object element) {
		if(dataList != null) {
			return dataList.set(index,element);
		}
		return null;
	}

	public Object[] toArray(Object[] a) {
		if(dataList != null) {
			// Follows ArrayList: it fills a when a is large enough, and otherwise returns a new
			// array of the same component type.
			return dataList.toArray(a);
		}
		return null;
	}

}
