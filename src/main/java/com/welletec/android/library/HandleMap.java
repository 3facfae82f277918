/*
 * Maps objects to int handles and skips 0. add and remove rely on the caller's lock, while values
 * takes it itself.
 */
package com.welletec.android.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Hands out int handles for objects. A handle is never 0, which callers use for "none". Callers
 * hold this map's lock for add and remove.
 */
final class HandleMap
{
	private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();
	private int mLastHandle = 0;

	int add(Object object) {
		// Advances until the handle is neither 0 nor in use. Past Integer.MAX_VALUE it wraps to
		// negative values and climbs back through them, skipping 0.
		do {
			++mLastHandle;
		} while (mLastHandle == 0 || mObjects.containsKey(mLastHandle));
		mObjects.put(mLastHandle, object);
		return mLastHandle;
	}

	/**
	 * Null when the handle holds nothing.
	 */
	Object remove(int handle) {
		return mObjects.remove(handle);
	}

	/**
	 * A copy, so the caller may iterate without the lock.
	 */
	synchronized Collection values() {
		return new ArrayList<Object>(mObjects.values());
	}
}
