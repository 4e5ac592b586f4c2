/*
 * A company row, entity key "company", carrying a photo value beside the Entity fields.
 */
package net.lanranor.model;

public class Company extends Entity {

    private String photo;

    public Company() {
        super("company");
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
