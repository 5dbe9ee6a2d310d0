/*
 * Around advice for methods annotated with MQTraceProducer that overwrites the first two arguments
 * with the current thread's trace id and span id before the method runs. The rewrite needs all of
 * these: a current tracker, MQ and general tracking enabled, the class annotation, sampling, a
 * span log in Context and exactly two arguments. If any one is missing, the method runs with its
 * original arguments.
 */
package com.huawei.talc.woodpecker.aop.aop;

import com.huawei.talc.woodpecker.aop.annot.MQTraceProducer;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/***
 * 消息前置注解切面
 * 前两个参数依次写入traceId和spanId
 */
@Aspect
public class MQTraceProducerAspect {
    
    /**
     * 匹配带有MQTraceProducer注解的方法
     */
    @Pointcut("@annotation(com.huawei.talc.woodpecker.aop.annot.MQTraceProducer)")
    public void traceAspect() {
    }
    
    /**
     * 植入MQ_LOG参数：
     * @param joinPoint 切点信息
     * @return Object
     * @throws Throwable proceed异常
     */
    @Around("execution(* *(..)) && traceAspect()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] obj = joinPoint.getArgs();
        // All three tracker conditions must hold; if any is false, the call proceeds unchanged.
        if (null != WoodpeckerTrackerFactory.getCurrentTracker()
                && WoodpeckerTrackerFactory.enableMqTracker()
                && WoodpeckerTrackerFactory.enableTracker()) {
            //这里使用代理的类名 而非当前调用点的方法名
            Class<?> clz = joinPoint.getSignature().getDeclaringType();
            //获取类注解
            Annotation annotation = clz.getAnnotation(MQTraceProducer.class);
            if (annotation instanceof MQTraceProducer) {
                if (WoodpeckerTrackerFactory.isSampling()) {
                    // Without a span log there are no ids to inject, so the call proceeds as is.
                    if (Context.getSpanLog() == null) {
                        return joinPoint.proceed(obj);
                    }
                    String traceId = Context.getSpanLog().getTraceId();
                    String spanId = Context.getSpanLog().getId();
                    // Calls with any other argument count pass through even when sampled; with
                    // two, for example (null, null) becomes (span traceId, span id).
                    if (obj.length == 2) {
                        obj[0] = traceId;
                        obj[1] = spanId;
                    }
                }
            }
        }
        // Proceeding with the same array makes the replaced values the ones the method receives.
        return joinPoint.proceed(obj);
    }
}
