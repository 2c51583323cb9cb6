/*
 * One chart of the dashboard screen as the user set it up: its description, the chart kind, the field it groups by, the aggregation, the last period it covers, the axis titles and its place in the list.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;
import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.LastPeriod;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Dash implements Parcelable, Comparable<Dash> {
    @Id
    public long id;
    public String description;
    public String aggregation = AggregationType.SUM.name();
    public String diagramType = ChartDiagramType.COLUMN.name();
    public String grouping = ChartField.ROUTE.name();
    public String lastPeriod = LastPeriod.LAST_7_DAYS.name();
    public String axisX;
    public String axisY;
    public int order;

    public Dash() {
    }

    protected Dash(Parcel in) {
        id = in.readLong();
        description = in.readString();
        aggregation = in.readString();
        diagramType = in.readString();
        grouping = in.readString();
        lastPeriod = in.readString();
        axisX = in.readString();
        axisY = in.readString();
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeString(aggregation);
        dest.writeString(diagramType);
        dest.writeString(grouping);
        dest.writeString(lastPeriod);
        dest.writeString(axisX);
        dest.writeString(axisY);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Dash> CREATOR = new Creator<Dash>() {
        @Override
        public Dash createFromParcel(Parcel in) {
            return new Dash(in);
        }

        @Override
        public Dash[] newArray(int size) {
            return new Dash[size];
        }
    };

    /** The list shows dashes by their order value. */
    @Override
    public int compareTo(Dash other) {
        return Integer.compare(order, other.order);
    }

    /** A stored dash is the same dash whatever copy of it is held. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Dash)) return false;
        Dash other = (Dash) o;
        return id != 0 && id == other.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
