/*
 * Holds the constant used as the assistant peer's identifier.
 */
package com.daltedex.andes.assistant;

public class AssistantHelper {

    public static final String BIBI_ASSISTANT_ID = "BIBI_ASSISTANT_ID"; // BIBI-助手 专用
}
