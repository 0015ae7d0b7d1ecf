/*
 * Immutable holder of five long account figures; because the constructor is private, only code
 * inside this class can create instances.
 */
package com.daltedex.andes.net;

public class AccountInfoItem {
	public final long	saved;
	public final long	cash;
	public final long	traffic;
	public final long	minutes;
	public final long	cards;

	private AccountInfoItem(long saved, long cash, long traffic, long minutes, long cards) {
		this.saved = saved;
		this.cash = cash;
		this.traffic = traffic;
		this.minutes = minutes;
		this.cards = cards;
	}
}
