/*
 * Holds a lead row as a bean: the Entity key "lead" plus contact, credential, location and linkage
 * fields. It has no database code of its own. Whatever reads or writes leads fills these fields
 * and reads them back through the setters and getters, which store and return values unchanged.
 */
package net.lanranor.model;

/**
 * A contact collected at the event. name, info, type and eventSlug come from Entity; synced
 * mirrors the row's sync column, photo its first attachment.
 */
public class Lead extends Entity {

    private long ralfId;
    /**
     * An int flag as stored, not a boolean; it reads 0 until set, like Bookmark's active.
     */
    private int active;
    private String companyName;
    private String jobTitle;
    private String phone;
    private String email;
    /**
     * The only field given a non-null default. getCredentialId returns the empty string, not null,
     * until setCredentialId is called, so callers can compare or measure it without a null check.
     */
    private String credentialId = "";
    private String scannedInfo;
    /**
     * personId, fromPerson and team hold ids as longs. Each reads 0 until set, so a 0 cannot be
     * told apart from a link that was never filled in.
     */
    private long personId;
    private long fromPerson;
    private long team;
    private long pubDate;
    private String credentialType;
    private String city;
    private String state;
    /**
     * A plain String with no default, null until setPhoto is called.
     */
    private String photo;
    /**
     * Starts false for a Lead built in memory, until setSynced is called.
     */
    private boolean synced;

    public Lead() {
        super("lead");
    }

    public long getRalfId() {
        return ralfId;
    }

    public void setRalfId(long ralfId) {
        this.ralfId = ralfId;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getScannedInfo() {
        return scannedInfo;
    }

    public void setScannedInfo(String scannedInfo) {
        this.scannedInfo = scannedInfo;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public long getFromPerson() {
        return fromPerson;
    }

    public void setFromPerson(long fromPerson) {
        this.fromPerson = fromPerson;
    }

    public long getTeam() {
        return team;
    }

    public void setTeam(long team) {
        this.team = team;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(String credentialType) {
        this.credentialType = credentialType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
