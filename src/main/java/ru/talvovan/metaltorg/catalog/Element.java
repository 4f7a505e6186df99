package ru.talvovan.metaltorg.catalog;

import java.util.ArrayList;

/**
 * An element of the catalog: an organization (category 1), a community or a user. Two elements with
 * the same id are the same element.
 */
public class Element {

    private int id;
    private int catId;
    private String name;
    private ArrayList<Element> parents = new ArrayList<Element>();

    public Element(int id, int catId, String name) {
        this.id = id;
        this.catId = catId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getCatId() {
        return catId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Element> getParents() {
        return parents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Element))
            return false;
        return id == ((Element) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
