package ru.talvovan.metaltorg.subscr;

import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.metaltorg.catalog.Element;

/**
 * The elements the user's forums know, keyed by Element.
 */
public class ForumPresentityHandler {

    public static ConcurrentHashMap<Element, Integer> presentityMap = new ConcurrentHashMap<Element, Integer>();
}
