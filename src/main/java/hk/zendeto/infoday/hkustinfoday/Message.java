/*
 * Maps one server message to a row of the messages table, with title, text and time all required.
 */
package hk.zendeto.infoday.hkustinfoday;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "messages")
public class Message {

    @DatabaseField(columnName = "title", canBeNull=false)
    public String title;

    @DatabaseField(columnName = "message", canBeNull=false)
    public String message;

    @DatabaseField(columnName = "time", canBeNull=false)
    public String time;

    public boolean equals(Object another) {
        // Compares by all three fields rather than by identity; the other message's fields must be
        // non-null, as the columns require.
        if ((another == null) || (!(another instanceof Message))) return false;
        Message theAnother = (Message) another;
        return theAnother.title.equals(this.title) && theAnother.message.equals(this.message) && theAnother.time.equals(this.time);
    }

}
