/*
 * Holds one typed property per column of the `ChatMessageMetaInfo` table and maps column names to
 * those properties. getAllColumnProperties lists the nine columns in the adapter's INSERT order,
 * and getProperty is the single lookup shared by the adapter and PROPERTY_CONVERTER.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class ChatMessageMetaInfo_Table {

    /**
     * Name-to-property bridge for content-provider queries; it fails the same way getProperty does
     * for unknown names.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return ChatMessageMetaInfo_Table.getProperty(name);
        }
    };

    /**
     * Returns a fresh array on each call; its order matches the column list of the adapter's
     * INSERT query.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{
                timestamp, peerId, senderId, isUnread, messageType, messageContent, roomId,
                sentenceId, emoticonUrl
        };
    }

    public static final LongProperty timestamp =
            new LongProperty(ChatMessageMetaInfo.class, "timestamp");

    public static final Property<String> peerId =
            new Property<String>(ChatMessageMetaInfo.class, "peerId");

    public static final Property<String> senderId =
            new Property<String>(ChatMessageMetaInfo.class, "senderId");

    /**
     * Typed as Boolean for query building, while the column itself holds the integers 1 and 0
     * written by the adapter.
     */
    public static final Property<Boolean> isUnread =
            new Property<Boolean>(ChatMessageMetaInfo.class, "isUnread");

    public static final IntProperty messageType =
            new IntProperty(ChatMessageMetaInfo.class, "messageType");

    public static final Property<String> messageContent =
            new Property<String>(ChatMessageMetaInfo.class, "messageContent");

    public static final LongProperty roomId =
            new LongProperty(ChatMessageMetaInfo.class, "roomId");

    public static final LongProperty sentenceId =
            new LongProperty(ChatMessageMetaInfo.class, "sentenceId");

    public static final Property<String> emoticonUrl =
            new Property<String>(ChatMessageMetaInfo.class, "emoticonUrl");

    /**
     * quoteIfNeeded wraps a bare name in backticks, so "roomId" and "`roomId`" both match the
     * `roomId` case; matching is case-sensitive, so "RoomId" falls to the default and throws
     * IllegalArgumentException.
     */
    public static BaseProperty getProperty(String name) {
        String _name = QueryBuilder.quoteIfNeeded(name);
        switch (_name) {
            case "`timestamp`":
                return timestamp;

            case "`peerId`":
                return peerId;

            case "`senderId`":
                return senderId;

            case "`isUnread`":
                return isUnread;

            case "`messageType`":
                return messageType;

            case "`messageContent`":
                return messageContent;

            case "`roomId`":
                return roomId;

            case "`sentenceId`":
                return sentenceId;

            case "`emoticonUrl`":
                return emoticonUrl;

            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }
}
