/*
 * Holds the single user profile stored in ObjectBox and the avatar image kept beside it in
 * app-private storage. getStored reads the first stored profile, or a blank unsaved one, and
 * mergeWithStored copies a profile's fields onto that record and saves it. updateFromLinkedPerson
 * builds a profile from a TrainPerson, records that person's id in params, saves it and sends it
 * to the server through RetrofitClient. getLinkedPerson goes the other way, using the id in params
 * to look the person up. Gender is kept as 0, 1 or 2, and full names are split into first,
 * patronymic and last parts.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainPersonEntityInfo;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;
import io.objectbox.query.QueryBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс, хранящий в себе данные открытого профиля. Представлен в виде класса сущности для ObjectBox'а
 */
@Keep
@Entity
public class UserProfile {
    
    /**
     * Avatar file name inside the app's private files directory, shared by storePhoto and
     * getStoredPhoto.
     */
    private static final String PHOTO_FILENAME = "user_avatar.png";
    /**
     * Key in params under which the linked TrainPerson id is kept.
     */
    private static final String KEY_MAIN_PERSON_ID = "main_person_id";
    /**
     * локальный идентификатор для ObjectBox
     */
    public long localId = 0;
    /**
     * Имя пользователя
     */
    public String firstName;
    /**
     * Фамилия пользователя
     */
    public String lastName;
    /**
     * E-mail
     */
    public String email;
    /**
     * Отчество пользователя
     */
    public String patronymicName;
    /**
     * Free-form string map; getProfileId and updateFromLinkedPerson use it to hold the linked
     * person id.
     */
    public Map<String, String> params = null;
    /**
     * Пол
     */
    public int gender = 0;
    
    /**
     * A non-null bitmap replaces the avatar file as a PNG. A null bitmap deletes the file, and any
     * failure in that delete is ignored.
     */
    public static void storePhoto(final Context context, final Bitmap bitmap) {
        if (bitmap != null) {
            // MODE_PRIVATE overwrites any existing file, so an older, larger image leaves no
            // trailing bytes.
            try (FileOutputStream fos = context.openFileOutput(PHOTO_FILENAME, context.MODE_PRIVATE)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                // A write failure is only logged, and the file may then hold a partial image.
                ViewUtils.logException(e);
            }
        } else {
            try {
                context.deleteFile(PHOTO_FILENAME);
            } catch (Exception e) {
            }
        }
    }
    
    public static Bitmap getStoredPhoto(Context context) {
        // Returns null when the file is missing, since FileNotFoundException is an IOException.
        // decodeStream itself also yields null for data it cannot decode.
        try (FileInputStream fis = context.openFileInput(PHOTO_FILENAME)) {
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Gender codes are 0 for none, 1 for male and 2 for female; any other value reads as neither.
     */
    public boolean isFemale() {
        return gender == 2;
    }
    
    public boolean isMale() {
        return gender == 1;
    }
    
    public void setNoGender() {
        gender = 0;
    }
    
    public void setMale() {
        gender = 1;
    }
    
    public void setFemale() {
        gender = 2;
    }
    
    /**
     * Trims the name, collapses runs of spaces and splits on single spaces. "A B C D" gives first
     * name A, patronymic B and last name "C D". "A B" gives first A, last B and an empty
     * patronymic, and a single word sets only the first name and clears the others. A blank input
     * leaves the fields unchanged, and a null input fails at trim.
     */
    public void setFullName(String fullName) {
        fullName = fullName.trim();
        if (TextUtils.isEmpty(fullName)) {
            return;
        }
        // The replacement repeats because one pass turns three spaces into two. Only spaces are
        // collapsed, so tabs stay inside the parts.
        while (fullName.contains("  ")) {
            fullName = fullName.replace("  ", " ");
        }
        String[] parts = fullName.split(" ");
        if (parts.length == 1) {
            firstName = parts[0];
            patronymicName = "";
            lastName = "";
        } else if (parts.length == 2) {
            firstName = parts[0];
            patronymicName = "";
            lastName = parts[1];
        } else {
            firstName = parts[0];
            patronymicName = parts[1];
            lastName = String.join(" ", Arrays.copyOfRange(parts, 2, parts.length));
        }
    }
    
    /**
     * Returns "first patronymic last", or "first last" without a patronymic. It returns null
     * unless both first and last names are non-empty.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return firstName + (TextUtils.isEmpty(patronymicName) ? "" : " " + patronymicName) + " " + lastName;
        }
        return null;
    }
    
    /**
     * Возвращает сохранённый в БД профиль или новый пустой, если его нет.
     */
    public static UserProfile getStored() {
        // Takes the first stored row, so a single profile is expected. A new object has localId 0
        // and is not saved until put.
        UserProfile profile = App.getBoxStore().boxFor(UserProfile.class)
                .query().build().findFirst();
        if (profile == null) {
            profile = new UserProfile();
        }
        return profile;
    }
    
    /**
     * Возвращает связанную с профилем запись из справочника персон.
     */
    public static TrainPerson getLinkedPerson() {
        // This is null when no profile is stored, params is null, or the key is absent.
        String linkedPersonId = getStored().getProfileId();
        if (linkedPersonId != null) {
            // Matches TrainPerson ids case-insensitively and returns null when none matches.
            return App.getBoxStore().boxFor(TrainPerson.class)
                    .query().equal(TrainPersonEntityInfo.id, linkedPersonId, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();
        }
        return null;
    }
    
    /**
     * Сохраняет переданный профиль - поэлементно.
     */
    public static UserProfile mergeWithStored(final UserProfile profile) {
        // Writing into the stored object keeps its localId, so the put updates the existing row
        // instead of adding a second profile. The returned object is the stored one, not the
        // argument.
        UserProfile userProfile = getStored();
        userProfile.email = profile.email;
        userProfile.firstName = profile.firstName;
        userProfile.patronymicName = profile.patronymicName;
        userProfile.gender = profile.gender;
        userProfile.lastName = profile.lastName;
        // params is replaced as a whole, by reference, so keys held only in the stored map are
        // dropped.
        userProfile.params = profile.params;
        
        App.getBoxStore().boxFor(UserProfile.class).put(userProfile);
        return userProfile;
    }
    
    /**
     * Builds a fresh profile from the person, saves it through mergeWithStored and sends it with
     * updateProfile. The returned object is the built one, still with localId 0, not the saved
     * record.
     */
    public static UserProfile updateFromLinkedPerson(final TrainPerson linkedPerson) {
        UserProfile profile = new UserProfile();
        profile.firstName = linkedPerson.firstName;
        profile.lastName = linkedPerson.lastName;
        profile.patronymicName = linkedPerson.patronymicName;
        if (linkedPerson.isMale()) {
            profile.setMale();
        } else if (linkedPerson.isFemale()) {
            profile.setFemale();
        } else {
            profile.setNoGender();
        }
        profile.email = linkedPerson.email;
        profile.params = new HashMap<>();
        profile.params.put(KEY_MAIN_PERSON_ID, linkedPerson.id);
        UserProfile.mergeWithStored(profile);
        RetrofitClient.getInstance().updateProfile(profile, null);
        return profile;
    }
    
    public String getProfileId() {
        return params == null ? null : params.get(KEY_MAIN_PERSON_ID);
    }
    
}
