/*
 * Serializable market record with a name and an id; the fields are protected, so subclasses in
 * other packages can read them directly.
 */
package com.ralbevex.bean;

import java.io.Serializable;

public class Market implements Serializable {
	protected String ename;
	protected String marketid;

	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public String getMarketid() {
		return marketid;
	}

	public void setMarketid(String marketid) {
		this.marketid = marketid;
	}

}
