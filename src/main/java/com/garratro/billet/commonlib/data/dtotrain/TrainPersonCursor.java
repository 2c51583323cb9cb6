/*
 * Writes TrainPerson rows into ObjectBox. The person documents are turned into one String by
 * TrainPerson.PersonDataConverter and the params map into bytes by StringMapConverter, each owned
 * by this cursor. The key returned by the last collect call goes back into internalId, not into
 * the server id.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.StringMapConverter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Cursor implementation for {@link TrainPerson}. Generated code.
 */
public final class TrainPersonCursor extends Cursor<TrainPerson> {
    private final TrainPerson.PersonDataConverter personDatasConverter = new TrainPerson.PersonDataConverter();
    private final StringMapConverter paramsConverter = new StringMapConverter();
    private static final TrainPersonEntityInfo.InternalIdGetter idGetter = TrainPersonEntityInfo.ID_GETTER;

    private static final int idColumn = TrainPersonEntityInfo.id.id;
    private static final int firstNameColumn = TrainPersonEntityInfo.firstName.id;
    private static final int patronymicNameColumn = TrainPersonEntityInfo.patronymicName.id;
    private static final int lastNameColumn = TrainPersonEntityInfo.lastName.id;
    private static final int genderColumn = TrainPersonEntityInfo.gender.id;
    private static final int addressColumn = TrainPersonEntityInfo.address.id;
    private static final int emailColumn = TrainPersonEntityInfo.email.id;
    private static final int phoneColumn = TrainPersonEntityInfo.phone.id;
    private static final int personDatasColumn = TrainPersonEntityInfo.personDatas.id;
    private static final int paramsColumn = TrainPersonEntityInfo.params.id;

    public TrainPersonCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TrainPersonEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public long getId(TrainPerson entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given TrainPerson in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(TrainPerson entity) {
        String __v1 = entity.id;
        int __id1 = __v1 != null ? idColumn : 0;
        String __v2 = entity.firstName;
        int __id2 = __v2 != null ? firstNameColumn : 0;
        String __v3 = entity.patronymicName;
        int __id3 = __v3 != null ? patronymicNameColumn : 0;
        String __v4 = entity.lastName;
        int __id4 = __v4 != null ? lastNameColumn : 0;
        String __v6 = entity.address;
        int __id6 = __v6 != null ? addressColumn : 0;
        String __v7 = entity.email;
        int __id7 = __v7 != null ? emailColumn : 0;
        String __v8 = entity.phone;
        int __id8 = __v8 != null ? phoneColumn : 0;
        ArrayList<TrainPerson.PersonData> __v9 = entity.personDatas;
        int __id9 = __v9 != null ? personDatasColumn : 0;
        Map<String, String> __v10 = entity.params;
        int __id10 = __v10 != null ? paramsColumn : 0;
        collect430000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id4, __v4,
                __id10, __id10 != 0 ? paramsConverter.convertToDatabaseValue(__v10) : null, 0, null, 0, null);
        collect400000(cursor, 0, 0,
                __id6, __v6, __id7, __v7, __id8, __v8, __id9, __id9 != 0 ? personDatasConverter.convertToDatabaseValue(__v9) : null);
        long __assignedId = collect313311(cursor, entity.internalId, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, genderColumn, entity.gender,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.internalId = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<TrainPerson> {
        @Override
        public Cursor<TrainPerson> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TrainPersonCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
