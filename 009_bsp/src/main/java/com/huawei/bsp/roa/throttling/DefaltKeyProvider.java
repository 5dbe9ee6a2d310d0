/*
 * Builds the per-caller suffix of a throttling key from one configured identity, reading it from a
 * request header when the identity's position is head.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.roa.common.HttpContext;

import javax.servlet.http.HttpServletRequest;

/**
 * 默认key提供类
 */
public class DefaltKeyProvider implements IKeyProvider
{
    private static final String POSITION_HEAD = "head";
    private static final String KEY_USERID = "x-user-id";
    private static final String KEY_REMOTE = "x-real-client-addr";

    @Override
    public String getAppendKey(HttpContext context, Identity identity)
    {
        if (identity == null)
        {
            return "";
        }
        String val = "";
        HttpServletRequest req = context.getHttpServletRequest();
        // Any position other than head yields an empty string; a missing header yields null, which
        // ThrottlingAOP turns into an empty suffix.
        if(POSITION_HEAD.equals(identity.getPosition()))
        {
            if(KEY_USERID.equals(identity.getKey()))
            {
                val = req.getHeader(KEY_USERID);
            }
            else if(KEY_REMOTE.equals(identity.getKey()))
            {
                val = req.getHeader(KEY_REMOTE);
                // When the client-address header is absent or empty, the servlet's remote address
                // is used instead.
                if(val == null || val.isEmpty())
                {
                    val = req.getRemoteAddr();
                }
            }
            else
            {
                val = req.getHeader(identity.getKey());
            }
        }
        return val;
    }
}
