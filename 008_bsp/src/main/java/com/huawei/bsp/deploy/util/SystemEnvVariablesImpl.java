/*
 * Resolves deployment directories, process identity and language from environment variables set by
 * the launcher, one variable per getter. Each getter fills its field on the first call that yields
 * a non-null value and returns the cached value afterwards; a null result is retried and, for most
 * getters, logged again on each call. Path getters log when the variable is missing or the path
 * does not exist, then normalise the value through getCanonicalPath, which passes null through.
 * getOssPubRoot falls back to a path under getOssRoot, and getOssLang falls back to the JVM
 * default locale.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.SystemEnvVariables;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SystemEnvVariablesImpl extends SystemEnvVariables {

	private static final OssLog LOGGER = OssLogFactory.getLogger(SystemEnvVariablesImpl.class);
	private String ossRoot = null;
	private String appRoot = null;
	private String sslRoot = null;
	private String ossPubRoot = null;
	private String appLogDir = null;
	private String appTmpDir = null;
	private String appShareDir = null;
	private String kernelRtspDir = null;
	private String runtimeDir = null;
    private String thirdPartyDir = null;
	private String processName = null;
	private String localhostFloatServerName = null;
	private String ossLang = null;
	private String pidFile = null;
	private String appConfFile = null;
	private String nodeId = null;
    private String appName = null;
	private String udsRoot = null;
	private String ossuserUdsRoot = null;
	private String processInstanceId = null;


	@Override
	public String getOssRoot() {
		if (ossRoot == null) {
			// Existence is only logged: a path that does not exist is still canonicalised and
			// cached, while a missing variable leaves the field null.
			ossRoot = SystemUtil.getenv("OSS_ROOT");
			if (null == ossRoot) {
				LOGGER.error("Param OSS_ROOT does not exist.");
			} else {
				File file = new File(ossRoot);
				if (!file.exists()) {
					LOGGER.error("OSS_ROOT path does not exist.");
				}
			}

			ossRoot = getCanonicalPath(ossRoot);
		}
		return ossRoot;
	}

	@Override
	public String getAppRoot() {
		if (appRoot == null) {
			// Read independently of OSS_ROOT, so the application root and the OSS root may point
			// to different directories.
			appRoot = SystemUtil.getenv("APP_ROOT");
			if (null == appRoot) {
				LOGGER.error("Param APP_ROOT does not exist.");
			} else {
				File file = new File(appRoot);
				if (!file.exists()) {
					LOGGER.error("APP_ROOT path does not exist.");
				}
			}
			appRoot = getCanonicalPath(appRoot);
		}
		return appRoot;
	}

	@Override
	public String getSslRoot() {
		if (sslRoot == null) {
			sslRoot = SystemUtil.getenv("SSL_ROOT");
			if (null == sslRoot) {
				LOGGER.error("Param SSL_ROOT does not exist.");
			} else {
				File file = new File(sslRoot);
				if (!file.exists()) {
					LOGGER.error("SSL_ROOT path does not exist.");
				}
			}
			sslRoot = getCanonicalPath(sslRoot);
		}
		return sslRoot;
	}

	@Override
	public String getOssPubRoot() {
		if (ossPubRoot == null) {
			ossPubRoot = SystemUtil.getenv("OSS_PUB_ROOT");
			// Canonicalising first means an unset variable and one that fails to resolve both
			// become null and lead to the fallback.
			ossPubRoot = getCanonicalPath(ossPubRoot);
			if (ossPubRoot == null) {
				// The fallback is not canonicalised and keeps its trailing separator, e.g.
				// OSS_ROOT=/opt/oss gives /opt/oss/etc/pub/.
				ossPubRoot = getOssRoot() + File.separator + "etc" + File.separator + "pub" + File.separator;
			}
		}
		return ossPubRoot;
	}

	@Override
	public String getAppLogDir() {
		if (appLogDir == null) {
			appLogDir = SystemUtil.getenv("_APP_LOG_DIR");
			if (null == appLogDir) {
				LOGGER.error("Param _APP_LOG_DIR does not exist.");
			} else {
				File file = new File(appLogDir);
				if (!file.exists()) {
					LOGGER.error("_APP_LOG_DIR path does not exist.");
				}
			}
			appLogDir = getCanonicalPath(appLogDir);
		}
		return appLogDir;
	}

	@Override
	public String getAppTmpDir() {
		if (appTmpDir == null) {
			appTmpDir = SystemUtil.getenv("_APP_TMP_DIR");
			if (null == appTmpDir) {
				LOGGER.error("Param _APP_TMP_DIR does not exist.");
			} else {
				File file = new File(appTmpDir);
				if (!file.exists()) {
					LOGGER.error("_APP_TMP_DIR path does not exist.");
				}
			}
			appTmpDir = getCanonicalPath(appTmpDir);
		}
		return appTmpDir;
	}

	@Override
	public String getAppShareDir() {
		if (appShareDir == null) {
			appShareDir = SystemUtil.getenv("_APP_SHARE_DIR");
			if (null == appShareDir) {
				LOGGER.error("Param _APP_SHARE_DIR does not exist.");
			} else {
				File file = new File(appShareDir);
				if (!file.exists()) {
					LOGGER.error("_APP_SHARE_DIR path does not exist.");
				}
			}
			appShareDir = getCanonicalPath(appShareDir);
		}
		return appShareDir;
	}

	@Override
    public String getRuntimeCenterPath() {
        if (runtimeDir == null) {
            runtimeDir = SystemUtil.getenv("RUNTIME_CENTER_PATH");
            if (null == runtimeDir) {
                LOGGER.error("Param RUNTIME_CENTER_PATH does not exist.");
            } else {
                File file = new File(runtimeDir);
                if (!file.exists()) {
                    LOGGER.error("RUNTIME_CENTER_PATH path does not exist.");
                }
            }
            runtimeDir = getCanonicalPath(runtimeDir);
        }
        return runtimeDir;
    }

	@Override
	public String getKernelRtspPath() {
		if (kernelRtspDir == null) {
			kernelRtspDir = SystemUtil.getenv("KERNEL_RTSP_PATH");
			if (null == kernelRtspDir) {
				LOGGER.error("Param KERNEL_RTSP_PATH does not exist.");
			} else {
				File file = new File(kernelRtspDir);
				if (!file.exists()) {
					LOGGER.error("KERNEL_RTSP_PATH path does not exist.");
				}
			}
			kernelRtspDir = getCanonicalPath(kernelRtspDir);
		}
		return kernelRtspDir;
	}

    @Override
    public String getThirdPartyPath() {
        if (thirdPartyDir == null) {
            thirdPartyDir = SystemUtil.getenv("THIRD_PART_PATH");
            if (null == thirdPartyDir) {
                LOGGER.error("Param THIRD_PART_PATH does not exist.");
            } else {
                File file = new File(thirdPartyDir);
                if (!file.exists()) {
                    LOGGER.error("THIRD_PART_PATH path does not exist.");
                }
            }
            thirdPartyDir = getCanonicalPath(thirdPartyDir);
        }
        return thirdPartyDir;
    }
	
	@Override
	public String getProcessName() {
		if (processName == null) {
			// Joins three variables with hyphens, e.g. PROCESS_NAME=web, NODE_ID=2, PROCESS_SLOT=1
			// gives web-2-1; string concatenation turns any unset variable into the text null, so
			// the result is never null and is cached on the first call.
			processName = SystemUtil.getenv("PROCESS_NAME") + "-" + SystemUtil.getenv("NODE_ID") + "-"
					+ SystemUtil.getenv("PROCESS_SLOT");

		}
		return processName;
	}

	@Override
	public String getLocalHostFloatServerName() {
		if (localhostFloatServerName == null) {
			// No logging or fallback; an unset variable yields null and is re-read on the next
			// call.
			localhostFloatServerName = SystemUtil.getenv("LOCALHOST_FLOATSERVERNAME");
		}
		return localhostFloatServerName;
	}

	@Override
	public String getOssLang() {
		// Caches on the first call even when OSS_LANG is absent, since the default locale always
		// supplies a non-null value.
		if (ossLang == null) {
			ossLang = SystemUtil.getenv("OSS_LANG");
			if (null == ossLang) {
				// Locale.toString form, e.g. en_US.
				ossLang = Locale.getDefault().toString();
			}

			String[] tmp = ossLang.split("_");
			new Locale(tmp[0], tmp.length > 1 ? tmp[1] : "");
		}
		return ossLang;
	}

	@Override
	public String getPidFile() {
		if (pidFile == null) {
			pidFile = SystemUtil.getenv("PID_FILE");
			if (null == pidFile) {
				LOGGER.error("Param PID_FILE does not exist.");
			} else {
				File file = new File(pidFile);
				if (!file.exists()) {
					LOGGER.error("PID_FILE path does not exist.");
				}
			}
			pidFile = getCanonicalPath(pidFile);
		}
		return pidFile;

	}

	/**
	 * Null in gives null out, and an IOException is logged and also gives null, so callers see a
	 * failed resolution the same way as an unset variable.
	 */
	private String getCanonicalPath(String inPath) {
		String strPath = null;
		try {
			if (inPath != null) {
				File file = new File(inPath);
				strPath = file.getCanonicalPath();
			}
		} catch (IOException e) {
			LOGGER.error("file.getCanonicalPath() IOException!");
		}

		return strPath;
	}

	@Override
	public String getAppConfFile() {
		if (appConfFile == null) {
			// Unlike the directory getters, this value is returned as given without
			// canonicalisation, though its existence is still checked and logged.
			appConfFile = SystemUtil.getenv("APP_CONF_FILE");
			if (null == appConfFile) {
				LOGGER.error("Param APP_CONF_FILE does not exist.");
			} else {
				File file = new File(appConfFile);
				if (!file.exists()) {
					LOGGER.error("APP_CONF_FILE path does not exist.");
				}
			}
		}
		return appConfFile;
	}

	@Override
	public String getUdsRoot() {
		if (udsRoot == null) {
			udsRoot = SystemUtil.getenv("UDS_ROOT");
			if (null == udsRoot) {
				LOGGER.error("Param UDS_ROOT does not exist.");
			} else {
				File file = new File(udsRoot);
				if (!file.exists()) {
					LOGGER.error("UDS_ROOT path does not exist.");
				}
			}
			udsRoot = getCanonicalPath(udsRoot);
		}
		return udsRoot;
	}

	@Override
	public String getProcessInstanceId() {
		if (processInstanceId == null) {
			// An identifier, not a path: no existence check or canonicalisation, only a log when
			// unset.
			processInstanceId = SystemUtil.getenv("PROCESS_INSTANCE_ID");
			if (null == processInstanceId) {
				LOGGER.error("Param PROCESS_INSTANCE_ID does not exist.");
			}
		}
		return processInstanceId;
	}

	@Override
	public String getOssuserUdsRoot() {
		if (ossuserUdsRoot == null) {
			ossuserUdsRoot = SystemUtil.getenv("UDS_ROOT_OSSUSER");
			if (null == ossuserUdsRoot) {
				LOGGER.error("Param UDS_ROOT_OSSUSER does not exist.");
			} else {
				File file = new File(ossuserUdsRoot);
				if (!file.exists()) {
					LOGGER.error("UDS_ROOT_OSSUSER path does not exist.");
				}
			}
			ossuserUdsRoot = getCanonicalPath(ossuserUdsRoot);
		}
		return ossuserUdsRoot;
	}

    @Override
    public String getAppName() {
        if (appName == null) {
            // APP_NAME is returned raw, with no logging when absent.
            appName = SystemUtil.getenv("APP_NAME");
        }
        return appName;
    }

	@Override
	public String getNodeId() {
		if (nodeId == null) {
			// The same NODE_ID variable that getProcessName embeds as its middle part.
			nodeId = SystemUtil.getenv("NODE_ID");
		}
		return nodeId;
	}
}
