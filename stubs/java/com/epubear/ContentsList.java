/*
 * Stand-in for the Epubear EPUB SDK (not served by any registry): the table of contents of a book,
 * its entries in reading order.
 */
package com.epubear;

import java.util.ArrayList;
import java.util.List;

public class ContentsList<K, D> {

    private final List<Node<K, D>> list = new ArrayList<>();

    void add(K key, D data) {
        list.add(new Node<>(key, data));
    }

    public List<Node<K, D>> getList() {
        return list;
    }

    public static class Node<K, D> {

        private final K key;
        private final D data;

        Node(K key, D data) {
            this.key = key;
            this.data = data;
        }

        public K getKey() {
            return key;
        }

        public D getData() {
            return data;
        }
    }
}
