/*
 * A server field (api/v2/fields): a key such as "city", "country" or "BlockAddCard", its value,
 * and the fields that belong to it through its template. The static helpers look fields up in a
 * list by key and value; city and country names are matched without regard to case. It is
 * Parcelable because HostActivity keeps one across restarts.
 */
package com.garratro.billet.commonlib.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDto implements Parcelable {
    public static final String KEY_CITY = "city";
    public static final String KEY_COUNTRY = "country";

    public String id;
    public String key;
    public String value;
    public String templateId;
    /**
     * Sub-fields sent by the server; clearSubFields drops them before a field is posted back.
     */
    public List<FieldDto> fieldsForTemplateId = new ArrayList<>();

    public FieldDto() {
    }

    protected FieldDto(Parcel in) {
        id = in.readString();
        key = in.readString();
        value = in.readString();
        templateId = in.readString();
        fieldsForTemplateId = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<FieldDto> CREATOR = new Creator<FieldDto>() {
        @Override
        public FieldDto createFromParcel(Parcel in) {
            return new FieldDto(in);
        }

        @Override
        public FieldDto[] newArray(int size) {
            return new FieldDto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(templateId);
        dest.writeTypedList(fieldsForTemplateId);
    }

    public void clearSubFields() {
        fieldsForTemplateId = null;
    }

    /**
     * Fields whose key equals the given key, by id, in list order. A null list gives an empty map.
     */
    public static Map<String, FieldDto> getFieldsByKey(String key, List<FieldDto> fields) {
        Map<String, FieldDto> result = new LinkedHashMap<>();
        if (fields == null) {
            return result;
        }
        for (FieldDto field : fields) {
            if (field != null && key != null && key.equals(field.key)) {
                result.put(field.id, field);
            }
        }
        return result;
    }

    /**
     * The first "city" field whose value equals cityName ignoring case, or null.
     */
    public static FieldDto getCity(String cityName, List<FieldDto> fields) {
        return findByValue(KEY_CITY, cityName, fields);
    }

    /**
     * The first "country" field whose value equals countryName ignoring case, or null.
     */
    public static FieldDto getCountry(String countryName, List<FieldDto> fields) {
        return findByValue(KEY_COUNTRY, countryName, fields);
    }

    /**
     * Values of all "city" fields, in list order.
     */
    public static List<String> getCityNames(List<FieldDto> fields) {
        List<String> names = new ArrayList<>();
        if (fields == null) {
            return names;
        }
        for (FieldDto field : fields) {
            if (field != null && KEY_CITY.equals(field.key) && field.value != null) {
                names.add(field.value);
            }
        }
        return names;
    }

    private static FieldDto findByValue(String key, String value, List<FieldDto> fields) {
        if (value == null || fields == null) {
            return null;
        }
        for (FieldDto field : fields) {
            if (field != null && key.equals(field.key) && value.equalsIgnoreCase(field.value)) {
                return field;
            }
        }
        return null;
    }
}
