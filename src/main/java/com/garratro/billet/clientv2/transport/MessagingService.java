/*
 * Receives Firebase push messages and turns them into local notifications. onMessageReceived hands
 * every message to handleDataPush, which drops it unless stored credentials exist and then routes
 * it by its data fields. Asset and announcement pushes get their title and content localized and
 * go to the news channel. Limit pushes are turned into a formatted limit text, and any other push
 * with a content field is shown as-is on the limit channel. Both show methods create their channel
 * on first use and post with notification id 0, so a newer notification replaces the previous one.
 * The only state kept across messages is the last asset id in Prefs.
 */
package com.garratro.billet.clientv2.transport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.saptco.android.afct.R;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;

import prefs.Prefs;

import app.accounts.AccountStore;

import com.google.gson.reflect.TypeToken;

public class MessagingService extends FirebaseMessagingService {



    private void scheduleLongTask() {
        ViewUtils.debugPrint("Long task scheduled.");
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // the token itself is a credential and is not written to the log
        ViewUtils.debugPrint("----- NEW FCM TOKEN received");
    }

    private void shortTaskDone() {
        ViewUtils.debugPrint("Short lived task is done.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ViewUtils.debugPrint("PUSH from: " + remoteMessage.getFrom());
        if (Math.random() > 0.5) {
            this.scheduleLongTask();
        } else {
            this.shortTaskDone();
        }
        // The branch above only writes a debug line; every message reaches handleDataPush
        // whichever way it goes.
        this.handleDataPush(remoteMessage);
    }



    private void handleDataPush(RemoteMessage remoteMessage) {
        AuditEvent.record("log", "new push");
        // Without stored credentials the push is dropped before any data field is read.
        if (new AccountStore(this.getBaseContext()).reloadCredentials() == null) {
            AuditEvent.record("log", "new push: not signed in, return");
            return;
        }
        // Calling equalsIgnoreCase on the literal keeps a missing dataType from throwing. Because
        // dataType is checked first, a message carrying both dataType ASSET and messageType limit
        // is handled as an asset.
        String messageType = remoteMessage.getData().get("dataType");
        if ("ASSET".equalsIgnoreCase(messageType)) {
            AuditEvent.record("log", "new push: message news");
            this.handleAsset(remoteMessage);
            return;
        }

        if ("ANNOUNCEMENT".equalsIgnoreCase(messageType)) {
            AuditEvent.record("log", "new push: message announcement");
            this.handleAnnouncement(remoteMessage);
            return;
        }
        // messageType is consulted only when dataType matched neither value; the same variable is
        // reused to hold it.
        messageType = remoteMessage.getData().get("messageType");
        if (messageType != null && messageType.equalsIgnoreCase("limit")) {
            this.handleLimit(remoteMessage);
            return;
        }

        // Fallback for pushes with no routing field: the raw content is shown on the limit
        // channel, and an empty or absent content shows nothing.
        String pushContent = remoteMessage.getData().get("content");
        if (!TextUtils.isEmpty(pushContent)) {
            this.showLimitNotification(pushContent);
        } else {
            ViewUtils.debugPrint("No message type field and no content, possible server error. Exiting");
        }
    }

    /**
     * The id is only checked for presence here and is not stored, unlike in handleAsset.
     */
    private void handleAnnouncement(RemoteMessage remoteMessage) {
        String assetId = remoteMessage.getData().get("id");
        if (TextUtils.isEmpty(assetId)) {
            AuditEvent.record("log", "push announcement: no announcement id");
            return;
        }
        String title = remoteMessage.getData().get("title");
        String content = remoteMessage.getData().get("content");
        ViewUtils.debugPrint("id: " + assetId + ", title=" + title + ", content=" + content);
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            AuditEvent.record("log", "push announcement: empty content and title");
            return;
        }
        // Each missing part is copied from the other, so a push with only the title "Hi" ends with
        // both title and content set to "Hi".
        if (TextUtils.isEmpty(title)) {
            title = content;
        } else if (TextUtils.isEmpty(content)){
            content = title;
        }
        // Title and content may each carry a serialized map of localized strings. mapper.fromJson tries
        // to read each one as Map<String, String>, and an exception leaves that map null so the
        // plain text is kept.
        Gson mapper = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> titleMap=null;
        Map<String, String> contentMap=null;
        try {
            // try to deserialize title
            titleMap = mapper.fromJson(title, type);
        } catch (Exception ignore) {
            //wrong format or not init
        }
        try {
            // try to deserialize content
            contentMap = mapper.fromJson(content, type);
        } catch (Exception ignore) {
            //wrong format or not init
        }
        // A parsed map replaces the text only when pickLocalized returns something non-empty; a
        // map with no usable entry keeps the raw string.
        if (titleMap != null) {
            String localizedTitle = DateFormatter.pickLocalized(titleMap);
            if (!TextUtils.isEmpty(localizedTitle)) {
                title = localizedTitle;
            }
        }
        if (contentMap != null) {
            String localizedContent = DateFormatter.pickLocalized(contentMap);
            if (!TextUtils.isEmpty(localizedContent)) {
                content = localizedContent;
            }
        }
        AuditEvent.record("log", "push announcement: Localized title: " + title + ", localized content: " + content);
        this.showNewsNotification(title, content);
    }

