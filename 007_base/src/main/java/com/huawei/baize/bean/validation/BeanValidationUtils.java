/*
 * Checks a bean's constraint annotations with one shared Hibernate Validator. The validator is
 * built once in the static block, and validateFastFail turns each violation it reports into a
 * "property message" string.
 */
package com.huawei.baize.bean.validation;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Bean 校验工具类, 基于 Hibernate Validator
 */
public final class BeanValidationUtils {
    /** 快速失败的校验器: 遇到第一个违反的约束即返回; 消息插值不依赖 EL 实现 */
    private static final Validator FAST_FAIL_VALIDATOR;

    static {
        // ParameterMessageInterpolator resolves {param} placeholders without needing an Expression
        // Language implementation, so ${...} expressions in messages are not evaluated.
        ValidatorFactory factory = Validation.byProvider(HibernateValidator.class)
            .configure()
            .failFast(true)
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory();
        FAST_FAIL_VALIDATOR = factory.getValidator();
    }

    private BeanValidationUtils() {
    }

    /**
     * 快速失败模式校验对象上的约束注解
     *
     * @param bean 待校验的对象
     * @return 违反的约束, 每条为 "属性 消息"; 无违反时为空列表
     */
    public static List<String> validateFastFail(Object bean) {
        // A valid bean gives an empty list; otherwise each entry reads like "name must not be
        // null".
        return FAST_FAIL_VALIDATOR.validate(bean).stream()
            .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
            .collect(Collectors.toList());
    }
}
