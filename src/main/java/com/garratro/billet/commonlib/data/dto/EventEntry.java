/*
 * One account event (a trip tap, a payment, a top-up, a transfer) as kept in ObjectBox: its dates,
 * amount and currency, the action and status codes, the service, fare, transport and tag it
 * belongs to, where it happened and the extra parameters the server attaches. The two positions
 * are stored as text through LocationConverter and the parameters map as bytes.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

import java.util.Date;
import java.util.Map;

@Entity
public class EventEntry {

    public long id;
    public long accountId;
    public Date eventDate;
    public Date paymentDate;
    public Date terminalDate;
    public double amount;
    public String amountCurrency;
    public String action;
    public String status;
    public long serviceId;
    public String serviceName;
    public String fareName;
    public long transportTypeId;
    public String transportName;
    public String idTagName;
    public long idTagId;
    public String ticketNumber;
    /**
     * Date the event lists are ordered by.
     */
    public Date sortDate;
    public String params;
    /**
     * 0 when the event carries no action type.
     */
    public int actionType;
    public String panHash;
    public LatLng position;
    public LatLng position2;
    public String orderNumber;
    public String deviceNumber;
    public long parentId;
    public String parametersQr;
    public String transportType;
    public String fareShortName;
    public String depId;
    public String regId;
    public String merchantName;
    public String merchantLogin;
    public long stpId1;
    public long stpId2;
    public String idtagType;
    public Map<String, String> parameters;
    /**
     * Amount in the source currency, null when the server sent none.
     */
    public Long sourceAmount;
    /**
     * Amount the device reported, null when the server sent none.
     */
    public Long deviceAmount;
    public String lastName;
    public String firstName;

    public EventEntry() {
    }

    public long getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return amountCurrency;
    }

    public String getCurrencyCode() {
        return amountCurrency;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getActionType() {
        return actionType;
    }

    public boolean hasActionType() {
        return actionType != 0;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Date getDate() {
        return sortDate;
    }

    public String getFareName() {
        return fareName;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getQrCode() {
        return parametersQr;
    }

    public String getDeviceId() {
        return deviceNumber;
    }

    public long getTagId() {
        return idTagId;
    }

    public String getTagName() {
        return idTagName;
    }

    /**
     * Stores a LatLng as "latitude,longitude" text and reads it back; null stays null and text
     * that does not parse reads as null.
     */
    public static class LocationConverter implements PropertyConverter<LatLng, String> {

        @Override
        public LatLng convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            String[] parts = databaseValue.split(",");
            if (parts.length != 2) {
                return null;
            }
            try {
                return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String convertToDatabaseValue(LatLng entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            return entityProperty.latitude + "," + entityProperty.longitude;
        }
    }
}
