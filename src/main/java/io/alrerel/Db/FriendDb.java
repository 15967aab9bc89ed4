/*
 * ORMLite mapping for one stored friend: a key, contact details, and an engagement flag and update
 * timestamp that are indexed for lookups.
 */
package io.alrerel.Db;

import com.j256.ormlite.field.DatabaseField;

public class FriendDb {

    /**
     * Primary key supplied by the caller rather than generated by the database; toString labels it
     * phoneNumber.
     */
    @DatabaseField(id=true, generatedId = false)
    public String id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String imagePath;

    @DatabaseField
    public String email;

    @DatabaseField
    public String contactId;

    @DatabaseField(index = true)
    public boolean isEngaged;

    @DatabaseField(index = true)
    public long updateAtTimestamp;

    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("phoneNumber=").append(id);
        s.append(", ").append("name=").append(name);
        s.append(", ").append("updateAtTimestamp=").append(updateAtTimestamp);
        s.append(", ").append("phoneNumber=").append(id);
        s.append(", ").append("photoUri=").append(imagePath);
        s.append(", ").append("email=").append(email);
        s.append(", ").append("contactId=").append(contactId);
        s.append(", ").append("enaged=").append(isEngaged);
        return s.toString();
    }

}
