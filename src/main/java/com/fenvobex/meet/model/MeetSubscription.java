/*
 * ORMLite join row linking one Traveller to one Meet, with a generated id; uniqueCombo makes each
 * traveller and meet pair unique. Meet's subscriptions collection reads these rows through the
 * meet field.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DatabaseField;

public final class MeetSubscription {
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(foreign = true, uniqueCombo = true)
	private Traveller traveller;

	@DatabaseField(foreign = true, uniqueCombo = true)
	private Meet meet;

	protected MeetSubscription() {
		// Required by OrmLite
	}

	public MeetSubscription(final Traveller traveller, final Meet meet) {
		this.traveller = traveller;
		this.meet = meet;
	}

	public Traveller getTraveller() {
		return traveller;
	}

	public Meet getMeet() {
		return meet;
	}
}
