/*
 * Serializable ORMLite record for an operator: a caller-set primary key id, a name, a partner flag
 * and a page suffix, each with a plain getter and setter. Unlike the meet models, it implements
 * Serializable directly instead of extending Model.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Operator implements Serializable {
	private static final transient long serialVersionUID = 987406465797342401L;

	public static final String OPERATOR_ID_COLUMN = "operator_id";

	@DatabaseField
	private String operatorName;

	/**
	 * Marked id = true without generatedId, so the id must be set before the row is created.
	 */
	@DatabaseField(id = true)
	private long operatorId;

	@DatabaseField(dataType = DataType.BOOLEAN)
	private boolean isPartner;

	@DatabaseField
	private String pageSuffix;

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(final String operatorName) {
		this.operatorName = operatorName;
	}

	public long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(final long operatorId) {
		this.operatorId = operatorId;
	}

	public boolean isPartner() {
		return isPartner;
	}

	public void setIsPartner(final boolean isPartner) {
		this.isPartner = isPartner;
	}

	public String getPageSuffix() {
		return pageSuffix;
	}

	public void setPageSuffix(final String pageSuffix) {
		this.pageSuffix = pageSuffix;
	}
}
