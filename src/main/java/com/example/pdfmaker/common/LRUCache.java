package com.example.pdfmaker.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that drops its least recently used entry beyond maxSize. Null values are
 * allowed.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
