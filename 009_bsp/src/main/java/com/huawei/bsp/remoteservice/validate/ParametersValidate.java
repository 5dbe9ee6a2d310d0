/*
 * Checks the arguments of a service method against the javax.validation constraints on its
 * parameters. Any violations become one ServiceException with the PARAM_ERROR id and status 400.
 * Each violation is turned into a reason text: a readable parameter path, a space, then the
 * validator's message, with parameter names taken from the caller's names array where it covers
 * the index.
 */
package com.huawei.bsp.remoteservice.validate;

import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.validation.Validation;
import javax.validation.executable.ExecutableValidator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * 校验ROA服务方法的入参（javax.validation约束注解，如@NotNull、@Size、@Valid）
 *
 */
public final class ParametersValidate {

    private static final String PARAM_ERROR = "framwork.remote.Paramerror";

    private static final int BAD_REQUEST = 400;

    /**
     * Built once when the class loads and reused for every call; ParameterMessageInterpolator
     * fills message parameters without needing an expression-language library.
     */
    private static final ExecutableValidator VALIDATOR = Validation.byDefaultProvider().configure()
        .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator()
        .forExecutables();

    private ParametersValidate() {
    }

    /**
     * 校验方法入参，违反约束时抛出400异常，reasonArgs为违反约束的参数（路径）及原因
     *
     * @param service 服务对象
     * @param method 服务方法
     * @param args 入参
     * @param names 入参名
     * @throws ServiceException 入参违反约束
     */
    public static void validateParameters(Object service, Method method, Object[] args, String[] names)
        throws ServiceException {
        // No violations: the method returns and the call goes ahead.
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validateParameters(service, method, args);
        if (violations.isEmpty()) {
            return;
        }
        List<String> reasons = new ArrayList<>();
        for (ConstraintViolation<Object> violation : violations) {
            // Reasons follow the iteration order of the violation set, so their order is not
            // fixed.
            reasons.add(paramName(violation.getPropertyPath(), names) + " " + violation.getMessage());
        }
        ServiceException exception = new ServiceException(PARAM_ERROR, BAD_REQUEST);
        // Only the second ExceptionArgs argument is filled, the slot the doc comment above calls
        // reasonArgs.
        exception.setExceptionArgs(new ExceptionArgs(null, reasons.toArray(new String[0]), null, null));
        throw exception;
    }

    /**
     * Example: a violation on the name property of the first parameter of create has the path
     * create, arg0, name; with names {"user"} this returns "user.name".
     */
    private static String paramName(Path path, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (Path.Node node : path) {
            if (node.getKind() == ElementKind.METHOD) {
                // The method node is dropped, so the text starts at the parameter.
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            int index = node.getKind() == ElementKind.PARAMETER
                ? node.as(Path.ParameterNode.class).getParameterIndex() : -1;
            // When names is null or too short for the index, or the node is not a parameter, the
            // validator's own node name is used, such as arg0.
            sb.append(index >= 0 && names != null && index < names.length ? names[index] : node.getName());
        }
        return sb.toString();
    }
}
