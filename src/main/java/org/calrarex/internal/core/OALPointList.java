/*
 * Keeps OALPoints in a singly linked list behind a sentinel head; add pushes to the front, and
 * removal only marks an element deleted. Iterators unlink marked elements as they pass them, and
 * all access is locked on the list instance.
 */
package org.calrarex.internal.core;

public class OALPointList {

	public static class Iterator implements java.util.Iterator<OALPoint> {

		private final OALPointList list;
		private Element pre;

		Iterator(OALPointList list) {
			synchronized(list) {
				this.list = list;
				pre = list.preHead;
			}
		}

		public boolean hasNext() {
			synchronized(list) {
				if (pre.next == null) {
					return false;
				} else if (pre.next.deleted) {
					// Skips and unlinks a deleted successor, then checks the new successor the
					// same way.
					pre.next = pre.next.next;
					return hasNext();
				}
				return true;
			}
		}

		public OALPoint next() {
			synchronized(list) {
				if (hasNext()) {
					pre = pre.next;
					return (OALPoint) pre;
				} else {
					return null;
				}
			}
		}

		public void remove() {
			synchronized(list) {
				// Before the first next call there is no current element, so nothing is marked.
				if (pre != list.preHead) {
					pre.deleted = true;
				}
			}
		}
	}

	static class Element {
		boolean deleted;
		Element next;

		Element() {
			deleted = false;
			next = null;
		}
	}

	private final Element preHead = new Element();

	public OALPointList() {
	}

	public void add(OALPoint point) {
		synchronized(this) {
			point.next = preHead.next;
			preHead.next = point;
		}
	}

	public void remove(OALPoint point) {
		synchronized(this) {
			point.deleted = true;
		}
	}

	public void clear() {
		synchronized(this) {
			preHead.next = null;
		}
	}

	public Iterator getIterator() {
		return new Iterator(this);
	}
}
