/*
 * Plain id and name holder, built by Gson from the server's station list or by hand as a spinner's
 * prompt row.
 */
package dev.ralvilin.api.model;

/**
 * A gas station the refuel editor offers.
 */
public class PacJobGasStation {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
