package com.daltedex.andes.model.provider;

public interface ISearchResult {
    /**
     * @return unique id of this person
     */
    long getId();

    /**
     * @return main string to display to represent the contact
     */
    String getMain();

    /**
     * @return secondary string to display to represent the contact
     */
    String getAlt();

    /**
     * @return tag describing the secondary string
     */
    String getAltTag();

    /**
     * @return byte array of hit info from the engine
     */
    byte[] getHitInfo();

    /**
     * Calculate hit info for the given query string
     * @param query - query string
     */
    boolean calculateHitInfo(String query, boolean doPinyin);
}
