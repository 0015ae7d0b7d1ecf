/*
 * Holds DBFlow property objects for the twelve columns of the UserMetaInfo table and resolves a
 * column name back to one of them. The static properties are used to build typed queries.
 * getAllColumnProperties hands them out in a fixed column order, and PROPERTY_CONVERTER lets
 * content-provider code look up a property by name through getProperty. Every field is final and
 * set at class loading, so all callers share the same property instances.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class UserMetaInfo_Table {
    /**
     * Adapter for content-provider code that only knows column names; each lookup goes to
     * getProperty, so an unknown name throws there as well.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String columnName) {
            return UserMetaInfo_Table.getProperty(columnName);
        }
    };
    public static final Property<String> userId = new Property(UserMetaInfo.class, "userId");
    public static final IntProperty userType = new IntProperty(UserMetaInfo.class, "userType");
    public static final Property<String> userAvatarPath = new Property(UserMetaInfo.class, "userAvatarPath");
    public static final Property<String> userGender = new Property(UserMetaInfo.class, "userGender");
    public static final Property<String> userNickname = new Property(UserMetaInfo.class, "userNickname");
    public static final Property<String> contactPhoneNumber = new Property(UserMetaInfo.class, "contactPhoneNumber");
    public static final LongProperty contactId = new LongProperty(UserMetaInfo.class, "contactId");
    public static final LongProperty contactPhotoId = new LongProperty(UserMetaInfo.class, "contactPhotoId");
    public static final Property<String> contactName = new Property(UserMetaInfo.class, "contactName");
    public static final IntProperty userIdentifier = new IntProperty(UserMetaInfo.class, "userIdentifier");
    public static final IntProperty rateCount = new IntProperty(UserMetaInfo.class, "rateCount");
    public static final Property<String> constellation = new Property(UserMetaInfo.class, "constellation");

    /**
     * Builds a new array on each call, in the same order as the field declarations above, so a
     * caller that modifies the array does not change what the next caller gets.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{userId, userType, userAvatarPath, userGender, userNickname, contactPhoneNumber, contactId, contactPhotoId, contactName, userIdentifier, rateCount, constellation};
    }

    public static BaseProperty getProperty(String columnName) {
        // The name goes through quoteIfNeeded first so that both userId and `userId` land on the
        // backtick-quoted case labels; the string switch is case-sensitive, so userid matches
        // nothing.
        switch (QueryBuilder.quoteIfNeeded(columnName)) {
            case "`userId`":
                return userId;
            case "`userType`":
                return userType;
            case "`userAvatarPath`":
                return userAvatarPath;
            case "`userGender`":
                return userGender;
            case "`userNickname`":
                return userNickname;
            case "`contactPhoneNumber`":
                return contactPhoneNumber;
            case "`contactId`":
                return contactId;
            case "`contactPhotoId`":
                return contactPhotoId;
            case "`contactName`":
                return contactName;
            case "`userIdentifier`":
                return userIdentifier;
            case "`rateCount`":
                return rateCount;
            case "`constellation`":
                return constellation;
            // Any name outside the twelve columns, including a column of another table, ends here
            // with IllegalArgumentException rather than a null result.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }
}
