package com.huawei.baize.web.base.captcha.font;

import java.awt.Font;

/**
 * 字体策略接口, 可以设计返回变化的字体的实现
 */
public interface FontStrategy {
    /**
     * 获取字体
     * @param index 索引值，说明获取的是第几个字符所要的字体
     * @return 返回字体
     */
    Font getFont(int index);
}
