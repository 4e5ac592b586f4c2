/*
 * A category row (entity key "category") with its display colour, as filled by
 * Entity.retrieveAllCategoriesByEntity.
 */
package net.lanranor.model;

public class Category extends Entity {

    private String color;

    public Category() {
        super("category");
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
