/*
 * Persists recent train searches as an ObjectBox entity and keeps that table tidy. create builds
 * an unsaved record for a route and dates, stamped with day offsets from today and the current
 * time. replaceSearch deletes every stored record for the same departure and destination pair,
 * compared case-insensitively, and then stores a fresh one, so each route keeps a single, newest
 * entry. removeInvalid drops records whose stations are absent from a given station map. All
 * access goes through the box obtained from App.getBoxStore().
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Таблица сохранённых запросов в поиске поездов.
 */
@Entity
public class TrainSavedSearch {
    
    /**
     * Уникальный идентификатор.
     */
    public long id;
    
    /**
     * Вспомогательная переменная для проверки "чётности" элементов в списке.
     */
    public transient boolean isEven;
    
    /**
     * Идентификатор станции отправления.
     */
    public String departureId;
    
    /**
     * Идентификатор станции прибытия.
     */
    public String destinationId;
    
    /**
     * Дата отправления.
     */
    public Date departureDate;
    
    /**
     * Поиск в обоих направлениях.
     */
    public boolean searchBothWays;
    
    /**
     * Дата обратного направления.
     */
    public Date backDate;
    
    /**
     * Разница в днях между датой отправления и текущим днём.
     */
    public int diffDeparture;
    
    /**
     * Разница в днях между датой обратного направления и текущим днём.
     */
    public int diffBack;
    
    /**
     * Время последнего использования.
     */
    public long lastUsed;
    
    /**
     * No-argument constructor, which create uses before filling the fields directly.
     */
    public TrainSavedSearch() {
    }
    
    /**
     * Sets every persisted field as given; isEven is left false.
     */
    public TrainSavedSearch(long id, String departureId, String destinationId, Date departureDate,
            boolean searchBothWays,
            Date backDate, int diffDeparture, int diffBack, long lastUsed) {
        this.id = id;
        this.departureId = departureId;
        this.destinationId = destinationId;
        this.departureDate = departureDate;
        this.searchBothWays = searchBothWays;
        this.backDate = backDate;
        this.diffDeparture = diffDeparture;
        this.diffBack = diffBack;
        this.lastUsed = lastUsed;
    }
    
    public static TrainSavedSearch create(String departureId, String destinationId,
                                          Date departureDate, Date backDate) {
        TrainSavedSearch tss = new TrainSavedSearch();
        // Id 0 marks the object as new, so the box assigns an id on put.
        tss.id = 0;
        tss.departureId = departureId;
        tss.destinationId = destinationId;
        tss.departureDate = departureDate;
        // The return direction is implied by a back date being present, so a null backDate always
        // yields a one-way search.
        tss.searchBothWays = backDate != null;
        tss.backDate = backDate;
        // Counts whole days from the day boundary that ViewUtils.startOrEndOfDay returns for now,
        // truncated toward zero. A departure 36 hours after that boundary gives 129,600,000 /
        // 86,400,000 = 1. departureDate must not be null here.
        tss.diffDeparture = (int) ((departureDate.getTime()
                - ViewUtils.startOrEndOfDay(new Date(), true).getTime()) / (1000 * 60 * 60 * 24));
        // Computes the same day count for the return date, or 0 when there is none, so 0 covers
        // both no return and a return within the first day.
        tss.diffBack = backDate != null ? (int) ((backDate.getTime()
                - ViewUtils.startOrEndOfDay(new Date(), true).getTime()) / (1000 * 60 * 60 * 24)) : 0;
        // lastUsed is the creation time in epoch milliseconds.
        tss.lastUsed = new Date().getTime();
        
        return tss;
    }
    
    /**
     * Loads every saved search and deletes, in one call, those whose departure or destination id
     * has no non-null entry in stations.
     */
    public static void removeInvalid(final Map<String, Station> stations) {
        List<TrainSavedSearch> savedSearches = App.getBoxStore().boxFor(TrainSavedSearch.class).getAll();
        
        // When either the saved list or the station map is empty nothing is removed, so an empty
        // map never wipes all saved searches.
        if (savedSearches.size() != 0 && stations.size() != 0) {
            List<TrainSavedSearch> removeList = new LinkedList<>();
            for (TrainSavedSearch s : savedSearches) {
                if (stations.get(s.departureId) == null || stations
                        .get(s.destinationId) == null) {
                    removeList.add(s);
                }
            }
            
            if (removeList.size() > 0) {
                App.getBoxStore().boxFor(TrainSavedSearch.class).remove(removeList);
            }
        }
    }
    
    public static void replaceSearch(final String departureId,
                                     final String destinationId,
                                     final Date departureDate,
                                     final Date backDate) {
        // Finds all records for this route regardless of letter case in the ids; the dates are not
        // part of the match.
        Query<TrainSavedSearch> query = App.getBoxStore().boxFor(TrainSavedSearch.class)
                .query()
                .equal(TrainSavedSearchEntityInfo.departureIdProperty, departureId,
                        QueryBuilder.StringOrder.CASE_INSENSITIVE).and()
                .equal(TrainSavedSearchEntityInfo.destinationIdProperty, destinationId,
                        QueryBuilder.StringOrder.CASE_INSENSITIVE).build();
        List<TrainSavedSearch> savedSearches;
        try {
            savedSearches = query.find();
        } finally {
            query.close();
        }
        if (savedSearches.size() > 0) {
            App.getBoxStore().boxFor(TrainSavedSearch.class).remove(savedSearches);
        }
        
        // The new record always gets a new id and the current lastUsed, even when nothing was
        // removed.
        App.getBoxStore().boxFor(TrainSavedSearch.class).put(
                TrainSavedSearch.create(departureId, destinationId, departureDate, backDate));
    }
    
}
