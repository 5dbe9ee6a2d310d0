package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA URL路径的一个段的参数，如:
 * </p>
 * 
 * <p>
 * 标记在ROA resource的方法参数上：
 * </p>
 * 
 * <pre>
 * &#064;GET
 * &#064;Path(value="/resource/{{1}}/{{2}}")
 * public void getTicket(
 *   &#064;PathParam(value="key1") String key1,
 *   &#064;PathParam(value="key2") String key2
 * )
 * &#125;
 * </pre>
 * 
 * <p>
 * 标记在ROA resource的字段上：
 * </p>
 * 
 * <pre>
 * &#064;GET
 * &#064;Path(value="/resource/{{1}}/{{2}}")
 * class Resource {
 *   &#064;PathParam(value="key1") private String key1;
 *   &#064;PathParam(value="key2") private String key2;
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PathParam {

    /**
     * <p>
     * 该注解必须是ROA URI路径中某一个符号名
     * </p>
     * 
     * @return ROA URI路径中某一个符号名
     */
    String value();
}
