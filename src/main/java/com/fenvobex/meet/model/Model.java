/*
 * Empty Serializable base that lets subclasses such as Meet go into Bundles.
 */
package com.fenvobex.meet.model;

import java.io.Serializable;

public class Model implements Serializable {
	private static final long serialVersionUID = 5610186549901952850L;
}
