/*
 * Holds one controller as listed for a cloud account, filled from an XML element by parseFromXml
 * or rebuilt from a Parcel when passed between Android components. Instances sort by descending
 * privilege and then by name, and getDisplayName maps the type and hardware version to a name for
 * display. Timestamps are read in UTC with one shared formatter.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class RemoteDevice implements Parcelable, Comparable<RemoteDevice>
{
    /**
     * One formatter shared by all instances, fixed to UTC, so last_online is read as UTC whatever
     * the phone's time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
    }

    public static final Parcelable.Creator<RemoteDevice> CREATOR = new Parcelable.Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel source) {
            return new RemoteDevice(source);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };

    /**
     * Set to 1 only by the name-only constructor; otherwise 0.
     */
    public int kind = 0;
    public boolean isNew = false;
    public int cloudId = -1;
    public String name = "", owner = "";
    public String type = "", tid;
    public String softwareVersion, hardwareVersion;
    public String localIp = "";
    public Privilege privileges = Privilege.none;
    String imageUrl = "0";
    public boolean shared = false;
    public String latestSoftwareVersion;
    /**
     * onlineStatus stays 0 until parsed; parseFromXml sets 1 when the online attribute is absent,
     * 2 for "t" and 3 for any other value.
     */
    public int onlineStatus = 0, connectionState =  0;
    public Date lastOnline = null;
    public boolean gaActive = false;
    public String subscription;
    /** Local access to the controller: login and password, "" when none was given. */
    public String login = "", pass = "";

    /**
     * Higher privilege level sorts first, then names ascend ignoring case; for example, level 3
     * "beta" comes before level 1 "Alpha", and at equal levels "alpha" comes before "Beta".
     */
    @Override
    public int compareTo(RemoteDevice another) {

        if (another.privileges.getLevel() > this.privileges.getLevel())
        {
            return 1;
        }
        else if (another.privileges.getLevel() < this.privileges.getLevel())
        {
            return -1;
        }

        return this.name.toLowerCase().compareTo(another.name.toLowerCase());
    }

    public String getDisplayName()
    {
        // Branches are checked in order, so the "4.0" wunda case must stay before the general
        // wunda case; for example, wunda with hw "3.1" gives "WundaSmart Hub (3.1)", and any
        // unlisted type returns type unchanged.
        if (type.equals("bero"))
        {
            return "Bero";
        }
        else if (type.equals("bero_lts"))
        {
            return "AEA Multi Room";
        }
        else if (type.equals("fusionelite"))
        {
            return "AEA Solar";
        }
        else if (type.equals("wunda") && hardwareVersion.equals("4.0"))
        {
            return "Smart HubSwitch";
        }
        else if (type.equals("wunda"))
        {
            return "WundaSmart Hub (" + hardwareVersion +")";
        }

        return type;
    }

    public void parseFromXml(Element xml)
    {
        // id and privileges must be numeric: a missing or bad value throws NumberFormatException
        // out of this method, leaving the fields set before it in place.
        this.cloudId = Integer.parseInt(xml.getAttribute("id"));
        this.name = URLDecoder.decode(xml.getAttribute("name"));
        this.owner = xml.hasAttribute("owner") ? URLDecoder.decode(xml.getAttribute("owner")) : "";
        this.type = URLDecoder.decode(xml.getAttribute("type"));
        this.hardwareVersion = xml.getAttribute("hw");
        this.tid = xml.getAttribute("tid");
        this.softwareVersion = xml.getAttribute("soft_ver");
        this.privileges = Privilege.fromLevel(Integer.parseInt(xml.getAttribute("privileges")));
        // Only the exact value "t" counts as active.
        this.gaActive = xml.hasAttribute("gaactive") && xml.getAttribute("gaactive").equals("t");

        // Optional attributes share one try, so an exception, such as an unparsable last_online,
        // skips the ones after it (lsv, sub) and is only logged.
        try
        {
            if (xml.hasAttribute("img")) {
                this.imageUrl = xml.getAttribute("img");
            }

            if (xml.hasAttribute("online"))
            {
                this.onlineStatus = xml.getAttribute("online").equals("t") ? 2 : 3;
            }
            else
            {
                this.onlineStatus = 1;
            }

            if (xml.hasAttribute("last_online"))
            {
                this.lastOnline = dateFormat.parse(xml.getAttribute("last_online"));
            }

            if (xml.hasAttribute("lsv"))
            {
                this.latestSoftwareVersion = xml.getAttribute("lsv");
            }

            if (xml.hasAttribute("sub"))
            {
                this.subscription = URLDecoder.decode(xml.getAttribute("sub"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order must match the Parcel constructor exactly; booleans go as ints, privileges as
        // their level, and lastOnline as a serializable that may be null.
        dest.writeInt(this.kind);
        dest.writeInt(this.isNew ? 1 : 0);
        dest.writeString(this.name);
        dest.writeString(this.owner);
        dest.writeString(this.type);
        dest.writeString(this.tid);
        dest.writeInt(this.onlineStatus);
        dest.writeInt(this.connectionState);
        dest.writeInt(this.cloudId);
        dest.writeString(this.softwareVersion);
        dest.writeString(this.hardwareVersion);
        dest.writeString(this.localIp);
        dest.writeInt(privileges.getLevel());
        dest.writeString(this.imageUrl);
        dest.writeInt(this.shared ? 1 : 0);
        dest.writeString(this.latestSoftwareVersion);
        dest.writeInt(this.gaActive ? 1 : 0);
        dest.writeString(this.subscription);
        dest.writeString(this.login);
        dest.writeString(this.pass);
        dest.writeSerializable(this.lastOnline);
    }

    public RemoteDevice(boolean isNew)
    {
        super();

        this.isNew = isNew;
    }

    /**
     * Marks the object as kind 1 and leaves every other field at its default.
     */
    public RemoteDevice(String name)
    {
        super();

        this.kind = 1;
        this.name = name;
    }

    public RemoteDevice()
    {
    }

    protected RemoteDevice(Parcel in) {

        this.kind = in.readInt();
        this.isNew = in.readInt() == 1;
        this.name = in.readString();
        this.owner = in.readString();
        this.type = in.readString();
        this.tid = in.readString();
        this.onlineStatus = in.readInt();
        this.connectionState = in.readInt();
        this.cloudId = in.readInt();
        this.softwareVersion = in.readString();
        this.hardwareVersion = in.readString();
        this.localIp = in.readString();
        this.privileges = Privilege.fromLevel(in.readInt());
        this.imageUrl = in.readString();
        this.shared = in.readInt() == 1;
        this.latestSoftwareVersion = in.readString();
        this.gaActive = in.readInt() == 1;
        this.subscription = in.readString();
        this.login = in.readString();
        this.pass = in.readString();
        this.lastOnline = (Date) in.readSerializable();
    }
}
