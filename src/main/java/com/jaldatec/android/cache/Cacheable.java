/*
 * Contract for keyed caches that store values with a tag and a lifetime.
 */
package com.jaldatec.android.cache;

public interface Cacheable<T> {
    public void insert(String key, T object, String tag, int time);
    public T get(String key, String tag);
}
