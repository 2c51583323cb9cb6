/*
 * Opens the app's ObjectBox store. builder() registers the EntityInfo of every stored entity and
 * hands the store the model built by getModel: for each entity its model id and uid, and for each
 * property its name, type, model id, uid and flags. The ids must equal those in the EntityInfo
 * classes, and the uids must never change, or an existing store file no longer matches its model.
 * Primitive columns carry NOT_NULL and boxed ones NON_PRIMITIVE_TYPE; every key may also be set
 * by the app, because several entities keep the server's id as their key.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.data.dtotrain.TrainPersonEntityInfo;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketEntityInfo;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.ModelBuilder.EntityBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * Has no instances and only static members. builder() is the public entry point. Every other
 * method serves getModel, which assembles the model bytes that builder() passes to ObjectBox.
 */
public final class DataStoreBuilder {

    /**
     * The constructor is private and empty, so callers reach the class only through builder().
     */
    private DataStoreBuilder() {
    }

    /**
     * Returns a BoxStoreBuilder that is not yet opened; the store itself exists only after the
     * caller calls build() on it. Each call runs getModel again and creates a new builder, so
     * nothing here is cached between calls. Two calls give two independent builders carrying equal
     * model bytes.
     */
    public static BoxStoreBuilder builder() {
        // getModel runs first and its bytes go straight into the constructor, so the full model is
        // fixed before any EntityInfo is registered on the lines below.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // The 36 entity() calls here pair one to one with the 36 buildEntity calls in getModel,
        // entity for entity. Adding a stored class therefore needs both a registration here and a
        // builder method in getModel. Leaving out either side leaves the model and the registered
        // EntityInfo objects out of step.
        builder.entity(EventEntryEntityInfo.instance);
        // AccountFields supplies the EntityInfo for the entity that buildEntityAccount adds under
        // the name "Account".
        builder.entity(AccountFields.instance);
        builder.entity(NfcTagEntityInfo.instance);
        builder.entity(FareEntityInfo.instance);
        builder.entity(LinkFareTagEntityInfo.instance);
        builder.entity(TicketEntityInfo.instance);
        builder.entity(TicketsItemFavoriteEntityInfo.instance);
        builder.entity(TrainStationEntityInfo.instance);
        builder.entity(TicketsItemTravelEntityInfo.instance);
        builder.entity(TrainSavedSearchEntityInfo.instance);
        builder.entity(TicketsBusFavoriteEntityInfo.instance);
        builder.entity(TicketsBusPersonEntityInfo.instance);
        builder.entity(TicketsBusTicketEntityInfo.instance);
        builder.entity(AccountLimitEntityInfo.instance);
        // TrainPersonEntityInfo and TrainTicketEntityInfo are imported from the dtotrain package
        // rather than this one. TrainPersonEntityInfo exposes its singleton as INSTANCE, while
        // most other EntityInfo classes here use instance.
        builder.entity(TrainPersonEntityInfo.INSTANCE);
        builder.entity(UserProfileEntityInfo.instance);
        builder.entity(MenuTileEntityInfo.instance);
        builder.entity(SubscriptionStubEntityInfo.instance);
        builder.entity(ExternalParameterEntityInfo.instance);
        builder.entity(SupportFieldEntityInfo.instance);
        builder.entity(NewsItemRawEntityInfo.instance);
        builder.entity(StopEntityInfo.instance);
        builder.entity(CityConfigEntityInfo.instance);
        // ServerCity_ exposes its EntityInfo singleton through the __INSTANCE field.
        builder.entity(ServerCity_.__INSTANCE);
        builder.entity(RouteDtoEntityInfo.instance);
        builder.entity(RoutePointEntityInfo.instance);
        builder.entity(RouteDtoFavEntityInfo.instance);
        builder.entity(CoachPlaceRawEntityInfo.instance);
        builder.entity(ServiceStopRawEntityInfo.instance);
        builder.entity(DashEntityInfo.instance);
        builder.entity(DummyMerchantEntityInfo.instance);
        builder.entity(DummyRouteEntityInfo.instance);
        builder.entity(DummyBusEntityInfo.instance);
        builder.entity(DummyClippieEntityInfo.instance);
        builder.entity(DummyTransactionEntityInfo.instance);
        // TrainTicket is registered last, just as it is the last entity added in getModel and
        // holds entity id 77, the id named by lastEntityId.
        builder.entity(TrainTicketEntityInfo.instance);
        return builder;
    }

