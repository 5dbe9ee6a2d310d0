/*
 * Checked exception that declares nothing beyond its serial version.
 */
package com.huawei.bsp.deploy.util.serverconf;

public class NotSupportType extends Exception {

	private static final long serialVersionUID = 1L;

}
