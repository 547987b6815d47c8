/*
 * ORMLite entity for the alarm table; each row holds one reminder time in epoch milliseconds,
 * which the event service polls and deletes once it is due.
 */
package hk.zendeto.infoday.hkustinfoday;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// This is a database of Time, representing alarm settings

@DatabaseTable(tableName = "alarm")
public class Alarms {

    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    public int id;

    @DatabaseField(columnName = "time")
    public long time;

    /**
     * ORMLite builds the rows it reads through this no-argument constructor.
     */
    public Alarms() {
        time = 0;
    }

    public Alarms(long selectedTime) {
        time = selectedTime;
    }

}