    /**
     * Produces the serialized model as a byte array. It first records the last entity, index and
     * relation ids, then lets each buildEntity method add one complete entity, and finally
     * serializes everything with build(). All buildEntity methods share the one ModelBuilder
     * passed in, and each closes its entity with entityDone() before the next begins.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // lastEntityId must name the highest entity id in the model with that entity's uid: 77
        // with this uid is exactly the pair TrainTicket sets in buildEntityTrainTicket. Entity ids
        // below 77 that no method here uses, such as 3, 5 to 9, 11 and 12, stay empty. A new
        // entity takes 78 with a fresh uid, and this line then moves to that pair.
        modelBuilder.lastEntityId(77, 4418820635927314471L);
        // The model has seven indexes, all on relation columns: DummyBus uses index ids 1 and 2,
        // DummyClippie uses 3 and DummyTransaction uses 4 to 7. The 7 and uid here match the
        // routeId index of DummyTransaction. A new index would take id 8, and this line would have
        // to follow it.
        modelBuilder.lastIndexId(7, 264430269454544887L);
        // No entity below declares a standalone relation, so no relation id has been handed out.
        // The Relation-typed properties of the Dummy entities carry property and index ids
        // instead.
        modelBuilder.lastRelationId(0, 0L);

        // Each call adds one entity to the shared modelBuilder and ends it with entityDone(). The
        // calls therefore run strictly one after another, and an entity is never left half-built
        // when the next one starts.
        buildEntityEventEntry(modelBuilder);
        buildEntityAccount(modelBuilder);
        buildEntityNfcTag(modelBuilder);
        buildEntityFare(modelBuilder);
        buildEntityLinkFareTag(modelBuilder);
        buildEntityTicket(modelBuilder);
        buildEntityTicketsItemFavorite(modelBuilder);
        buildEntityTrainStation(modelBuilder);
        buildEntityTicketsItemTravel(modelBuilder);
        buildEntityTrainSavedSearch(modelBuilder);
        buildEntityTicketsBusFavorite(modelBuilder);
        buildEntityTicketsBusPerson(modelBuilder);
        buildEntityTicketsBusTicket(modelBuilder);
        buildEntityAccountLimit(modelBuilder);
        buildEntityTrainPerson(modelBuilder);
        buildEntityUserProfile(modelBuilder);
        buildEntityMenuTile(modelBuilder);
        buildEntitySubscriptionStub(modelBuilder);
        buildEntityExternalParameter(modelBuilder);
        buildEntitySupportField(modelBuilder);
        buildEntityNewsItemRaw(modelBuilder);
        buildEntityStop(modelBuilder);
        buildEntityCityConfig(modelBuilder);
        buildEntityServerCity(modelBuilder);
        buildEntityRouteDto(modelBuilder);
        buildEntityRoutePoint(modelBuilder);
        buildEntityRouteDtoFav(modelBuilder);
        buildEntityCoachPlaceRaw(modelBuilder);
        buildEntityServiceStopRaw(modelBuilder);
        buildEntityDash(modelBuilder);
        buildEntityDummyMerchant(modelBuilder);
        buildEntityDummyRoute(modelBuilder);
        buildEntityDummyBus(modelBuilder);
        buildEntityDummyClippie(modelBuilder);
        buildEntityDummyTransaction(modelBuilder);
        buildEntityTrainTicket(modelBuilder);

        // build() serializes every entity added above into the flat byte array that the
        // BoxStoreBuilder constructor expects.
        return modelBuilder.build();
    }

    /**
     * Adds EventEntry as entity id 1. It has 41 properties whose ids run up to 50, and the
     * numbering has gaps. Most numeric columns are primitives, strings and dates may be null, and
     * two amounts are boxed longs.
     */
    private static void buildEntityEventEntry(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("EventEntry");
        // lastPropertyId must carry the highest property id with its uid: 50 and this uid are the
        // pair used by firstName. Ids 7, 17, 20 to 23, 33, 42 and 44 have no property, which is
        // how 41 properties reach id 50. A new property takes 51 with a fresh uid, and this line
        // moves to it.
        entityBuilder.id(1, 2661312352655784865L).lastPropertyId(50, 557235233924849493L);
        // USE_NO_ARG_CONSTRUCTOR makes ObjectBox create each object with its no-argument
        // constructor and then set the fields, so the Java class must keep such a constructor.
        // Every entity in this model sets the same flag.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // ID marks the object key. ID_SELF_ASSIGNABLE lets a put keep a non-zero key that the app
        // already placed in the object, so a row can be stored under an id taken from elsewhere.
        entityBuilder.property("id", PropertyType.Long).id(1, 8702341869918070304L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // NOT_NULL declares a primitive Java field. The column therefore always holds a number,
        // and a field never set in Java is stored as 0, never as null.
        entityBuilder.property("accountId", PropertyType.Long).id(2, 8501123936561997097L)
                .flags(PropertyFlags.NOT_NULL);
        // Date columns store java.util.Date values as milliseconds. With no flag they may hold
        // null, as may every String and ByteVector column in this model.
        entityBuilder.property("eventDate", PropertyType.Date).id(3, 1759683999697012722L);
        entityBuilder.property("paymentDate", PropertyType.Date).id(4, 8882373255613134088L);
        entityBuilder.property("terminalDate", PropertyType.Date).id(5, 7901754441681070129L);
        entityBuilder.property("amount", PropertyType.Double).id(6, 8945488703191237301L)
                .flags(PropertyFlags.NOT_NULL);
        // Property ids need not follow the order of declaration: amountCurrency has id 19 yet sits
        // between ids 6 and 8. Each column is tied to its stored data by its name together with
        // its id and uid pair, not by where its line appears.
        entityBuilder.property("amountCurrency", PropertyType.String).id(19, 5814630085610438120L);
        entityBuilder.property("action", PropertyType.String).id(8, 2004542215634316298L);
        entityBuilder.property("status", PropertyType.String).id(9, 5517141578480783835L);
        entityBuilder.property("serviceId", PropertyType.Long).id(10, 870622974765666629L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("serviceName", PropertyType.String).id(11, 2973551833976099790L);
        entityBuilder.property("fareName", PropertyType.String).id(12, 1861008469337585491L);
        entityBuilder.property("transportTypeId", PropertyType.Long).id(13, 7430684863410802875L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("transportName", PropertyType.String).id(14, 5373356453421267440L);
        entityBuilder.property("idTagName", PropertyType.String).id(15, 8327784240205447892L);
        entityBuilder.property("idTagId", PropertyType.Long).id(16, 7875118487491297892L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("ticketNumber", PropertyType.String).id(18, 7789493965976695829L);
        entityBuilder.property("sortDate", PropertyType.Date).id(24, 5826006498810740209L);
        entityBuilder.property("params", PropertyType.String).id(25, 289653204068934722L);
        // actionType is a primitive int column with its own id. It is separate from the nullable
        // String column action (id 8).
        entityBuilder.property("actionType", PropertyType.Int).id(26, 3429411477867756050L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("panHash", PropertyType.String).id(27, 1445593422158757053L);
        entityBuilder.property("position", PropertyType.String).id(28, 4926496731323697478L);
        // position2 (id 31) is declared before orderNumber (id 29) and deviceNumber (id 30),
        // another case where ids do not follow declaration order.
        entityBuilder.property("position2", PropertyType.String).id(31, 244811099114614135L);
        entityBuilder.property("orderNumber", PropertyType.String).id(29, 6507801821962088623L);
        entityBuilder.property("deviceNumber", PropertyType.String).id(30, 98611754025639706L);
        // parentId is a plain primitive long, not a Relation. The model keeps no link or index
        // from it to another row, and 0 is stored like any other value.
        entityBuilder.property("parentId", PropertyType.Long).id(32, 8637021637260211079L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("parametersQr", PropertyType.String).id(43, 2745291647976006361L);
        entityBuilder.property("transportType", PropertyType.String).id(34, 2411625343965467019L);
        entityBuilder.property("fareShortName", PropertyType.String).id(35, 1802215188864093923L);
        entityBuilder.property("depId", PropertyType.String).id(36, 5912456768889141200L);
        entityBuilder.property("regId", PropertyType.String).id(37, 3974842220589462470L);
        entityBuilder.property("merchantName", PropertyType.String).id(38, 7215040918648755971L);
        entityBuilder.property("merchantLogin", PropertyType.String).id(39, 1283120792896954625L);
        entityBuilder.property("stpId1", PropertyType.Long).id(40, 7482585504237143042L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("stpId2", PropertyType.Long).id(41, 4044377485825126792L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("idtagType", PropertyType.String).id(45, 7118672591861327366L);
        // parameters stores a byte array and is a separate column from the String column params
        // (id 25). The two are stored and read independently.
        entityBuilder.property("parameters", PropertyType.ByteVector).id(46, 118940548123608566L);
        // NON_PRIMITIVE_TYPE marks a boxed Long field. Unlike the NOT_NULL longs above,
        // sourceAmount and deviceAmount can be null. Switching the Java field between long and
        // Long means switching this flag to match.
        entityBuilder.property("sourceAmount", PropertyType.Long).id(47, 7410812439396467722L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("deviceAmount", PropertyType.Long).id(48, 1271465608962331005L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("lastName", PropertyType.String).id(49, 7789121565289500936L);
        // firstName holds id 50, so it is the property that lastPropertyId names.
        entityBuilder.property("firstName", PropertyType.String).id(50, 557235233924849493L);
        entityBuilder.entityDone();
    }

    /**
     * Adds Account as entity id 2; its EntityInfo is AccountFields. Its seven properties use ids 1
     * to 7 with no gaps, so lastPropertyId is 7, the pair of active.
     */
    private static void buildEntityAccount(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Account");
        entityBuilder.id(2, 5542428477739112558L).lastPropertyId(7, 5404083956852708420L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 8483062214261847450L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 717811171203075677L);
        entityBuilder.property("number", PropertyType.String).id(3, 8125233490219655686L);
        entityBuilder.property("currency", PropertyType.String).id(4, 7865482321570721905L);
        // balance is a primitive double, so it is never null: an Account whose balance was never
        // set is stored with 0.0.
        entityBuilder.property("balance", PropertyType.Double).id(5, 4594339543468605471L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("status", PropertyType.String).id(6, 5323601566678725418L);
        entityBuilder.property("active", PropertyType.Bool).id(7, 5404083956852708420L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds NfcTag as entity id 4. It has eleven properties with ids up to 18. Ids 2, 4, 5, 8, 9,
     * 10 and 12 are unused, so keyHash at 18 is the last property id.
     */
    private static void buildEntityNfcTag(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("NfcTag");
        entityBuilder.id(4, 2443775029224564863L).lastPropertyId(18, 484037999209509594L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 301110320976738372L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // This is an ordinary nullable String column that happens to be named "uid". It is
        // unrelated to the long after id(15, ...), which is the model's own identifier for this
        // column.
        entityBuilder.property("uid", PropertyType.String).id(15, 1086869689533102532L);
        entityBuilder.property("name", PropertyType.String).id(3, 4668702953109398311L);
        entityBuilder.property("accountId", PropertyType.Long).id(6, 2950364808687609331L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("type", PropertyType.String).id(7, 1542288583122531819L);
        entityBuilder.property("alias", PropertyType.String).id(11, 5558413723869710621L);
        entityBuilder.property("code", PropertyType.String).id(13, 3975728406668279443L);
        // systemBlocked and userBlocked are two independent primitive boolean columns. Each is
        // false unless set.
        entityBuilder.property("systemBlocked", PropertyType.Bool).id(14, 3044358974903706789L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("userBlocked", PropertyType.Bool).id(16, 4702740942430556925L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("data", PropertyType.String).id(17, 6439825897378308660L);
        entityBuilder.property("keyHash", PropertyType.String).id(18, 484037999209509594L);
        entityBuilder.entityDone();
    }

    /**
     * Adds Fare as entity id 10. It has 21 properties with ids up to 37, and dateAmountValue holds
     * id 37. Its flags, prices and period markers are primitives; its names, currencies and dates
     * may be null.
     */
    private static void buildEntityFare(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Fare");
        entityBuilder.id(10, 622426065732625436L).lastPropertyId(37, 6987844882410506317L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 4380484481029720839L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 305879601323867569L);
        entityBuilder.property("shortName", PropertyType.String).id(3, 3587857016826620057L);
        entityBuilder.property("description", PropertyType.String).id(4, 4097435381203338024L);
        entityBuilder.property("active", PropertyType.Bool).id(5, 8378051062622428596L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("feeRateCurrency", PropertyType.String).id(6, 6909256231845529425L);
        entityBuilder.property("feeRate", PropertyType.Double).id(7, 7791241708048323565L)
                .flags(PropertyFlags.NOT_NULL);
        // prepaidUnits has id 35 although it is declared between ids 7 and 21. It is a primitive
        // long, so it is 0 when unset.
        entityBuilder.property("prepaidUnits", PropertyType.Long).id(35, 1552591320748934972L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("price", PropertyType.Double).id(21, 6661716365669726703L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("priceCurrency", PropertyType.String).id(22, 1588477945157887676L);
        entityBuilder.property("priceDisplay", PropertyType.String).id(24, 1571846343498520535L);
        entityBuilder.property("itemDisplay", PropertyType.String).id(25, 594747154530777376L);
        entityBuilder.property("periodType", PropertyType.String).id(34, 7588672555063358762L);
        entityBuilder.property("startDate", PropertyType.Date).id(27, 7554458061103628425L);
        entityBuilder.property("endDate", PropertyType.Date).id(28, 7123385512796856835L);
        entityBuilder.property("currentPeriod", PropertyType.Bool).id(29, 9144716362669812280L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("nextPeriod", PropertyType.Bool).id(30, 8931281791415507147L)
                .flags(PropertyFlags.NOT_NULL);
        // periodRuleId is a plain primitive long with no Relation type and no index. Nothing in
        // the model ties it to another entity, and its name is kept separately in
        // periodRuleIdName.
        entityBuilder.property("periodRuleId", PropertyType.Long).id(32, 7829203258624733519L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("periodRuleIdName", PropertyType.String).id(33, 4069037001443024711L);
        entityBuilder.property("fareType", PropertyType.String).id(36, 1562858918437380421L);
        entityBuilder.property("dateAmountValue", PropertyType.String).id(37, 6987844882410506317L);
        entityBuilder.entityDone();
    }

    /**
     * Adds LinkFareTag as entity id 13, a key plus two primitive long columns. fareId and tagId
     * carry no Relation type or index, so the model does not check that they point at existing
     * rows, and a lookup by either one scans the box.
     */
    private static void buildEntityLinkFareTag(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("LinkFareTag");
        entityBuilder.id(13, 4260391415413864686L).lastPropertyId(3, 6925167148431615890L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7714778653632614187L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("fareId", PropertyType.Long).id(2, 2286892021497600212L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("tagId", PropertyType.Long).id(3, 6925167148431615890L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds Ticket as entity id 14. It has ten properties with ids up to 13, and ids 4, 5 and 9 are
     * unused. purchaseDate at 13 is the last property id.
     */
    private static void buildEntityTicket(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Ticket");
        entityBuilder.id(14, 3859131892695886688L).lastPropertyId(13, 3121120748891954595L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7514651358371159730L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("fareId", PropertyType.Long).id(2, 1121132080249658668L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("tagId", PropertyType.Long).id(3, 8906207401445376258L)
                .flags(PropertyFlags.NOT_NULL);
        // units (id 8) is declared before startDate (id 6). It is a primitive int and is 0 when
        // unset.
        entityBuilder.property("units", PropertyType.Int).id(8, 5702228219746617303L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("startDate", PropertyType.Date).id(6, 8390450998210775975L);
        entityBuilder.property("expiryDate", PropertyType.Date).id(7, 2164707008156088719L);
        entityBuilder.property("nameLocal", PropertyType.String).id(10, 335748740316511420L);
        entityBuilder.property("tagName", PropertyType.String).id(11, 8485362211724044294L);
        // status is a primitive int here, while EventEntry and TicketsItemTravel store their
        // status as a nullable String.
        entityBuilder.property("status", PropertyType.Int).id(12, 8659316741839610694L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("purchaseDate", PropertyType.Date).id(13, 3121120748891954595L);
        entityBuilder.entityDone();
    }

    /**
     * Adds TicketsItemFavorite as entity id 31. Its eight properties use ids 1 to 8 without gaps,
     * and useCount at 8 is the last.
     */
    private static void buildEntityTicketsItemFavorite(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TicketsItemFavorite");
        entityBuilder.id(31, 5833199698464458020L).lastPropertyId(8, 4547009217609238505L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 2827106171116800330L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("departureName", PropertyType.String).id(2, 710892824165567484L);
        entityBuilder.property("destinationName", PropertyType.String).id(3, 496894021418086446L);
        entityBuilder.property("coachClass", PropertyType.String).id(4, 7967381288978046856L);
        entityBuilder.property("trainType", PropertyType.String).id(5, 5312209708574956860L);
        entityBuilder.property("profile", PropertyType.String).id(6, 387430903567849401L);
        entityBuilder.property("seatClass", PropertyType.String).id(7, 4236788523565833251L);
        // useCount is a primitive int, so a new favorite starts at 0 unless the Java field is
        // initialised otherwise.
        entityBuilder.property("useCount", PropertyType.Int).id(8, 4547009217609238505L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TrainStation as entity id 32, with a self-assignable key and two nullable String
     * columns, ids 1 to 3.
     */
    private static void buildEntityTrainStation(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TrainStation");
        entityBuilder.id(32, 5039398328159453519L).lastPropertyId(3, 2528738535036461357L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 4112593708587622964L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 5296048470788442384L);
        entityBuilder.property("timeZone", PropertyType.String).id(3, 2528738535036461357L);
        entityBuilder.entityDone();
    }

    /**
     * Adds TicketsItemTravel as entity id 33. Its 13 properties use ids 1 to 13 without gaps.
     */
    private static void buildEntityTicketsItemTravel(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TicketsItemTravel");
        entityBuilder.id(33, 8396604173768796888L).lastPropertyId(13, 8781486082385896619L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 2420957604565587422L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("departureName", PropertyType.String).id(2, 5417810875169674188L);
        entityBuilder.property("destinationName", PropertyType.String).id(3, 5680874743976417600L);
        entityBuilder.property("trainNumber", PropertyType.String).id(4, 1971526169867148664L);
        entityBuilder.property("coachNumber", PropertyType.String).id(5, 4266929714726811094L);
        entityBuilder.property("seatNumber", PropertyType.String).id(6, 7940104129932610108L);
        entityBuilder.property("passengerName", PropertyType.String).id(7, 5009076982657033925L);
        entityBuilder.property("ticketNumber", PropertyType.String).id(8, 1256020401563519355L);
        entityBuilder.property("status", PropertyType.String).id(9, 2540911137600286062L);
        entityBuilder.property("departureDate", PropertyType.Date).id(10, 7935137175571102263L);
        entityBuilder.property("arrivalDate", PropertyType.Date).id(11, 2038776125086901774L);
        entityBuilder.property("purchaseDate", PropertyType.Date).id(12, 2466690306270353282L);
        // price is the only column besides the key marked NOT_NULL. Every other column of this
        // entity may hold null, while price always holds a double.
        entityBuilder.property("price", PropertyType.Double).id(13, 8781486082385896619L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TrainSavedSearch as entity id 34. Its nine properties use ids 1 to 9 without gaps, and
     * lastUsed at 9 is the last.
     */
    private static void buildEntityTrainSavedSearch(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TrainSavedSearch");
        entityBuilder.id(34, 8546199846327510692L).lastPropertyId(9, 3057771073754987897L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 6300347961502625964L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // departureId and destinationId are stored as Strings, not as longs, so any matching
        // against numeric keys happens outside the store.
        entityBuilder.property("departureId", PropertyType.String).id(2, 4438459629500126950L);
        entityBuilder.property("destinationId", PropertyType.String).id(3, 9223294275717218098L);
        entityBuilder.property("departureDate", PropertyType.Date).id(4, 2694696936897504717L);
        // searchBothWays, diffDeparture and diffBack are primitives, so they read as false and 0
        // when unset. backDate, by contrast, may stay null.
        entityBuilder.property("searchBothWays", PropertyType.Bool).id(5, 8652397947041466736L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("backDate", PropertyType.Date).id(6, 5169047970034217998L);
        entityBuilder.property("diffDeparture", PropertyType.Int).id(7, 2716607285661485450L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("diffBack", PropertyType.Int).id(8, 9068631953907089110L)
                .flags(PropertyFlags.NOT_NULL);
        // lastUsed is a plain long rather than a Date column, so the store keeps whatever number
        // the app writes, while departureDate and backDate go through the Date type.
        entityBuilder.property("lastUsed", PropertyType.Long).id(9, 3057771073754987897L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TicketsBusFavorite as entity id 38. Property id 5 is unused, so useCount holds id 6 and
     * lastPropertyId is 6, one more than the five properties present.
     */
    private static void buildEntityTicketsBusFavorite(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TicketsBusFavorite");
        entityBuilder.id(38, 8661985549145203659L).lastPropertyId(6, 6294292052811348343L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7375407539554829655L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("departureName", PropertyType.String).id(2, 9197671142900909166L);
        entityBuilder.property("destinationName", PropertyType.String).id(3, 6054690370879470315L);
        entityBuilder.property("coachClass", PropertyType.String).id(4, 3331408091198281162L);
        entityBuilder.property("useCount", PropertyType.Int).id(6, 6294292052811348343L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TicketsBusPerson as entity id 39. Its twelve properties use ids 1 to 12 without gaps.
     */
    private static void buildEntityTicketsBusPerson(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TicketsBusPerson");
        entityBuilder.id(39, 2252277065323758066L).lastPropertyId(12, 1481074204419753010L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 1298590336516236071L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("nameFirst", PropertyType.String).id(2, 5026326027207795622L);
        entityBuilder.property("nameMiddle", PropertyType.String).id(3, 5532050774076013241L);
        entityBuilder.property("nameLast", PropertyType.String).id(4, 2691519862638419632L);
        entityBuilder.property("gender", PropertyType.String).id(5, 4942627334417239760L);
        entityBuilder.property("idType", PropertyType.String).id(6, 3313644951111653147L);
        entityBuilder.property("idNumber", PropertyType.String).id(7, 8382881327296919297L);
        entityBuilder.property("phoneMobile", PropertyType.String).id(8, 215508374368624923L);
        entityBuilder.property("email", PropertyType.String).id(9, 4982102555034523486L);
        entityBuilder.property("address", PropertyType.String).id(10, 4879545278668431702L);
        // birthday is a nullable String, not a Date column, so the store neither parses nor orders
        // it as a date.
        entityBuilder.property("birthday", PropertyType.String).id(11, 6992481593919414355L);
        // ownerPerson is the entity's only primitive column besides the key, a boolean that is
        // false unless set.
        entityBuilder.property("ownerPerson", PropertyType.Bool).id(12, 1481074204419753010L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TicketsBusTicket as entity id 40. Its 18 properties use ids 1 to 18 without gaps, and
     * arrivalDelay at 18 is the last.
     */
    private static void buildEntityTicketsBusTicket(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TicketsBusTicket");
        entityBuilder.id(40, 739576647967106737L).lastPropertyId(18, 3647995415728525593L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 184735409859087696L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("departureName", PropertyType.String).id(2, 242936753959070945L);
        entityBuilder.property("destinationName", PropertyType.String).id(3, 5300990555464455396L);
        entityBuilder.property("amount", PropertyType.Double).id(4, 6155062154851156151L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("currency", PropertyType.String).id(5, 7614616739038963780L);
        entityBuilder.property("departureDate", PropertyType.Date).id(6, 3493408198545932561L);
        entityBuilder.property("destinationDate", PropertyType.Date).id(7, 4870358700072338428L);
        entityBuilder.property("coachClass", PropertyType.String).id(8, 434573902107598323L);
        entityBuilder.property("seatClass", PropertyType.String).id(9, 8821679153146381384L);
        entityBuilder.property("purchaseDate", PropertyType.Date).id(10, 3324964856010420191L);
        // returned is a primitive boolean, so a ticket never set to returned is stored as false.
        entityBuilder.property("returned", PropertyType.Bool).id(11, 6262079008562649094L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("personNameFull", PropertyType.String).id(12, 5227470054986200875L);
        entityBuilder.property("personIdAndNumber", PropertyType.String).id(13, 1368810333858791388L);
        entityBuilder.property("ticketNumber", PropertyType.String).id(14, 2572189100261172237L);
        entityBuilder.property("busNumber", PropertyType.String).id(15, 7594755955976689521L);
        entityBuilder.property("seatNumber", PropertyType.String).id(16, 7874884663404675545L);
        // departureDelay and arrivalDelay are primitive ints, so a missing delay is stored as 0
        // and cannot be told apart from a delay of 0.
        entityBuilder.property("departureDelay", PropertyType.Int).id(17, 9110461165239219689L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("arrivalDelay", PropertyType.Int).id(18, 3647995415728525593L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds AccountLimit as entity id 43. It has a self-assignable key and three primitive columns,
     * ids 1 to 4.
     */
    private static void buildEntityAccountLimit(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("AccountLimit");
        entityBuilder.id(43, 7661360857250761069L).lastPropertyId(4, 3668054733481211595L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7237958225537467722L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // accountId is a plain long with no Relation type or index. The model does not tie it to
        // any Account row, and a query on it scans the box.
        entityBuilder.property("accountId", PropertyType.Long).id(2, 3942868607877485601L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("limit", PropertyType.Double).id(3, 2612238290916363521L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("notified", PropertyType.Bool).id(4, 3668054733481211595L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds TrainPerson as entity id 47. It has eleven properties with ids up to 22, and params at
     * 22 is the last. Its key column is not the one named id.
     */
    private static void buildEntityTrainPerson(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TrainPerson");
        entityBuilder.id(47, 8910116058285133531L).lastPropertyId(22, 3534143799254026001L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // The key is internalId and holds property id 20, while property id 1 belongs to the
        // String column "id" below. Box get and remove use internalId; the String id is looked up
        // only through a query on that column.
        entityBuilder.property("internalId", PropertyType.Long).id(20, 752171920710454297L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("id", PropertyType.String).id(1, 1190147224218412666L);
        entityBuilder.property("firstName", PropertyType.String).id(13, 2522319852252790298L);
        entityBuilder.property("patronymicName", PropertyType.String).id(14, 2426267231875022369L);
        entityBuilder.property("lastName", PropertyType.String).id(15, 4176856145412401380L);
        // gender is a primitive int here and in UserProfile, while TicketsBusPerson stores gender
        // as a nullable String.
        entityBuilder.property("gender", PropertyType.Int).id(5, 531976644443865224L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("address", PropertyType.String).id(18, 3289925821049326646L);
        entityBuilder.property("email", PropertyType.String).id(19, 2653821174616939127L);
        entityBuilder.property("phone", PropertyType.String).id(21, 2750617234749534462L);
        entityBuilder.property("personDatas", PropertyType.String).id(16, 6145366371808735766L);
        // params is a byte array column here, while EventEntry stores a column of the same name as
        // a String. Equal names in different entities do not share type or ids.
        entityBuilder.property("params", PropertyType.ByteVector).id(22, 3534143799254026001L);
        entityBuilder.entityDone();
    }

    /**
     * Adds UserProfile as entity id 48. Its key is localId and its seven properties use ids 1 to 7
     * without gaps.
     */
    private static void buildEntityUserProfile(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("UserProfile");
        entityBuilder.id(48, 7911983244703769765L).lastPropertyId(7, 4973826291657015910L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("localId", PropertyType.Long).id(1, 7868064027068054607L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("firstName", PropertyType.String).id(2, 5238029695649654984L);
        entityBuilder.property("lastName", PropertyType.String).id(3, 3577780298542555010L);
        entityBuilder.property("email", PropertyType.String).id(4, 6538022377321007157L);
        entityBuilder.property("patronymicName", PropertyType.String).id(5, 8297856070445756850L);
        entityBuilder.property("params", PropertyType.ByteVector).id(6, 6644758361985256368L);
        entityBuilder.property("gender", PropertyType.Int).id(7, 4973826291657015910L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds MenuTile as entity id 51. It has 15 properties with ids up to 20, and ids 2, 8, 11, 12
     * and 18 are unused. percentDisplay at 20 is the last property id.
     */
    private static void buildEntityMenuTile(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("MenuTile");
        entityBuilder.id(51, 8410315687190889151L).lastPropertyId(20, 2775840667954018558L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 1770869552472155990L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // position, isHeader, tintColor and canColorize are primitives, so they read as 0 or false
        // when unset. tintColor keeps the full int, so any colour value fits.
        entityBuilder.property("position", PropertyType.Int).id(9, 5163315455679644398L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("isHeader", PropertyType.Bool).id(10, 666018599417100845L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("tintColor", PropertyType.Int).id(15, 4565720831504952127L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("canColorize", PropertyType.Bool).id(13, 8896789004351930556L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("actionType", PropertyType.String).id(14, 6403840242211699154L);
        // id1 to id4 are four independent primitive long columns with property ids 3, 4, 5 and 19.
        // None is a Relation or indexed, and a value of 0 is stored like any other.
        entityBuilder.property("id1", PropertyType.Long).id(3, 6832748531306437329L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("id2", PropertyType.Long).id(4, 7970400084792071092L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("id3", PropertyType.Long).id(5, 5182066867400731111L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("id4", PropertyType.Long).id(19, 8240869436317023623L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("name1", PropertyType.String).id(16, 2888235303557479744L);
        entityBuilder.property("name2", PropertyType.String).id(17, 5432784933069461571L);
        entityBuilder.property("description", PropertyType.String).id(6, 5460686448316770691L);
        // bitmap keeps raw bytes inline in the row, so its size adds directly to each MenuTile
        // object that is read or written.
        entityBuilder.property("bitmap", PropertyType.ByteVector).id(7, 8592760463640896730L);
        entityBuilder.property("percentDisplay", PropertyType.String).id(20, 2775840667954018558L);
        entityBuilder.entityDone();
    }

    /**
     * Adds SubscriptionStub as entity id 57. Its 16 properties use ids 1 to 16 without gaps, and
     * units at 16 is the last.
     */
    private static void buildEntitySubscriptionStub(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("SubscriptionStub");
        entityBuilder.id(57, 4084101991017642875L).lastPropertyId(16, 8775213820814131758L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 211257774850294161L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("ticketId", PropertyType.Long).id(2, 7368319608390595040L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("fareId", PropertyType.Long).id(3, 3923045317774955636L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("tagId", PropertyType.Long).id(4, 8420943668309023489L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("name", PropertyType.String).id(5, 8183623717131364389L);
        entityBuilder.property("tagName", PropertyType.String).id(6, 1716751682471340250L);
        entityBuilder.property("tagType", PropertyType.String).id(7, 7538535644761769609L);
        // startDate (String, id 8) and startDateLong (primitive long, id 9) are separate columns,
        // and the same holds for expiryDate and expiryDateLong. Nothing in the model keeps each
        // pair in step, so a writer that changes one must set the other as well.
        entityBuilder.property("startDate", PropertyType.String).id(8, 3942372842640297724L);
        entityBuilder.property("startDateLong", PropertyType.Long).id(9, 3897176381907477186L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("expiryDate", PropertyType.String).id(10, 7196584990101214427L);
        entityBuilder.property("expiryDateLong", PropertyType.Long).id(11, 7950234139763818389L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("createdDate", PropertyType.String).id(12, 6887298193932894454L);
        entityBuilder.property("percentDisplay", PropertyType.String).id(13, 7884288325418631980L);
        // percentValue is a boxed Integer (NON_PRIMITIVE_TYPE) and may be null. fareUnits and
        // units are primitive ints and read as 0 when unset.
        entityBuilder.property("percentValue", PropertyType.Int).id(14, 3708966201402183201L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("fareUnits", PropertyType.Int).id(15, 6440161109048123661L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("units", PropertyType.Int).id(16, 8775213820814131758L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds ExternalParameter as entity id 60. Its key is localId, and property id 2 is unused.
     * serverId holds id 7 even though it is declared second, so lastPropertyId is 7.
     */
    private static void buildEntityExternalParameter(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("ExternalParameter");
        entityBuilder.id(60, 5559148925600813253L).lastPropertyId(7, 7183936588675695756L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("localId", PropertyType.Long).id(1, 8266870090194177533L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        // serverId is a nullable String, separate from the local key. Two rows may hold the same
        // serverId, since the model gives it no unique index.
        entityBuilder.property("serverId", PropertyType.String).id(7, 7183936588675695756L);
        entityBuilder.property("key", PropertyType.String).id(3, 4073908456723527832L);
        entityBuilder.property("value", PropertyType.String).id(4, 5812852372826115564L);
        entityBuilder.property("type", PropertyType.String).id(5, 5449022578336690619L);
        entityBuilder.property("localizationMap", PropertyType.ByteVector).id(6, 5354862273674286247L);
        entityBuilder.entityDone();
    }

    /**
     * Adds SupportField as entity id 61. The key is internalId (property id 1) and the String
     * column "id" has property id 2. params and localizationMap are stored as byte arrays.
     */
    private static void buildEntitySupportField(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("SupportField");
        entityBuilder.id(61, 5362676969592677826L).lastPropertyId(5, 3170714684701839141L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("internalId", PropertyType.Long).id(1, 7292716859914010516L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("id", PropertyType.String).id(2, 4141745634297076230L);
        entityBuilder.property("name", PropertyType.String).id(3, 8435881325336125482L);
        entityBuilder.property("params", PropertyType.ByteVector).id(4, 3279712277947239096L);
        entityBuilder.property("localizationMap", PropertyType.ByteVector).id(5, 3170714684701839141L);
        entityBuilder.entityDone();
    }

    /**
     * Adds NewsItemRaw as entity id 62. It has seven properties, ids 3 and 4 are unused, and
     * status at 9 is the last. All of its dates are Strings, so the store cannot order or compare
     * them as dates.
     */
    private static void buildEntityNewsItemRaw(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("NewsItemRaw");
        entityBuilder.id(62, 2377389767241411262L).lastPropertyId(9, 5966077263999280692L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 2736818381189084236L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("title", PropertyType.String).id(2, 8843686647292990131L);
        // publishDate, startDate and endDate hold ids 5, 8 and 7, declared in an order that
        // differs from their ids.
        entityBuilder.property("publishDate", PropertyType.String).id(5, 449837937798652614L);
        entityBuilder.property("startDate", PropertyType.String).id(8, 8221750923600298932L);
        entityBuilder.property("endDate", PropertyType.String).id(7, 3205775414818586853L);
        entityBuilder.property("description", PropertyType.String).id(6, 5755419626229017339L);
        entityBuilder.property("status", PropertyType.String).id(9, 5966077263999280692L);
        entityBuilder.entityDone();
    }

    /**
     * Adds Stop as entity id 63. Its ten properties use ids 1 to 10 without gaps. The key is
     * internalId, while serverId, routeId and routePointId are plain primitive longs with no index
     * or Relation type.
     */
    private static void buildEntityStop(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Stop");
        entityBuilder.id(63, 1850690675572406697L).lastPropertyId(10, 6532548140011857524L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("internalId", PropertyType.Long).id(1, 7413470284149799699L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("serverId", PropertyType.Long).id(2, 4756285009163806938L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("routeId", PropertyType.Long).id(3, 8308745357318729951L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("routePointId", PropertyType.Long).id(4, 1859345737577214601L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("seqno", PropertyType.Int).id(5, 5181642452427963658L)
                .flags(PropertyFlags.NOT_NULL);
        // lat and lng are primitive doubles, so an unset position reads as 0.0, 0.0 rather than
        // null.
        entityBuilder.property("lat", PropertyType.Double).id(6, 7690402272166334416L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("lng", PropertyType.Double).id(7, 7924883753417527266L)
                .flags(PropertyFlags.NOT_NULL);
        // distanceToNext is a single-precision Float, while lat and lng are Doubles. A value
        // written as double loses precision when stored here.
        entityBuilder.property("distanceToNext", PropertyType.Float).id(8, 6634853426971273749L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("description", PropertyType.String).id(9, 7513696963259634644L);
        entityBuilder.property("localizationMap", PropertyType.ByteVector).id(10, 6532548140011857524L);
        entityBuilder.entityDone();
    }

    /**
     * Adds CityConfig as entity id 64. It has a self-assignable key and four nullable String
     * columns, ids 1 to 5. configJson is stored as plain text, and the store does not parse it.
     */
    private static void buildEntityCityConfig(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("CityConfig");
        entityBuilder.id(64, 5498966260884809919L).lastPropertyId(5, 4148188446697993748L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7553899417555009900L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("countryCode", PropertyType.String).id(2, 3092979762213200202L);
        entityBuilder.property("cityNameEn", PropertyType.String).id(3, 3404962279059204331L);
        entityBuilder.property("cityNameSelect", PropertyType.String).id(4, 443768247517126132L);
        entityBuilder.property("configJson", PropertyType.String).id(5, 4148188446697993748L);
        entityBuilder.entityDone();
    }

    /**
     * Adds ServerCity as entity id 65, with only a self-assignable key and the nullable String
     * nameEn, ids 1 and 2.
     */
    private static void buildEntityServerCity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("ServerCity");
        entityBuilder.id(65, 7315640982246917263L).lastPropertyId(2, 2846017739452860115L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 6158233270981744421L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("nameEn", PropertyType.String).id(2, 2846017739452860115L);
        entityBuilder.entityDone();
    }

    /**
     * Adds RouteDto as entity id 66. It has four properties, ids 1 to 4. Its key is
     * self-assignable, so a route can be stored under an id the app supplies.
     */
    private static void buildEntityRouteDto(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("RouteDto");
        entityBuilder.id(66, 2573383586468295129L).lastPropertyId(4, 3346539250216564961L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 2549775377002490608L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 4379148490218971064L);
        entityBuilder.property("sortKey", PropertyType.Int).id(3, 4070100216173770840L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("transportType", PropertyType.String).id(4, 3346539250216564961L);
        entityBuilder.entityDone();
    }

    /**
     * Adds RoutePoint as entity id 67. It has seven properties, ids 1 to 7, and every column
     * besides the key is a primitive.
     */
    private static void buildEntityRoutePoint(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("RoutePoint");
        entityBuilder.id(67, 5399878742765154390L).lastPropertyId(7, 3364794118891481969L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // This key carries ID without ID_SELF_ASSIGNABLE, so the store numbers the rows itself: a
        // put with id 0 receives the next id from the box. RouteDtoFav, Dash, the five Dummy
        // entities and TrainTicket declare their keys the same way.
        entityBuilder.property("id", PropertyType.Long).id(1, 103506326326322129L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("routeId", PropertyType.Long).id(2, 8431176128770774524L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("sortKey", PropertyType.Int).id(3, 6969419005846211876L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("seqno", PropertyType.Int).id(4, 550998102188424522L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("lat", PropertyType.Double).id(5, 1659396988919641289L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("lng", PropertyType.Double).id(6, 4326102441140876521L)
                .flags(PropertyFlags.NOT_NULL);
        // distanceToNext is a Float here as in Stop, but the two columns are unrelated and have
        // their own ids and uids.
        entityBuilder.property("distanceToNext", PropertyType.Float).id(7, 3364794118891481969L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds RouteDtoFav as entity id 68, a store-assigned key plus a primitive long routeId.
     * routeId is neither indexed nor a Relation, so finding a favorite by route scans the box.
     */
    private static void buildEntityRouteDtoFav(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("RouteDtoFav");
        entityBuilder.id(68, 8234337459350353005L).lastPropertyId(2, 1979046172401279643L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 5123492362440475959L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("routeId", PropertyType.Long).id(2, 1979046172401279643L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }


    /**
     * Adds CoachPlaceRaw as entity id 69. It has six properties, ids 1 to 6, and the key is
     * self-assignable.
     */
    private static void buildEntityCoachPlaceRaw(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("CoachPlaceRaw");
        entityBuilder.id(69, 5168723309917150642L).lastPropertyId(6, 3395870218840152771L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 8847301924413270619L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("coachId", PropertyType.Long).id(2, 1542098773612457016L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("number", PropertyType.String).id(3, 7290116403852968244L);
        entityBuilder.property("type", PropertyType.String).id(4, 2621958710466370853L);
        // x and y are primitive ints, so an unset coordinate reads as 0 and cannot be told apart
        // from a real 0.
        entityBuilder.property("x", PropertyType.Int).id(5, 6083421987735014520L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("y", PropertyType.Int).id(6, 3395870218840152771L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds ServiceStopRaw as entity id 70, with a self-assignable key and two nullable Strings,
     * ids 1 to 3.
     */
    private static void buildEntityServiceStopRaw(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("ServiceStopRaw");
        entityBuilder.id(70, 6215734091187340233L).lastPropertyId(3, 4471902386155120947L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7702315846120983521L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("name", PropertyType.String).id(2, 2958034117604412868L);
        entityBuilder.property("shortName", PropertyType.String).id(3, 4471902386155120947L);
        entityBuilder.entityDone();
    }

    /**
     * Adds Dash as entity id 71. It has nine properties, ids 1 to 9, and its key is assigned by
     * the store. All columns but order are nullable Strings.
     */
    private static void buildEntityDash(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Dash");
        entityBuilder.id(71, 4517640096980719940L).lastPropertyId(9, 3052591793105944766L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 3016396712974086039L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("description", PropertyType.String).id(2, 3419053325635787036L);
        entityBuilder.property("aggregation", PropertyType.String).id(3, 1847018380195933223L);
        entityBuilder.property("diagramType", PropertyType.String).id(4, 2230677612684757658L);
        entityBuilder.property("grouping", PropertyType.String).id(5, 2851133770679058355L);
        entityBuilder.property("lastPeriod", PropertyType.String).id(6, 1637886656087621048L);
        entityBuilder.property("axisX", PropertyType.String).id(7, 5927347937774733703L);
        entityBuilder.property("axisY", PropertyType.String).id(8, 155848575040164512L);
        // order is a primitive int, stored as 0 when unset. The column is simply named "order"; it
        // does not change the order in which rows are returned.
        entityBuilder.property("order", PropertyType.Int).id(9, 3052591793105944766L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    /**
     * Adds DummyMerchant as entity id 72, with a store-assigned key and one nullable String name.
     * DummyBus and DummyTransaction link to this entity.
     */
    private static void buildEntityDummyMerchant(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("DummyMerchant");
        entityBuilder.id(72, 5381380652573692796L).lastPropertyId(2, 5982640788274534165L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 572737770058895331L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 5982640788274534165L);
        entityBuilder.entityDone();
    }

    /**
     * Adds DummyRoute as entity id 73, with a store-assigned key and one nullable String name.
     * DummyBus and DummyTransaction link to it.
     */
    private static void buildEntityDummyRoute(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("DummyRoute");
        entityBuilder.id(73, 8653663651132297835L).lastPropertyId(2, 5975409968753230397L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 6146804065232515829L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 5975409968753230397L);
        entityBuilder.entityDone();
    }

    /**
     * Adds DummyBus as entity id 74. Besides its name it has two to-one links, one to
     * DummyMerchant and one to DummyRoute, which use index ids 1 and 2.
     */
    private static void buildEntityDummyBus(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("DummyBus");
        entityBuilder.id(74, 6243157551985007493L).lastPropertyId(4, 5039357005268584041L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 5313143373354437466L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 6733423677947160371L);
        // The four-argument property() declares a to-one link: merchantId is the stored column,
        // DummyMerchant the target entity and merchant the ToOne field in the Java class. VIRTUAL
        // means the class need not declare a merchantId field, because the ToOne holds the target
        // id. NOT_NULL stores that id as a long, with 0 meaning no target, and
        // INDEX_PARTIAL_SKIP_ZERO keeps those zeros out of index 1.
        entityBuilder.property("merchantId", "DummyMerchant", "merchant", PropertyType.Relation).id(3, 6130837803121156857L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(1, 2920174060272669873L);
        // routeId follows the same pattern toward DummyRoute through the route field and uses
        // index id 2. Index ids are numbered across the whole model, not per entity.
        entityBuilder.property("routeId", "DummyRoute", "route", PropertyType.Relation).id(4, 5039357005268584041L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(2, 1278515155208240811L);
        entityBuilder.entityDone();
    }

    /**
     * Adds DummyClippie as entity id 75. Besides its name it has one to-one link, busId, to
     * DummyBus.
     */
    private static void buildEntityDummyClippie(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("DummyClippie");
        entityBuilder.id(75, 2602823533662069650L).lastPropertyId(3, 2538065785991904683L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7573651597662842191L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 4814216032190462865L);
        // busId points through the bus ToOne field to DummyBus. Rows with no bus store 0, and
        // index 3 skips them, so lookups by bus find only linked clippies.
        entityBuilder.property("busId", "DummyBus", "bus", PropertyType.Relation).id(3, 2538065785991904683L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(3, 2852118804575439769L);
        entityBuilder.entityDone();
    }

    /**
     * Adds DummyTransaction as entity id 76. It has eight properties: a store-assigned key, a
     * nullable date, a primitive int amount and a boolean cash flag, plus four to-one links that
     * use index ids 4 to 7.
     */
    private static void buildEntityDummyTransaction(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("DummyTransaction");
        entityBuilder.id(76, 5890185676435985945L).lastPropertyId(8, 3347795244461617900L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7603241263260656260L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("date", PropertyType.Date).id(2, 5148438319601108824L);
        entityBuilder.property("amount", PropertyType.Int).id(3, 275877804137178756L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("cash", PropertyType.Bool).id(4, 789318009133765481L)
                .flags(PropertyFlags.NOT_NULL);
        // clippieId links through the clippie field to DummyClippie, with index 4 skipping rows
        // stored with 0, which means no clippie.
        entityBuilder.property("clippieId", "DummyClippie", "clippie", PropertyType.Relation).id(5, 3309174522585196427L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(4, 277160270161777487L);
        // busId has the same column name and target as DummyClippie's busId, but it has its own
        // property id, uid and index id 5. Ids and uids are never shared between entities.
        entityBuilder.property("busId", "DummyBus", "bus", PropertyType.Relation).id(6, 2004475710653576531L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(5, 1528203647980584703L);
        // merchantId repeats the DummyBus link to DummyMerchant for this entity, with index id 6.
        // The two links are stored and indexed separately.
        entityBuilder.property("merchantId", "DummyMerchant", "merchant", PropertyType.Relation).id(7, 4895687380006294861L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(6, 8432154660711200574L);
        // routeId's index id 7 and its uid form the pair named by lastIndexId in getModel. Adding
        // another index means using id 8 and updating that line together with the new property.
        entityBuilder.property("routeId", "DummyRoute", "route", PropertyType.Relation).id(8, 3347795244461617900L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO)
                .indexId(7, 264430269454544887L);
        entityBuilder.entityDone();
    }

    /**
     * Adds TrainTicket as entity id 77, the highest entity id in the model and the pair named by
     * lastEntityId. Its 14 properties use ids 1 to 14 without gaps. The key localId is assigned by
     * the store, and the String column "id" is separate from it.
     */
    private static void buildEntityTrainTicket(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("TrainTicket");
        entityBuilder.id(77, 4418820635927314471L).lastPropertyId(14, 6930254187735526019L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("localId", PropertyType.Long).id(1, 3175519062364728810L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("id", PropertyType.String).id(2, 8062517339460715382L);
        entityBuilder.property("createdDate", PropertyType.String).id(3, 2244690175319875103L);
        // act_status is a primitive int, so it reads as 0 when unset. Route, time, seat and person
        // details are all nullable Strings.
        entityBuilder.property("act_status", PropertyType.Int).id(4, 5773304948211806545L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("from", PropertyType.String).id(5, 1492657005617418852L);
        entityBuilder.property("to", PropertyType.String).id(6, 7321089644530017236L);
        entityBuilder.property("timeStart", PropertyType.String).id(7, 3906452718930461191L);
        entityBuilder.property("timeFinish", PropertyType.String).id(8, 8640935217106773620L);
        entityBuilder.property("train", PropertyType.String).id(9, 2573081869426911035L);
        entityBuilder.property("coach", PropertyType.String).id(10, 4790351286094463388L);
        entityBuilder.property("seat", PropertyType.String).id(11, 1118206748393570742L);
        entityBuilder.property("person", PropertyType.String).id(12, 6048833972151206681L);
        // amount is a boxed Double (NON_PRIMITIVE_TYPE) and may be null, unlike the primitive
        // amounts of EventEntry and TicketsBusTicket.
        entityBuilder.property("amount", PropertyType.Double).id(13, 5307716483319624453L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // params is a nullable String here, like EventEntry's params and unlike the byte-array
        // params of TrainPerson and UserProfile. It holds id 14, the last property id.
        entityBuilder.property("params", PropertyType.String).id(14, 6930254187735526019L);
        entityBuilder.entityDone();
    }
}
