/*
 * Holds one chart definition: its name, the plotted registers with color, thickness and axis, and
 * a left and right axis. The definition converts to and from a Parcel, for passing between
 * activities, and to and from a small XML document. The Parcel form carries every field. The XML
 * form carries only the name and the register list. fromXml parses a string and hands the
 * resulting Document to fromDocument, which replaces the register list.
 */
package com.teldevio.android.app.chart;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChartSchema implements Parcelable, Serializable {

    public long id = -1;
    public String chartName = "";
    public ArrayList<ChartSchemaRegister> params = new ArrayList<>();
    public ChartAxis leftAxis = new ChartAxis();
    public ChartAxis rightAxis = new ChartAxis();

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, left axis, right
     * axis, param count, then paramId, subId, color, thickness and axis for each param. Any change
     * must be made on both sides.
     */
    public static final Parcelable.Creator<ChartSchema> CREATOR = new Parcelable.Creator<ChartSchema>() {
        public ChartSchema createFromParcel(Parcel in) {

            final ChartSchema schema = new ChartSchema();
            schema.id = in.readLong();
            schema.chartName = in.readString();
            schema.leftAxis = in.readParcelable(ChartAxis.class.getClassLoader());
            schema.rightAxis = in.readParcelable(ChartAxis.class.getClassLoader());
            int paramSize = in.readInt();
            for (int i = 0; i < paramSize; i++) {
                final ChartSchemaRegister chartSchemaParam = new ChartSchemaRegister();
                chartSchemaParam.paramId = in.readInt();
                chartSchemaParam.subId = in.readString();
                chartSchemaParam.color= in.readInt();
                chartSchemaParam.thickness = in.readInt();
                chartSchemaParam.axis = in.readInt();
                schema.params.add(chartSchemaParam);
            }
            return schema;
        }

        public ChartSchema[] newArray(int size) {
            return new ChartSchema[size];
        }
    };

    /**
     * Returns the first param matching both ids, or null; every stored param needs a non-null
     * subId because equals is called on it.
     */
    public ChartSchemaRegister findParam(int paramId, String subId) {
        for (ChartSchemaRegister p : params) {
            if (p.paramId == paramId && p.subId.equals(subId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Joins each pair with an underscore, so paramId 12 and subId "temp" give "12_temp".
     */
    public String[] getParamIds() {
        final String[] ids = new String[params.size()];
        for (int i = 0; i < params.size(); i++) {
            ids[i] = params.get(i).paramId + "_" + params.get(i).subId;
        }
        return ids;
    }

    /**
     * Comma-separated form of those ids, e.g. "12_temp,5_rh"; empty when there are no params.
     */
    public String getParamIdsString() {
        StringBuilder newParamIds = new StringBuilder();
        String[] paramIds = getParamIds();
        for (String id : paramIds) {
            if (id != null) {
                if (newParamIds.length() > 0) {
                    newParamIds.append(",");
                }
                newParamIds.append(id);
            }
        }
        return newParamIds.toString();
    }

    /**
     * Only the name and params are written; id and both axes exist only in the Parcel form. Any
     * failure returns an empty string.
     */
    public String toXml() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element root = doc.createElement("chart");
            doc.appendChild(root);
            root.setAttribute("name", chartName);

            Element sourceElement = doc.createElement("source");
            root.appendChild(sourceElement);

            for (int i = 0; i < params.size(); i++ ) {

                Element param = doc.createElement("param");
                sourceElement.appendChild(param);

                // paramId and subId are joined with "|", which fromDocument splits apart again.
                param.setAttribute("id", params.get(i).paramId + "|" + params.get(i).subId);
                param.setAttribute("color", "#" + AppUtils.formatColorHex(params.get(i).color));
                // Axis 1 is written as right and any other value as left.
                param.setAttribute("axis", params.get(i).axis == 1 ? "right" : "left");
                param.setAttribute("thickness", "" + params.get(i).thickness);
            }

            return AppUtils.documentToString(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Clears params, then adds one entry per param element. If anything fails, such as a missing
     * chart element, a non-numeric id or thickness, or an id without "|", the exception is printed
     * and the params read so far stay, so a load can be partial.
     */
    public void fromDocument(Document doc) {
        try {

            params.clear();

            Element docElement = (Element)doc.getElementsByTagName("chart").item(0);
            chartName = docElement.getAttribute("name");
            NodeList paramNodes = doc.getElementsByTagName("param");

            for (int i = 0; i < paramNodes.getLength(); i++) {

                Element paramElement = (Element)paramNodes.item(i);

                ChartSchemaRegister p = new ChartSchemaRegister();

                RemoteLogger.logTrace("Fragment_Chart", "Param: " + paramElement.getAttribute("id"));

                // The separator is quoted because split takes a regular expression in which a bare
                // | means alternation; "12|temp" gives paramId 12 and subId "temp".
                p.paramId = Integer.parseInt(paramElement.getAttribute("id").split(Pattern.quote("|"))[0]);
                p.subId = paramElement.getAttribute("id").split(Pattern.quote("|"))[1];
                // Color.RED is passed as the second argument, matching the field default.
                p.color = AppUtils.parseColor(paramElement.getAttribute("color"), Color.RED);
                p.thickness = Integer.parseInt(paramElement.getAttribute("thickness"));
                // Only "right" maps to axis 1; any other or missing value gives left.
                p.axis = paramElement.getAttribute("axis").equals("right") ? 1 : 0;
                params.add(p);

                RemoteLogger.logTrace("Fragment_Chart", "vid: " + p.paramId + ", tid: " + p.subId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse errors propagate to the caller, while failures inside fromDocument are caught there.
     */
    public void fromXml(final String xml) throws IOException, ParserConfigurationException, SAXException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references in the input are not expanded
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse((new InputSource(new StringReader(xml))));

        this.fromDocument(doc);
    }

    /**
     * Field order must match CREATOR.createFromParcel exactly.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        dest.writeString(chartName);

        dest.writeParcelable(leftAxis, flags);
        dest.writeParcelable(rightAxis, flags);

        dest.writeInt(params.size());
        for (int i = 0; i < params.size(); i++) {
            dest.writeInt(params.get(i).paramId);
            dest.writeString(params.get(i).subId);
            dest.writeInt(params.get(i).color);
            dest.writeInt(params.get(i).thickness);
            dest.writeInt(params.get(i).axis);
        }
    }

    /**
     * Y axis settings, with NaN as the default minimum and maximum; its Parcel order is name,
     * color, min, max in both writeToParcel and CREATOR.
     */
    public static class ChartAxis implements Parcelable {
        public String axisName = "";
        public int axisColor = Color.BLACK;
        public double minValue = Double.NaN;
        public double maxValue = Double.NaN;

        public static final Parcelable.Creator<ChartAxis> CREATOR = new Parcelable.Creator<ChartAxis>() {
            public ChartAxis createFromParcel(Parcel in) {
                final ChartAxis yAxis = new ChartAxis();
                yAxis.axisName = in.readString();
                yAxis.axisColor = in.readInt();
                yAxis.minValue = in.readDouble();
                yAxis.maxValue = in.readDouble();
                return yAxis;
            }

            public ChartAxis[] newArray(int size) {
                return new ChartAxis[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeString(axisName);
            out.writeInt(axisColor);
            out.writeDouble(minValue);
            out.writeDouble(maxValue);

        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One plotted register; subId starts null and must be set before findParam is used.
     */
    public static class ChartSchemaRegister {
        public int paramId;
        public String subId;
        public int color = Color.RED;
        protected int axis = 0;   //0: Left, 1: Right
        public int thickness = 2;
    }

}
