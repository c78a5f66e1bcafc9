/*
 * Holds one inbox notification as plain mutable state and does no JSON parsing of its own. It can
 * be built empty and filled through setters, or built with the main fields at once. In the second
 * case, notifId, stored, the endpoint, show and the other remaining fields still have to be set
 * through setters.
 */
package net.minebex.soccer.ui.content;

import java.util.Date;

import net.minebex.soccer.ui.helper.EndpointAPI;

public class InboxObj extends BaseContent{
    /**
     * Both ids start at -1 rather than 0 and stay -1 until set; the full constructor sets id but
     * leaves notifId at -1.
     */
    private int id = -1;
    private int notifId = -1;
    private int pushType;
    private String title;
    private String message;
    private Date timestamp;
    private boolean sound;
    /**
     * Not a constructor argument, so it stays false until setStored is called.
     */
    private boolean stored;
    private String badge;
    private String link;
    private String click;
    /**
     * Null until setEndpointAPI is called; neither constructor sets this field or show.
     */
    private EndpointAPI endpointAPI;
    private String show;
    private boolean ob;

    /**
     * Leaves every field at its default: both ids at -1, booleans false and references null.
     */
    public InboxObj() {
    }

    /**
     * Sets only the nine fields named in its arguments; notifId and every other field keep their
     * defaults.
     */
    public InboxObj(int id,
            int pushType,
            String title,
            String message,
            Date timestamp,
            boolean sound,
            String badge,
            String link,
            String click) {
        this.id = id;
        this.pushType = pushType;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.sound = sound;
        this.badge = badge;
        this.link = link;
        this.click = click;
    }

    public int getId() {
        return id;
    }

    public int getNotifId() {
        return notifId;
    }

    public void setNotifId(int notifId) {
        this.notifId = notifId;
    }

    public int getPushType() {
        return pushType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isStored() {
        return stored;
    }

    public String getBadge() {
        return badge;
    }

    public String getLink() {
        return link;
    }

    public String getClick() {
        return click;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setClick(String click) {
        this.click = click;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public EndpointAPI getEndpointAPI() {
        return endpointAPI;
    }

    public void setEndpointAPI(EndpointAPI endpointAPI) {
        this.endpointAPI = endpointAPI;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public boolean isOb() {
        return ob;
    }

    public void setOb(boolean ob) {
        this.ob = ob;
    }


}
