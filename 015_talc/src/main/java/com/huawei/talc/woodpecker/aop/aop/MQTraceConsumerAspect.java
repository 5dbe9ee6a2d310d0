/*
 * Around advice for methods annotated with MQTraceConsumer. When a call has exactly two arguments
 * and the declaring class is annotated too, it records them as a trace and span reference in the
 * thread's Context. It then runs the method with its arguments untouched.
 */
package com.huawei.talc.woodpecker.aop.aop;

import com.huawei.talc.woodpecker.aop.annot.MQTraceConsumer;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.RefTraceId;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * @Description: 消息后置注解切面
 */
@Aspect
public class MQTraceConsumerAspect {
    /**
     * 匹配带有MQTraceConsumer注解的方法
     */
    @Pointcut("@annotation(com.huawei.talc.woodpecker.aop.annot.MQTraceConsumer)")
    public void consumerAspect() {
    }
    
    
    /**
     * 植入MQ_LOG参数：
     * @param joinPoint 切点
     * @return Object
     * @throws Throwable proceed异常
     */
    @Around("execution(* *(..)) && consumerAspect()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] obj = joinPoint.getArgs();
        // Only two-argument calls are read, and both arguments are cast to String, so a non-String
        // argument throws ClassCastException before the method runs.
        if (obj != null && obj.length == 2) {
            //这里使用代理的类名 而非当前调用点的方法名
            Class<?> clz = joinPoint.getSignature().getDeclaringType();
            //获取类注解
            Annotation annotation = clz.getAnnotation(MQTraceConsumer.class);
            // The method annotation alone only triggers the advice; without the class annotation
            // nothing is recorded.
            if (annotation instanceof MQTraceConsumer) {
                // Context keeps at most ten references per thread and drops the oldest.
                Context.addRefTraceId(RefTraceId.builder()
                        .traceId((String) obj[0])
                        .spanId((String) obj[1])
                        .build());
            }
            
        }
        return joinPoint.proceed();
    }
}
