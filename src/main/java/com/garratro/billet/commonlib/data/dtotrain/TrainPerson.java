/*
 * A train passenger profile, as the server sends it and as it is kept in ObjectBox: the server id,
 * name parts, gender, contact data, the person's documents and a free-form params map. internalId
 * is the store key. The documents are stored as one JSON text through PersonDataConverter. The
 * coach, seat and selection of a booking in progress are transient and never stored.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Entity
public class TrainPerson implements Parcelable {

    @Id
    public long internalId;
    public String id;
    public String firstName;
    public String patronymicName;
    public String lastName;
    /**
     * 0 unknown, 1 male, 2 female.
     */
    public int gender;
    public String address;
    public String email;
    public String phone;
    @Convert(converter = PersonDataConverter.class, dbType = String.class)
    public ArrayList<PersonData> personDatas;
    public Map<String, String> params;

    public transient TCoach coach;
    public transient TSeat seat;
    public transient boolean selected;

    public TrainPerson() {
    }

    protected TrainPerson(Parcel in) {
        internalId = in.readLong();
        id = in.readString();
        firstName = in.readString();
        patronymicName = in.readString();
        lastName = in.readString();
        gender = in.readInt();
        address = in.readString();
        email = in.readString();
        phone = in.readString();
        personDatas = new PersonDataConverter().convertToEntityProperty(in.readString());
    }

    public static final Creator<TrainPerson> CREATOR = new Creator<TrainPerson>() {
        @Override
        public TrainPerson createFromParcel(Parcel in) {
            return new TrainPerson(in);
        }

        @Override
        public TrainPerson[] newArray(int size) {
            return new TrainPerson[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(internalId);
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(patronymicName);
        dest.writeString(lastName);
        dest.writeInt(gender);
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(new PersonDataConverter().convertToDatabaseValue(personDatas));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One document of the person: its type and number.
     */
    public static class PersonData {
        public String type;
        public String number;
    }

    /**
     * Stores the document list as JSON text and reads it back; null stays null.
     */
    public static class PersonDataConverter implements PropertyConverter<ArrayList<PersonData>, String> {

        @Override
        public ArrayList<PersonData> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return new Gson().fromJson(databaseValue, new TypeToken<ArrayList<PersonData>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(ArrayList<PersonData> entityProperty) {
            return entityProperty == null ? null : new Gson().toJson(entityProperty);
        }
    }

    /**
     * Copies of the given persons, made through a parcel, so that changes to the copies (seats,
     * selection) leave the originals alone.
     */
    public static List<TrainPerson> copyList(List<TrainPerson> persons) {
        List<TrainPerson> copies = new ArrayList<>();
        for (TrainPerson p : persons) {
            Parcel parcel = Parcel.obtain();
            p.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            TrainPerson copy = new TrainPerson(parcel);
            parcel.recycle();
            copy.params = p.params;
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Last, first and patronymic name, skipping the missing parts.
     */
    public String getNameFull() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{lastName, firstName, patronymicName}) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public boolean isMale() {
        return gender == 1;
    }

    public boolean isFemale() {
        return gender == 2;
    }

    public void setMale() {
        gender = 1;
    }

    public void setFemale() {
        gender = 2;
    }

    public void setNoGender() {
        gender = 0;
    }

    /**
     * Document types in personDatas: the main document is a passport or a national id, the
     * nationality entry holds "foreigner" or "egp", and any other type is the profile document,
     * whose type is the id of its support field.
     */
    public static final String DOC_PASSPORT = "PASSPORT";
    public static final String DOC_NATIONAL_ID = "NATIONAL_ID";
    public static final String DOC_NATIONALITY = "NATIONALITY";
    private static final String NATIONALITY_FOREIGNER = "foreigner";
    private static final String NATIONALITY_LOCAL = "egp";

    private PersonData findData(String type) {
        if (personDatas != null) {
            for (PersonData data : personDatas) {
                if (type.equals(data.type)) {
                    return data;
                }
            }
        }
        return null;
    }

    private static boolean isMainType(String type) {
        return DOC_PASSPORT.equals(type) || DOC_NATIONAL_ID.equals(type);
    }

    private PersonData findProfileData() {
        if (personDatas != null) {
            for (PersonData data : personDatas) {
                if (data.type != null && !isMainType(data.type) && !DOC_NATIONALITY.equals(data.type)) {
                    return data;
                }
            }
        }
        return null;
    }

    private PersonData findMainData() {
        if (personDatas != null) {
            for (PersonData data : personDatas) {
                if (isMainType(data.type)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the entries that match with one entry of the given type and number.
     */
    private void putData(String type, String number, boolean main, boolean profile) {
        if (personDatas == null) {
            personDatas = new ArrayList<>();
        }
        for (int i = personDatas.size() - 1; i >= 0; i--) {
            PersonData data = personDatas.get(i);
            boolean remove = main ? isMainType(data.type)
                    : profile ? data.type != null && !isMainType(data.type) && !DOC_NATIONALITY.equals(data.type)
                    : type.equals(data.type);
            if (remove) {
                personDatas.remove(i);
            }
        }
        PersonData data = new PersonData();
        data.type = type;
        data.number = number;
        personDatas.add(data);
    }

    /**
     * True when the main document is a passport; a person without one counts as national id.
     */
    public boolean isMainDocPassport() {
        PersonData data = findMainData();
        return data != null && DOC_PASSPORT.equals(data.type);
    }

    public String getMainDocNumber() {
        PersonData data = findMainData();
        return data == null ? null : data.number;
    }

    public void setMainDocNumber(CharSequence number, boolean passport) {
        putData(passport ? DOC_PASSPORT : DOC_NATIONAL_ID, number == null ? null : number.toString(), true, false);
    }

    public boolean isForeigner() {
        PersonData data = findData(DOC_NATIONALITY);
        return data != null && NATIONALITY_FOREIGNER.equals(data.number);
    }

    public void setForeigner(boolean foreigner) {
        putData(DOC_NATIONALITY, foreigner ? NATIONALITY_FOREIGNER : NATIONALITY_LOCAL, false, false);
    }

    /**
     * The support field id of the profile document, or null when the person has none.
     */
    public String getProfileTypeId() {
        PersonData data = findProfileData();
        return data == null ? null : data.type;
    }

    public String getProfileDocNumber() {
        PersonData data = findProfileData();
        return data == null ? null : data.number;
    }

    public void setProfileDocument(String typeId, CharSequence number) {
        putData(typeId, number == null ? null : number.toString(), false, true);
    }
}
