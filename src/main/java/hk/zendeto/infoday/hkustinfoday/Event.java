/*
 * ORMLite entity for the events table, filled from the server's event list and kept as stored
 * copies to compare against later replies. Equality ignores the bookmark flag, so a bookmark does
 * not make a stored event look different from the server's version of it.
 */
package hk.zendeto.infoday.hkustinfoday;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "events")
public class Event {

    /**
     * The id is assigned rather than generated: the fetch handler takes it from the server's "id"
     * field, so rows keep the server's numbering.
     */
    @DatabaseField(columnName = "id", canBeNull=false, id = true)
    public int id;

    @DatabaseField(columnName = "name", canBeNull=false)
    public String name;

    @DatabaseField(columnName = "time", canBeNull=false)
    public String time;

    @DatabaseField(columnName = "endtime", canBeNull=false)
    public String endTime;

    @DatabaseField(columnName = "description", canBeNull = true)
    public String description;

    @DatabaseField(columnName = "speaker", canBeNull=false)
    public String speaker;

    @DatabaseField(columnName = "venue", canBeNull=false)
    public String venue;

    @DatabaseField(columnName = "category", canBeNull=false)
    public String category;

    /**
     * The fetch handler never reads this from the server reply, so it has to be copied across
     * whenever a server update rewrites a row.
     */
    @DatabaseField(columnName = "isBookmarked", canBeNull=false)
    public boolean isBookmarked;

    /**
     * A field-by-field copy is enough because every field is a primitive or an immutable String.
     */
    protected Event clone() {
        Event newEvent = new Event();
        newEvent.id = this.id;
        newEvent.name = this.name;
        newEvent.time = this.time;
        newEvent.endTime = this.endTime;
        newEvent.description = this.description;
        newEvent.speaker = this.speaker;
        newEvent.venue = this.venue;
        newEvent.category = this.category;
        newEvent.isBookmarked = this.isBookmarked;
        return newEvent;
    }

    /**
     * Compares the id and every string field but not isBookmarked; the service's
     * storedEvents.contains check relies on this equality.
     */
    public boolean equals(Object another) {
        if ((another == null) || (!(another instanceof Event))) return false;
        Event theAnother = (Event) another;
        if ((theAnother.id == this.id) && (theAnother.category.equals(this.category)) && (theAnother.time.equals(this.time)) && (theAnother.endTime.equals(this.endTime)) && (theAnother.description.equals(this.description)) && (theAnother.name.equals(this.name)) && (theAnother.speaker.equals(this.speaker)) && (theAnother.venue.equals(this.venue))) {
            return true;
        } else {
            return false;
        }
    }

}
