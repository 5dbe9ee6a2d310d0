/*
 * Holds a name and value pair, trimmed on every set; both start empty, and a null argument to a
 * constructor or setter throws NullPointerException.
 */
package com.huawei.bsp.roa.web;

class NameAndValue {
	private String name = "";
	private String vlaue = "";

	public NameAndValue() {

	}

	public NameAndValue(String name, String vlaue) {
		this.name = name.trim();
		this.vlaue = vlaue.trim();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.trim();
	}

	public String getVlaue() {
		return vlaue;
	}

	public void setVlaue(String vlaue) {
		this.vlaue = vlaue.trim();
	}

}
