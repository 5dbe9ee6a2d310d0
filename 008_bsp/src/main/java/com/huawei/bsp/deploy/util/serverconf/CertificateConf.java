/*
 * Loads the filelist object of manifest.json from the SSL root's per-type directory once, in the
 * constructor, and answers per-file property lookups from that parsed node.
 */
package com.huawei.bsp.deploy.util.serverconf;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.JsonFileUtil;

import java.io.File;

public class CertificateConf implements ICertificateConf{
	public static final String TYPE_INTERNAL = "internal";
	public static final String TYPE_ER = "er";
	public static final String TYPE_3RDPARTY = "3rdparty";
	private static final String FILE_NAME = "manifest.json";
	private final JsonNode jsonNode;	
	
	public CertificateConf(String type){
		String filePath = DefaultEnvUtil.getSslRoot() + File.separator + type + File.separator + FILE_NAME;
		String jsoncontent = JsonFileUtil.getJsonString(filePath);
		this.jsonNode = JsonFileUtil.getJsonObject("filelist", jsoncontent);
	}


	@Override
	public String getProperty(String filename, String property) {
		// Returns an empty string rather than null when either the file entry or the property
		// within it is missing.
		if(jsonNode.has(filename)){
			JsonNode fileProperty = jsonNode.get(filename);
			if(fileProperty.has(property)){
				return fileProperty.get(property).asText();
			}
		}
		return "";
	}
}
