/*
 * Holds one competitor's fixed id, name and ready flag together with a mutable finish time, a left
 * flag and a list of Progress samples, each pairing a time with a distance. getProgress hands out
 * the live list, so callers change the samples in place. writeToParcel and the Parcel constructor
 * use one fixed field order, with each boolean sent as an int, so any added field must go into
 * both at the same position.
 */
package com.eltato.pacecontrol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A competitor with a server key, a name, a ready flag and a growing list of progress samples.
 * It can be passed between components as a Parcelable.
 */
public class Opponent implements Parcelable
{
    private final String id;
    private final String name;
    private final boolean ready;
    /**
     * Returned by getProgress without a copy, so changes made by callers are kept here.
     */
    private final List<Progress> progressList;

    private long finishTime;
    private boolean left;

    /**
     * Immutable sample; time and distance are written in that order and the Parcel constructor
     * reads them in the same order.
     */
    public static class Progress implements Parcelable, TimedDistance
    {
        private final long time;
        private final float distance;

        public Progress(long time, float distance)
        {
            this.time = time;
            this.distance = distance;
        }

        @Override
        public float getDistance()
        {
            return distance;
        }

        @Override
        public long getTime()
        {
            return time;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeLong(time);
            dest.writeFloat(distance);
        }

        public Progress(Parcel in)
        {
            time = in.readLong();
            distance = in.readFloat();
        }

        public static final Creator<Progress> CREATOR = new Creator<Progress>()
        {
            @Override
            public Progress createFromParcel(Parcel source)
            {
                return new Progress(source);
            }

            @Override
            public Progress[] newArray(int size)
            {
                return new Progress[size];
            }
        };
    }

    public Opponent(String id, String name, boolean ready)
    {
        this.id = id;
        this.name = name;
        this.ready = ready;
        // Capacity 1000 only avoids regrowing the array for the first 1000 samples; the list can
        // grow beyond it.
        this.progressList = new ArrayList<>(1000);

        // A finish time of 0 means none is set, so isFinished cannot tell a real 0 apart from
        // unset.
        finishTime = 0L;
        left = false;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public String getId()
    {
        return id;
    }

    public String getName() {return name;}

    public List<Progress> getProgress()
    {
        // Live list, not a copy.
        return progressList;
    }

    public boolean isFinished()
    {
        return finishTime != 0L;
    }

    public boolean hasLeft()
    {
        return left;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setFinishTime(long finishTime)
    {
        this.finishTime = finishTime;
    }

    public void setLeft(boolean left)
    {
        this.left = left;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(ready ? 1 : 0);
        // Writes the sample count and then each Progress through its own writeToParcel; the
        // constructor rebuilds them with Progress.CREATOR.
        dest.writeTypedList(progressList);
        dest.writeLong(finishTime);
        dest.writeInt(left ? 1 : 0);
    }

    public Opponent(Parcel in)
    {
        id = in.readString();
        name = in.readString();
        // Any non-zero int reads back as true, matching the 1 written for true.
        ready = (in.readInt() == 0 ? false : true);
        progressList = in.createTypedArrayList(Progress.CREATOR);
        finishTime = in.readLong();
        left = (in.readInt() == 0 ? false : true);
    }

    /**
     * Lets a Parcel rebuild an Opponent through the Parcel constructor, e.g. when it is passed in
     * a Bundle or Intent.
     */
    public static final Creator<Opponent> CREATOR = new Creator<Opponent>()
    {
        @Override
        public Opponent createFromParcel(Parcel source)
        {
            return new Opponent(source);
        }

        @Override
        public Opponent[] newArray(int size)
        {
            return new Opponent[size];
        }
    };
}
