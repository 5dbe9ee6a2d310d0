package com.huawei.bsp.biz.adapter.vm.appversion;

import com.huawei.bsp.biz.api.AppVersion;
import com.huawei.bsp.deploy.util.AppVersionUtil;

/**
 * AppVershion实现类
 */
public class AppVersionImpl implements AppVersion {

    /**
     * 获得数据库类型
     *
     * @return String
     * @see com.huawei.bsp.deploy.util.AppVersionUtil#getDbType()
     */
    @Override
    public String getDbType() {
        return AppVersionUtil.getInstance().getDbType();
    }

    /**
     * 判断是否传输Uds
     *
     * @param udsName udsName
     * @return boolean
     */
    @Override
    public boolean isTransferUds(String udsName) {
        // Always false, so AppVersionFactory.getRestful hands out the default Restful instance,
        // not the "http" one.
        return false;
    }
}
