/*
 * Holds one response header's name and value, plus a free-form property map that addProperty
 * fills. The include and exclude URL getters read their rules from fixed keys in that map.
 */
package com.huawei.bsp.deploy.util.serverconf;

import java.util.HashMap;
import java.util.Map;

public class HeaderConf {
	private static final String RULE_INCLUDE_URLS_KEY = "header.rule.includeUrls";
	private static final String RULE_EXCLUDE_URLS_KEY = "header.rule.excludeUrls";
	
	private Map<String, String> properties = new HashMap<String, String>();
	private String name;
	private String value;
	private String includeUrls;
	private String excludeUrls;
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * @return the includeUrls
	 */
	public String getIncludeUrls() {
		// A non-null value is cached on first lookup, so a later addProperty under the same key is
		// not seen. A null result is looked up again on each call.
		if (includeUrls == null) {
			includeUrls = properties.get(RULE_INCLUDE_URLS_KEY);
		}
		return includeUrls;
	}
	/**
	 * @return the excludeUrls
	 */
	public String getExcludeUrls() {
		// Caches the same way as getIncludeUrls.
		if (excludeUrls == null) {
			excludeUrls = properties.get(RULE_EXCLUDE_URLS_KEY);
		}
		return excludeUrls;
	}
	
	/**
	 * Uses containsKey, so a key stored with a null value returns null instead of the default val.
	 */
	public String getProperty(String strKey, String val) {
		if(properties.containsKey(strKey)){
			return properties.get(strKey);
		}else{
			return val;
		}
	}
	
	public String getProperty(String strKey) {
		if(properties.containsKey(strKey)){
			return properties.get(strKey);
		}else{
			return null;
		}
	}
	
	public void addProperty(String key, String propertyValue){
		this.properties.put(key, propertyValue);
	}
	
}
