/*
 * A place row: an Entity whose key is "place", with no extra fields.
 */
package net.lanranor.model;

public class Place extends Entity {

    public Place() {
        super("place");
    }
}
