/*
 * Callback through which tag cells report selection and unselection by id and name.
 */
package com.daltedex.andes.echoseeking.ui;

public interface EchoTagClickInterface {
	void onTagSelected(String tagId, String tagName);
	void onTagUnSelected(String tagId, String tagName);
}
