/*
 * Mutable record pairing a phone number with a contact flag.
 */
package com.daltedex.andes.net;

public class BlackItem {
	public String	phone;
	public boolean	isContact;
}
