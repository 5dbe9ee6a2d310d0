/*
 * A REST resource under /audittest/v1 whose three POST methods just return their own names.
 * annotated carries its operation, source and target in @Audit and sets a detail. configured and
 * unconfigured differ only in whether the test's audit JSON names them.
 */
package com.huawei.bsp.biz.audit.aop;

import com.huawei.bsp.biz.audit.ann.Audit;
import com.huawei.bsp.biz.audit.gapi.AuditContext;
import com.huawei.bsp.roa.annotation.POST;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.bsp.roa.common.HttpContext;

/**
 * A ROA resource with one @Audit method and two methods that only the audit configuration names or leaves out.
 */
@Path("/audittest/v1")
@Target("audittest")
@Produces({"application/json"})
public class AuditedResource {
    @POST
    @Path("/annotated")
    @Audit(operation = "op.annotated", source = "src.test", target = "obj.test")
    public String annotated(HttpContext context) {
        // The text set here is expected back as the detail field of the log.
        AuditContext.setDetail("annotated detail");
        return "annotated";
    }

    @POST
    @Path("/configured")
    public String configured(HttpContext context) {
        return "configured";
    }

    @POST
    @Path("/unconfigured")
    public String unconfigured(HttpContext context) {
        return "unconfigured";
    }
}
