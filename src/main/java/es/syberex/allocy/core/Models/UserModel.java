/*
 * Plain data holder with a public no-argument constructor and a getter and setter per field. Its
 * only logic is that getName and getUrl turn a null field into an empty string; every other getter
 * may return null.
 */
package es.syberex.allocy.core.Models;

/**
 * A colleague's record at status/<cif>/<id>. The field names match the node's keys (name, stat,
 * f, iCall, url) so the database can fill a new instance from them; id is the node's key and
 * inCall the number of the call in progress, set by the app.
 */
public class UserModel {

    private String id;
    /**
     * The "" initializer covers a name never set, and the getter also covers an explicit
     * setName(null); url works the same way.
     */
    private String name = "";
    private String stat;
    private Long f;
    private String iCall;
    private String url = "";
    private String inCall;

    public UserModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never null: a disabled user has an empty name.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public Long getF() {
        return f;
    }

    public void setF(Long f) {
        this.f = f;
    }

    public String getICall() {
        return iCall;
    }

    public void setICall(String iCall) {
        this.iCall = iCall;
    }

    /**
     * Never null: a user without a photo has an empty url.
     */
    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInCall() {
        return inCall;
    }

    public void setInCall(String inCall) {
        this.inCall = inCall;
    }
}
