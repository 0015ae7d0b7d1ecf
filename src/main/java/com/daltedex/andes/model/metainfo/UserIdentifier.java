package com.daltedex.andes.model.metainfo;

/**
 * related to UserMetaInfo, indicating a role of user
 * IDENTIFIER_BLACK_LIST  means the user is in blacklist
 * IDENTIFIER_NONE means the user has no specific identifier
 */
public class UserIdentifier {
    public static int IDENTIFIER_NONE = 0;
    public static int IDENTIFIER_BLACK_LIST = 1;
}
