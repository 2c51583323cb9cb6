/*
 * An account event as the server sends it (api/v2/uevents): payment, top-up, trip or
 * authorization, with its amounts (minor units), dates (ISO 8601 text), the service, fare,
 * vehicle and tag involved, the stop ids, free parameters (such as "qr" and "terminalId") and,
 * for a container event, its child events.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.List;
import java.util.Map;

public class EventEntryRaw {
    public long id;
    public long accountId;
    public String eventDate;
    public String paymentDate;
    public String terminalDate;
    public double amount;
    public String amountCurrency;
    public String action;
    public String status;
    public long serviceId;
    public String serviceName;
    public String fareName;
    public String fareShortName;
    public long transportTypeId;
    public String transportType;
    public String transportName;
    public long idTagId;
    public String idTagName;
    public String idtagType;
    public String ticketNumber;
    public String params;
    public String panHash;
    public Double lat;
    public Double lng;
    public Double lat2;
    public Double lng2;
    public String orderNumber;
    public String deviceNumber;
    public long parentId;
    public String parametersQr;
    public String depId;
    public String regId;
    public String merchantName;
    public String merchantLogin;
    public long stpId1;
    public long stpId2;
    public Map<String, String> parameters;
    public Long sourceAmount;
    public Long deviceAmount;
    public String lastName;
    public String firstName;
    public List<EventEntryRaw> events;

    public EventEntryRaw() {
    }
}
