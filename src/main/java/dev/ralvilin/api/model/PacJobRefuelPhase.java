/*
 * Plain id and name holder for a refuel phase, filled by Gson or built by hand as the spinner's
 * prompt with id -1.
 */
package dev.ralvilin.api.model;

/**
 * A refuel phase (when in the job the refuel happened) the refuel editor offers.
 */
public class PacJobRefuelPhase {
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
