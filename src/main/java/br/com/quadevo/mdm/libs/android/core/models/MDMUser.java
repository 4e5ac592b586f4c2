/*
 * Serializable bean for one user: several identifiers, the phone model, a notification token,
 * audiences, and three Boolean flags (comeIn, ur, act), each paired with a Date.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

// MDMUser is the user model used by the MDM LIB.
public class MDMUser implements Serializable {
    /**
     * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing
     * or retyping a field changes it, and instances serialized earlier then fail to deserialize.
     */
    private String euid;
    private String puid;
    private String deviceId;
    private String externalId;
    private String appId;
    private String publisherId;
    private String phoneModel;
    private String notificationToken;
    /**
     * The flags are Boolean wrappers, so each one is null until set; unboxing a null getter result
     * into a boolean throws a NullPointerException.
     */
    private Boolean sentNotification;
    private Boolean comeIn;
    /**
     * The date setters store the caller's Date object itself, so mutating that Date later also
     * changes this user's value.
     */
    private Date comeInDate;
    private Boolean ur;
    private Date urDate;
    private Boolean act;
    private Date actDate;
    /**
     * Elements have no declared type, and setAudiences keeps the given list reference rather than
     * a copy.
     */
    private List<Object> audiences;
    private String clientId;


    public String getEuid() {
        return euid;
    }

    public void setEuid(String euid) {
        this.euid = euid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }

    /**
     * Returns null when comeIn was never set, as do the other flag and date getters.
     */
    public Boolean getComeIn() {
        return comeIn;
    }

    public void setComeIn(Boolean comeIn) {
        this.comeIn = comeIn;
    }

    public Boolean getAct() {
        return act;
    }

    public void setAct(Boolean act) {
        this.act = act;
    }

    public Date getComeInDate() {
        return comeInDate;
    }

    public void setComeInDate(Date comeInDate) {
        this.comeInDate = comeInDate;
    }

    public Date getActDate() {
        return actDate;
    }

    public void setActDate(Date actDate) {
        this.actDate = actDate;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAudiences(List<Object> audiences) {
        this.audiences = audiences;
    }

    public Boolean getUr() {
        return ur;
    }

    public void setUr(Boolean ur) {
        this.ur = ur;
    }

    public void setUrDate(Date urDate) {
        this.urDate = urDate;
    }

    @Override
    public String toString() {
        // Every field is included, notificationToken among them, so logging a user writes the
        // token too; null strings appear as 'null' inside the quotes, for example euid='null'.
        return "MDMUser{" +
                "euid='" + euid + '\'' +
                ", puid='" + puid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", appId='" + appId + '\'' +
                ", publisherId='" + publisherId + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", notificationToken='" + notificationToken + '\'' +
                ", sentNotification=" + sentNotification +
                ", comeIn=" + comeIn +
                ", comeInDate=" + comeInDate +
                ", ur=" + ur +
                ", urDate=" + urDate +
                ", act=" + act +
                ", actDate=" + actDate +
                ", audiences=" + audiences +
                ", clientId='" + clientId + '\'' +
                '}';
    }
}