    private void handleLimit(RemoteMessage remoteMessage) {
        // checkContent records whether a text was built. Both the unknown-code and the empty-code
        // paths clear it, so neither posts a notification.
        boolean checkContent = true;
        String code = remoteMessage.getData().get("entityType");
        String pushContent;
        if (!TextUtils.isEmpty(code)) {
            String amount = remoteMessage.getData().get("quantity");
            ViewUtils.debugPrint("code: " + code);
            ViewUtils.debugPrint("amount: " + amount);
            // Matching ignores case through toLowerCase. For example, entityType "Money" with
            // quantity "50" formats notification_limit_money with "50 " followed by the currency
            // code from SettingsManager.
            switch (code.toLowerCase()) {
                case "days":
                    pushContent = this.getString(R.string.notification_limit_days, amount);
                    break;
                case "money":
                    pushContent = this.getString(R.string.notification_limit_money,
                            amount + " " + SettingsManager.getInstance().getCurrencyCode());
                    break;
                case "trips":
                    pushContent = this.getString(R.string.notification_limit_trips, amount);
                    break;
                default:
                    ViewUtils.debugPrint("Unknown code: " + code);
                    pushContent = null;
                    checkContent = false;
                    break;
            }
        } else {
            checkContent = false;
            ViewUtils.debugPrint("Code is empty, exiting");
            // empty code, it's an error;
            pushContent = null;
        }
        if (!checkContent) {
            return;
        }
        this.showLimitNotification(pushContent);
    }

    /**
     * Applies the same id check, title and content fallback and localization as
     * handleAnnouncement. In addition, the asset id is saved under "s14" once the text is ready,
     * just before the notification is shown. Pushes with no id, or with neither title nor content,
     * save nothing.
     */
    private void handleAsset(RemoteMessage remoteMessage) {
        String assetId = remoteMessage.getData().get("id");
        if (TextUtils.isEmpty(assetId)) {
            AuditEvent.record("log", "push news: no assets id");
            return;
        }
        AuditEvent.record("log", "push: news, asset id " + assetId);
        String title = remoteMessage.getData().get("title");
        String content = remoteMessage.getData().get("content");
        ViewUtils.debugPrint("id: " + assetId + ", title=" + title + ", content=" + content);
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            AuditEvent.record("log", "push news: empty content and title");
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = content;
        } else if (TextUtils.isEmpty(content)){
            content = title;
        }
        Gson mapper = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> titleMap=null;
        Map<String, String> contentMap=null;
        try {
            // try to deserialize title
            titleMap = mapper.fromJson(title, type);
        } catch (Exception ignore) {
            //wrong format or not init
        }
        try {
            // try to deserialize content
            contentMap = mapper.fromJson(content, type);
        } catch (Exception ignore) {
            //wrong format or not init
        }
        if (titleMap != null) {
            String localizedTitle = DateFormatter.pickLocalized(titleMap);
            if (!TextUtils.isEmpty(localizedTitle)) {
                title = localizedTitle;
            }
        }
        if (contentMap != null) {
            String localizedContent = DateFormatter.pickLocalized(contentMap);
            if (!TextUtils.isEmpty(localizedContent)) {
                content = localizedContent;
            }
        }
        AuditEvent.record("log", "push news: Localized title: " + title + ", localized content: " + content);
        // store asset id of last asset
        Prefs.putString("s14", assetId);
        this.showNewsNotification(title, content);
    }

    /**
     * The body is the custom notification_limit layout, with the given text placed in
     * notification_body.
     */
    private void showLimitNotification(String content) {
        String channelId = this.getString(R.string.notification_limit_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_bpcbillet)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(null);
        RemoteViews contentView = new RemoteViews(this.getBaseContext().getPackageName(), R.layout.notification_limit);
        contentView.setTextViewText(R.id.notification_body, content);
        int sdkVersion = Build.VERSION.SDK_INT;
        notificationBuilder.setContent(contentView);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            ViewUtils.debugPrint("NotificationManager is null, cannot show notification");
            return;
        }
        // The channel is created only when absent, and an existing one is never updated. Its
        // title, description and high importance are therefore fixed at first creation.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel= new NotificationChannel(channelId, this.getString(R.string.notification_limit_channel_title), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(this.getString(R.string.notification_limit_channel_description));
            // Bubbles are allowed only on Android 10 (Q) and later, where setAllowBubbles exists.
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                notificationChannel.setAllowBubbles(true);

            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Id 0 is shared with showNewsNotification, so a limit notification replaces a visible
        // news notification and the other way round.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showNewsNotification(String title, String content) {
        String channelId = this.getString(R.string.notification_news_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.icon_notification_news)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(content)
                .setContentTitle(title);
        // Tapping the notification starts ActivityMain in a fresh task, clearing any activities
        // already in it. The PendingIntent flags come from ViewUtils.combineFlags.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, ViewUtils.combineFlags());
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            AuditEvent.record("log", "push news: NotificationManager is null");
            return;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        // Like the limit channel, this channel is created once when missing, and bubbles are
        // enabled only on Q and later.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel= new NotificationChannel(channelId, this.getString(R.string.notification_news_channel_title), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(this.getString(R.string.notification_news_channel_title));
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                notificationChannel.setAllowBubbles(true);

            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(0, notificationBuilder.build());
    }
}
